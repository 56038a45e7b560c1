/* Stand-in for Jenkins core's hudson.security.Permission. */
package hudson.security;

public final class Permission {
    private final String name;

    /**
     * Name only; Jenkins also takes a PermissionGroup.
     */
    public Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
