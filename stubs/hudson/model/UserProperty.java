/* Stand-in for Jenkins core's hudson.model.UserProperty: what a user keeps, made by a UserPropertyDescriptor. */
package hudson.model;

public abstract class UserProperty {
}
