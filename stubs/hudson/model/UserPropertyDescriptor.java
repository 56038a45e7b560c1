/*
 * Stand-in for Jenkins core's hudson.model.UserPropertyDescriptor: makes a user's default property,
 * and the property from the user's configuration form (its config.jelly).
 */
package hudson.model;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class UserPropertyDescriptor extends Descriptor<UserProperty> {
    public abstract UserProperty newInstance(User user);

    /**
     * Abstract here, while in Jenkins the Descriptor default binds the form data.
     */
    public abstract UserProperty newInstance(StaplerRequest2 req, JSONObject formData) throws FormException;
}
