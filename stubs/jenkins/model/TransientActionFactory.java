/* Stand-in for Jenkins core's jenkins.model.TransientActionFactory: actions that the host adds to each object of a type. */
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

public abstract class TransientActionFactory<T> {
    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}
