/* Stand-in for Jenkins core's hudson.model.RootAction: an action at /<urlName>/ of the host. */
package hudson.model;

public interface RootAction extends Action {
}
