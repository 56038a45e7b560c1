/* Stand-in for Jenkins core's hudson.model.Action: a page of a model object, linked from its sidebar when it has an icon. */
package hudson.model;

public interface Action extends ModelObject {
    String getIconFileName();

    String getUrlName();
}
