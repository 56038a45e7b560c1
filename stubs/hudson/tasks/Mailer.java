/* Stand-in for the mailer plug-in's hudson.tasks.Mailer: a user's e-mail address, set from the user's configuration. */
package hudson.tasks;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserPropertyDescriptor;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public class Mailer {
    public static class UserProperty extends hudson.model.UserProperty {
        private final String address;

        public UserProperty(String address) {
            this.address = address;
        }

        public String getAddress() {
            // Returns only the stored value, null by default, while the mailer plug-in works out
            // an address when none is set.
            return address;
        }

        @Extension
        public static final class DescriptorImpl extends UserPropertyDescriptor {
            @Override
            public String getDisplayName() {
                return "E-mail";
            }

            @Override
            public UserProperty newInstance(User user) {
                return new UserProperty(null);
            }

            @Override
            public UserProperty newInstance(StaplerRequest2 req, JSONObject formData) {
                return new UserProperty(req.getParameter("email.address"));
            }
        }
    }
}
