/* Stand-in for Jenkins core's hudson.model.ModelObject. */
package hudson.model;

public interface ModelObject {
    String getDisplayName();
}
