/*
 * Keeps a per-user SCM username and password as a Jenkins user property and turns it into a
 * username/password credential on demand. The descriptor builds the property from the scm.username
 * and scm.password request parameters and ignores the JSON form data. credentialsForUser reads the
 * stored fields and wraps them in a private USER-scoped credential.
 */
package com.alneren.scm;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.impl.BaseStandardCredentials;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;
import hudson.util.Secret;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.export.Exported;

public class ScmUserProperty extends UserProperty {
    private final String username;
    private final Secret password;
    
    public ScmUserProperty(String username, Secret password) {
        this.username = username;
        this.password = password;
    }

    @Exported
    public String getUsername() {
        return username;
    }
    
    public String getPassword() {
        // Returns the encrypted form rather than plain text, or null when no Secret is held.
        return password != null ? password.getEncryptedValue() : null;
    }

    @Extension
    public static final class Descriptor extends UserPropertyDescriptor {
		@Override
		public String getDisplayName() {
			return "SCM Credentials";
		}

		@SuppressWarnings("deprecation")
		@Override
		public ScmUserProperty newInstance(User user) {
		    // A new user starts with both fields null, which credentialsForUser treats as having
		    // no credentials.
		    return new ScmUserProperty(null, null);
		}

		@Override
		public ScmUserProperty newInstance(@Nullable StaplerRequest2 req, @NonNull JSONObject formData) throws FormException {
			// Without a request, both fields are null.
			final String username = req != null ? req.getParameter("scm.username") : null;
			final String password = req != null ? req.getParameter("scm.password") : null;
			
			// Wrapping the password in a Secret keeps it encrypted when the property is saved.
			return new ScmUserProperty(username, Secret.fromString(password));
		}
	}
    
    public static StandardUsernamePasswordCredentials credentialsForUser(User user) {
        if (user == null) {
            return null;
        }
        
        final ScmUserProperty property = user.getProperty(ScmUserProperty.class);
        
        // A null or empty username yields no credential, even if a password is stored.
        if (property == null || StringUtils.isEmpty(property.username)) {
            return null;
        }
        
        // Each call builds a new wrapper, and nothing is cached or added to a credentials store.
        return new Credentials(property.username, property.password);
    }
    
    private static class Credentials extends BaseStandardCredentials implements StandardUsernamePasswordCredentials {
        private static final long serialVersionUID = 265349772810318092L;
        
        private final String username;
        private final Secret password;
        
        public Credentials(String username, Secret password) {
            // USER scope with no id or description, since this credential is built per call rather
            // than picked from a store.
            super(CredentialsScope.USER, null, null);
            
            this.username = username;
            this.password = password;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public Secret getPassword() {
            return password;
        }
    }
}
