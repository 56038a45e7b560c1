/*
 * Stand-in for Jenkins core's hudson.model.Descriptor: describes the class it is nested in, and is
 * found by that class's name at /descriptorByName/<id>/.
 */
package hudson.model;

public abstract class Descriptor<T> {
    private final Class<?> clazz = getClass().getEnclosingClass();

    public Class<?> getClazz() {
        return clazz;
    }

    public String getId() {
        return clazz.getName();
    }

    public String getDisplayName() {
        return clazz.getSimpleName();
    }

    /**
     * This stub has no message or form field, unlike core's.
     */
    public static class FormException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
