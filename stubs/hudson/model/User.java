/*
 * Stand-in for Jenkins core's hudson.model.User. Sign-in is not rebuilt: the current user is the name
 * sent with HTTP Basic auth, its password not checked; a request without it is anonymous.
 */
package hudson.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.verb.POST;

public class User implements ModelObject {
    private final String id;
    private final Map<Class<?>, UserProperty> properties = new ConcurrentHashMap<>();

    public User(String id) {
        this.id = id;
        for (UserPropertyDescriptor descriptor : getPropertyDescriptors()) {
            UserProperty property = descriptor.newInstance(this);
            if (property != null) {
                properties.put(property.getClass(), property);
            }
        }
    }

    public static User current() {
        StaplerRequest req = Stapler.getCurrentRequest();
        String auth = req == null ? null : req.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        return Jenkins.get().getUser(credentials.split(":", 2)[0]);
    }

    @Override
    public String getDisplayName() {
        return id;
    }

    public <T extends UserProperty> T getProperty(Class<T> clazz) {
        return clazz.cast(properties.get(clazz));
    }

    public List<UserPropertyDescriptor> getPropertyDescriptors() {
        return Jenkins.get().getExtensionList(UserPropertyDescriptor.class);
    }

    /** Each user property descriptor makes its property from the submitted configuration. */
    @POST
    public void doConfigSubmit(StaplerRequest req, StaplerResponse rsp) throws IOException, Descriptor.FormException {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        for (UserPropertyDescriptor descriptor : getPropertyDescriptors()) {
            // The form data passed here is always an empty JSONObject, so a descriptor can read
            // only plain request parameters, unlike Jenkins, which hands it the submitted form's
            // JSON.
            UserProperty property = descriptor.newInstance(req::getParameter, new JSONObject());
            properties.put(property.getClass(), property);
        }
        rsp.sendRedirect("configure");
    }
}
