/*
 * Stand-in for Jenkins core's jenkins.model.Jenkins, and the stand-in host that loads this plug-in:
 * main(JENKINS_HOME, port) loads the plug-in's @Extension classes and the jobs under jobs/, then
 * serves HTTP with Stapler on Jetty, this object being Stapler's root.
 */
package jenkins.model;

import hudson.Extension;
import hudson.PluginManager;
import hudson.PluginWrapper;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.RootAction;
import hudson.model.User;
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public class Jenkins implements AccessControlled {
    public static final Permission ADMINISTER = new Permission("Overall/Administer");

    private static Jenkins instance;

    private final File root;
    private final ACL acl = new ACL();
    private final PluginManager pluginManager = new PluginManager();
    private final List<Object> extensions = new ArrayList<>();
    private final Map<String, Job<?, ?>> jobs = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();

    private Jenkins(File root) throws Exception {
        this.root = root;
        instance = this;
        for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
            extensions.add(item.instance());
        }
        File[] jobFolders = new File(root, "jobs").listFiles();
        for (File jobFolder : jobFolders == null ? new File[0] : jobFolders) {
            if (new File(jobFolder, "config.xml").exists()) {
                jobs.put(jobFolder.getName(), new Job<>(jobFolder.getName()));
            }
        }
    }

    public static Jenkins get() {
        if (instance == null) {
            throw new IllegalStateException("Jenkins has not been started");
        }
        return instance;
    }

    /** Arguments: the JENKINS_HOME folder and the HTTP port. */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1])).join();
    }

    public static Server start(File home, int port) throws Exception {
        Files.createDirectories(home.toPath());
        Jenkins jenkins = new Jenkins(home.getAbsoluteFile());
        ServletContextHandler context = new ServletContextHandler();
        context.setAttribute("app", jenkins);
        context.addServlet(new ServletHolder(new Stapler()), "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public File getRootDir() {
        return root;
    }

    @Override
    public ACL getACL() {
        return acl;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public <T> List<T> getExtensionList(Class<T> type) {
        return extensions.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    public List<RootAction> getActions() {
        return getExtensionList(RootAction.class);
    }

    @SuppressWarnings("rawtypes")
    public Descriptor getDescriptorOrDie(Class<?> clazz) {
        return getExtensionList(Descriptor.class).stream().filter(d -> d.getClazz() == clazz).findFirst()
                .orElseThrow(() -> new AssertionError("No descriptor for " + clazz));
    }

    public Descriptor<?> getDescriptorByName(String id) {
        return getExtensionList(Descriptor.class).stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    /** /<urlName>/ is the root action of that url name. */
    public Object getDynamic(String token, StaplerRequest req, StaplerResponse rsp) {
        return getActions().stream().filter(action -> token.equals(action.getUrlName())).findFirst().orElse(null);
    }

    public Job<?, ?> getJob(String name) {
        return jobs.get(name);
    }

    public User getUser(String id) {
        return users.computeIfAbsent(id, User::new);
    }

    public PluginWrapper getPlugin(String shortName) {
        return pluginManager.getPlugin(shortName);
    }

    public <T> T getItemByFullName(String name, Class<T> type) {
        Job<?, ?> job = jobs.get(name);
        // No read permission is checked here, unlike Jenkins, which returns null for an item the
        // caller may not see.
        return type.isInstance(job) ? type.cast(job) : null;
    }

    public Job<?, ?> createProjectFromXML(String name, InputStream xml) throws IOException {
        Path folder = root.toPath().resolve("jobs").resolve(name);
        Files.createDirectories(folder);
        // Jenkins first checks the caller's permission and the name and rejects a name already in
        // use, while here Files.copy fails only if config.xml already exists.
        Files.copy(xml, folder.resolve("config.xml"));
        Job<?, ?> job = new Job<>(name);
        jobs.put(name, job);
        return job;
    }

    /** Called by Job.doDoDelete once the job's folder is gone. */
    public void onDeleted(Job<?, ?> job) {
        jobs.remove(job.getName());
        getExtensionList(ItemListener.class).forEach(listener -> listener.onDeleted(job));
    }

    /** Asks the browser for HTTP Basic credentials, then goes to the front page. */
    public void doLogin(StaplerResponse rsp) throws IOException {
        if (User.current() == null) {
            rsp.setHeader("WWW-Authenticate", "Basic realm=\"Jenkins\"");
            rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            rsp.sendRedirect(".");
        }
    }
}
