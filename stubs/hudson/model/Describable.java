/* Stand-in for Jenkins core's hudson.model.Describable. */
package hudson.model;

import jenkins.model.Jenkins;

public interface Describable<T> {
    @SuppressWarnings("unchecked")
    default Descriptor<T> getDescriptor() {
        return Jenkins.get().getDescriptorOrDie(getClass());
    }
}
