/* Stand-in for Jenkins core's hudson.util.FormApply: a form sent with its Apply button. */
package hudson.util;

import org.kohsuke.stapler.StaplerRequest;

public class FormApply {
    public static boolean isApply(StaplerRequest req) {
        return Boolean.parseBoolean(req.getParameter("core:apply"));
    }
}
