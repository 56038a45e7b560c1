/*
 * Stand-in for Jenkins core's hudson.PluginWrapper: the plug-in's short name (the pom's artifactId)
 * and its src/main/webapp files, served at /plugin/<shortName>/.
 */
package hudson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletException;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public class PluginWrapper {
    private final Properties properties = new Properties();

    PluginWrapper() {
        // The short name comes from a plugin.properties resource, not from the plug-in's manifest.
        try (InputStream in = getClass().getResourceAsStream("plugin.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getShortName() {
        return properties.getProperty("shortName");
    }

    public void doDynamic(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException {
        URL file = getClass().getResource("/webapp" + req.getRestOfPath());
        if (file == null) {
            rsp.sendError(StaplerResponse.SC_NOT_FOUND);
        } else {
            rsp.serveFile(req, file);
        }
    }
}
