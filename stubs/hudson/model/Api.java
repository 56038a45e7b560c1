/* Stand-in for Jenkins core's hudson.model.Api: serves an exported bean at api/json through Stapler. */
package hudson.model;

import java.io.IOException;

import javax.servlet.ServletException;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.export.Flavor;

public class Api {
    private final Object bean;

    public Api(Object bean) {
        this.bean = bean;
    }

    /**
     * Only JSON is served; core's Api also serves XML and Python.
     */
    public void doJson(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException {
        rsp.serveExposedBean(req, bean, Flavor.JSON);
    }
}
