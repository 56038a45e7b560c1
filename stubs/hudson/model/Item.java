/* Stand-in for Jenkins core's hudson.model.Item. */
package hudson.model;

public interface Item extends ModelObject {
}
