/*
 * Stand-in for Jenkins core's hudson.model.Job: a job of the stand-in host, kept as the config.xml in
 * JENKINS_HOME/jobs/<name>, with the actions that TransientActionFactory extensions make for it.
 */
package hudson.model;

import hudson.security.ACL;
import hudson.security.AccessControlled;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import org.apache.commons.io.FileUtils;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.WebMethod;
import org.kohsuke.stapler.verb.POST;

public class Job<JobT, RunT> implements Item, AccessControlled {
    private final String name;
    private String config;

    public Job(String name) throws IOException {
        this.name = name;
        doReload();
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** JENKINS_HOME/jobs/<name>, not resolved through a link. */
    public File getRootDir() {
        return new File(Jenkins.get().getRootDir(), "jobs/" + name);
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getACL();
    }

    private Path getConfigFile() {
        return getRootDir().toPath().resolve("config.xml");
    }

    public void doReload() throws IOException {
        config = Files.readString(getConfigFile());
    }

    public void save() throws IOException {
        Files.writeString(getConfigFile(), config);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>();
        for (TransientActionFactory factory : Jenkins.get().getExtensionList(TransientActionFactory.class)) {
            if (factory.type().isInstance(this)) {
                actions.addAll(factory.createFor(this));
            }
        }
        return actions;
    }

    public Object getDynamic(String token, StaplerRequest req, StaplerResponse rsp) {
        return getActions().stream().filter(action -> token.equals(action.getUrlName())).findFirst().orElse(null);
    }

    public Descriptor<?> getDescriptorByName(String id) {
        return Jenkins.get().getDescriptorByName(id);
    }

    /**
     * Serves GET only; core's config.xml also accepts a POST that replaces the configuration.
     */
    @WebMethod(name = "config.xml")
    public void doConfigDotXml(StaplerResponse rsp) throws IOException {
        rsp.setContentType("application/xml;charset=UTF-8");
        rsp.getWriter().print(config);
    }

    /** Removes the job's folder (a link is removed, not followed) and tells the item listeners. */
    @POST
    public void doDoDelete() throws IOException {
        // Asks for Overall/Administer, where core's item deletion asks for Item/Delete.
        checkPermission(Jenkins.ADMINISTER);
        FileUtils.deleteDirectory(getRootDir());
        Jenkins.get().onDeleted(this);
    }
}
