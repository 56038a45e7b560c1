/*
 * Stand-in for Jenkins core's hudson.security.ACL. Sign-in is not rebuilt: a signed-in user (see
 * User.current) holds every permission, anonymous none.
 */
package hudson.security;

import hudson.model.User;

public class ACL {
    /** Whom the host acts as for itself; lookups made as SYSTEM2 see everything. */
    public static final Object SYSTEM2 = "SYSTEM";

    public boolean hasPermission(Permission permission) {
        return User.current() != null;
    }

    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            // Throws a SecurityException here, where Jenkins throws an AccessDeniedException.
            throw new SecurityException("anonymous is missing the " + permission + " permission");
        }
    }
}
