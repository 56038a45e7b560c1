/* Stand-in for Jenkins core's hudson.model.Actionable: Stapler asks getDynamic for a URL token no getter answers. */
package hudson.model;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public abstract class Actionable {
    public Object getDynamic(String token, StaplerRequest req, StaplerResponse rsp) {
        // Always null here, whereas core's version returns the action whose URL name matches.
        return null;
    }
}
