/*
 * Gives each test its own temporary folder holding a bare origin repository and a JENKINS_HOME
 * path. The origin's main branch is seeded with jobA and jobB configs. The home path is not
 * created here, so a test may first make it a link or seed it with files. Tests then call start or
 * createRepo, and drive the host over HTTP through call, get and post. stop runs before every
 * restart and after each test, so at most one server is live at a time.
 */
package com.alneren.scm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import jenkins.model.Jenkins;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in host on a temporary JENKINS_HOME beside a bare origin whose main branch holds jobA and jobB. */
abstract class HostTestBase {
    @TempDir
    Path dir;
    Path home;
    String origin;
    Server server;

    @BeforeEach
    void setUp() throws Exception {
        home = dir.resolve("home");
        origin = dir.resolve("origin.git").toUri().toString();
        Git.init().setBare(true).setInitialBranch("main").setDirectory(dir.resolve("origin.git").toFile()).call().close();
        pushToOrigin(Map.of("jobA/config.xml", "<project>A</project>", "jobB/config.xml", "<project>B</project>"));
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    void start() throws Exception {
        // Stopping first lets a test restart the host over the same home.
        stop();
        server = Jenkins.start(home.toFile(), 0);
        // Refresh follows every start, and the start test expects repositories already on disk to
        // be listed after it.
        ScmManager.get().refresh();
    }

    /** Commits the files to the origin's main branch from a working copy of its own. */
    void pushToOrigin(Map<String, String> files) throws Exception {
        // Each push works in a fresh clone of the current main, so files left out of the map keep
        // their earlier content.
        Path work = Files.createTempDirectory(dir, "work");
        try (Git git = Git.cloneRepository().setURI(origin).setDirectory(work.toFile()).call()) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                Files.createDirectories(work.resolve(file.getKey()).getParent());
                Files.writeString(work.resolve(file.getKey()), file.getValue());
            }
            git.add().addFilepattern(".").call();
            git.commit().setMessage("upstream").setAuthor("Up Stream", "up@example.com").setCommitter("Up Stream", "up@example.com").call();
            git.push().add("HEAD:refs/heads/main").call();
        }
    }

    /** An HTTP call to the host, signed in as user when it is not null. */
    HttpResponse<String> call(String method, String path, String user, String form) throws Exception {
        // The host was started on port 0, so the port it actually bound is read back from its
        // first connector.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (user != null) {
            // Basic authentication always uses the fixed password x and varies only the user name;
            // a null user sends the request anonymously.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path) throws Exception {
        return call("GET", path, "admin", null);
    }

    HttpResponse<String> post(String path, String form) throws Exception {
        return call("POST", path, "admin", form);
    }

    /** Creates repository r1 from the origin as admin. */
    void createRepo() throws Exception {
        start();
        // The empty _.auth field leaves r1 without a stored credential.
        post("sourceControl/", "name=r1&branch=main&_.auth=&url=" + origin);
    }
}
