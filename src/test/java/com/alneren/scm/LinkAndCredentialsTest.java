/*
 * Exercises four things over HTTP: linking a job to a repository, which credentials reach Git, how
 * deletion treats linked jobs, and that anonymous users are refused. Linking is checked on disk,
 * where JENKINS_HOME/jobs/<job> becomes a symbolic link to JENKINS_HOME/scm/<repo>/<job>. The
 * credentials test points both repositories' origin at a local Jetty server. That server answers
 * 401 until an Authorization header arrives, then records the decoded header and answers 403. Each
 * pull therefore fails, but the recorded header shows what Git sent.
 */
package com.alneren.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;

class LinkAndCredentialsTest extends HostTestBase {
    /**
     * Stapler URL of the fill method behind the job page's repository select; its JSON lists the
     * options and marks the current one as selected.
     */
    private static final String FILL_REPOS = "job/jobX/descriptorByName/com.alneren.scm.ScmJobAction/fillRepoItems";

    /**
     * Written by the Jetty handler's thread during a pull and read by the test after that pull's
     * response returns.
     */
    private String sentCredentials;

    @Test
    void linkMovesAJobIntoARepositoryAndRelinksItToAnotherThatHasIt() throws Exception {
        // home is itself a symbolic link, and the expected link targets below are still written in
        // terms of home rather than the real folder.
        Files.createSymbolicLink(home, Files.createDirectories(dir.resolve("real")));
        Files.createDirectories(home.resolve("jobs/jobX"));
        Files.writeString(home.resolve("jobs/jobX/config.xml"), "<project>X</project>");
        createRepo();
        post("sourceControl/", "name=r2&branch=main&url=" + origin);
        // Before linking, the unlinked entry is selected and both repositories are offered.
        assertEquals("{\"values\":[{\"name\":\"- Not Linked -\",\"value\":\"\",\"selected\":true},"
                + "{\"name\":\"r1\",\"value\":\"r1\",\"selected\":false},{\"name\":\"r2\",\"value\":\"r2\",\"selected\":false}]}", get(FILL_REPOS).body());

        assertEquals(200, post("job/jobX/sourceControl/setRepo", "json={\"repo\":\"r1\"}").statusCode());
        // jobX had no folder in r1, so linking moves it there and leaves a link behind; r1 then
        // lists it as added (A).
        assertEquals(home.resolve("scm/r1/jobX"), Files.readSymbolicLink(home.resolve("jobs/jobX")));
        assertTrue(get("sourceControl/r1/api/json?depth=1").body().contains("\"name\":\"jobX\",\"state\":\"A\""));
        // Once the job is linked, the unlinked entry disappears and only repositories holding a
        // jobX folder are offered, the current one first.
        assertEquals("{\"values\":[{\"name\":\"r1\",\"value\":\"r1\",\"selected\":true}]}", get(FILL_REPOS).body());

        post("job/jobX/sourceControl/setRepo", "json={\"repo\":\"r2\"}");
        // r2 has no jobX folder yet, so asking for r2 leaves the link on r1.
        assertEquals(home.resolve("scm/r1/jobX"), Files.readSymbolicLink(home.resolve("jobs/jobX")));

        // Giving r2 its own jobX lets the relink go through, and the job then loads r2's config
        // instead of the one moved into r1.
        Files.createDirectories(home.resolve("scm/r2/jobX"));
        Files.writeString(home.resolve("scm/r2/jobX/config.xml"), "<project>X2</project>");
        // Sent with a crumb as a form would be, the save answers with a redirect to the job page
        // instead of 200.
        HttpResponse<String> save = post("job/jobX/sourceControl/setRepo", "json={\"repo\":\"r2\"}&Jenkins-Crumb=1");
        assertEquals(302, save.statusCode());
        assertTrue(save.headers().firstValue("Location").get().endsWith("/job/jobX/"));
        assertEquals(home.resolve("scm/r2/jobX"), Files.readSymbolicLink(home.resolve("jobs/jobX")));
        assertEquals("<project>X2</project>", get("job/jobX/config.xml").body());
        assertTrue(get(FILL_REPOS).body().startsWith("{\"values\":[{\"name\":\"r2\",\"value\":\"r2\",\"selected\":true},{\"name\":\"r1\""));

        // core:apply marks the Apply button, which gets a page showing a Saved notification
        // instead of a redirect.
        String apply = post("job/jobX/sourceControl/setRepo", "json={\"repo\":\"r2\"}&Jenkins-Crumb=1&core:apply=true").body();
        assertTrue(apply.contains("notificationBar.show(\"Saved\",notificationBar.OK)"), apply);
    }

    @Test
    void repositoryAndUserCredentialsAreHandedToGit() throws Exception {
        Files.createDirectories(home);
        // One username/password credential with id cred1, in the file the credential lookup reads.
        Files.writeString(home.resolve("credentials.properties"), "cred1=bob:secret\n");
        createRepo();
        String auth = "descriptorByName/com.alneren.scm.ScmRootAction/fillAuthItems";
        // Anonymous gets only the empty option, while admin also sees the credential labelled by
        // username, masked password and id.
        assertEquals("{\"values\":[{\"name\":\"- none -\",\"value\":\"\",\"selected\":false}]}", call("GET", auth, null, null).body());
        assertTrue(get(auth).body().contains("{\"name\":\"bob/****** (cred1)\",\"value\":\"cred1\",\"selected\":false}"));
        // r2 stores cred1 as its credential, and the loop below finds it in r2's Git config under
        // alneren.origin.auth.
        post("sourceControl/", "name=r2&branch=main&_.auth=cred1&url=" + origin);

        Server gitServer = new Server(0);
        gitServer.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse rsp) {
                // Every request is handled here: a Basic challenge makes Git retry with
                // credentials, and a 403 then ends the pull.
                base.setHandled(true);
                String header = req.getHeader("Authorization");
                if (header == null) {
                    rsp.setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                    rsp.setStatus(401);
                } else {
                    // substring(6) drops the "Basic " prefix, leaving the base64 of user:password.
                    sentCredentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
                    rsp.setStatus(403);
                }
            }
        });
        gitServer.start();
        try {
            for (String repo : new String[] {"r1", "r2"}) {
                try (Git git = Git.open(home.resolve("scm/" + repo).toFile())) {
                    StoredConfig config = git.getRepository().getConfig();
                    assertEquals(repo.equals("r2") ? "cred1" : null, config.getString("alneren", "origin", "auth"));
                    // origin is repointed after the host wrote the config, and the host is
                    // restarted below before any pull.
                    config.setString("remote", "origin", "url", "http://localhost:" + ((ServerConnector) gitServer.getConnectors()[0]).getLocalPort() + "/repo.git");
                    config.save();
                }
            }
            start();
            // Sets admin's own SCM username and password, which are used for repositories without
            // a stored credential.
            post("user/admin/configSubmit", "scm.username=alice&scm.password=pw");
            // Both pulls answer 400 because the server refuses them; the recorded header shows r2
            // sent its stored credential and r1 sent the user's.
            assertEquals(400, post("sourceControl/r2/pull", null).statusCode());
            assertEquals("bob:secret", sentCredentials);
            assertEquals(400, post("sourceControl/r1/pull", null).statusCode());
            assertEquals("alice:pw", sentCredentials);

            sentCredentials = null;
            // With an empty username nothing is sent even though a password is set, so the 401
            // stands and sentCredentials stays null.
            post("user/admin/configSubmit", "scm.username=&scm.password=pw");
            assertEquals(400, post("sourceControl/r1/pull", null).statusCode());
            assertNull(sentCredentials);
        } finally {
            gitServer.stop();
        }
    }

    @Test
    void deletingAJobRemovesItsRepositoryFolderOnlyWithoutConfig() throws Exception {
        createRepo();
        // Without config.xml, deleting jobB also removes its folder in r1.
        Files.delete(home.resolve("scm/r1/jobB/config.xml"));
        assertEquals(200, post("job/jobB/doDelete", null).statusCode());
        assertFalse(Files.exists(home.resolve("scm/r1/jobB")));
        // jobA still has a config in r1, so deleting it only drops the entry under jobs, and the
        // repository keeps the config.
        assertEquals(200, post("job/jobA/doDelete", null).statusCode());
        assertFalse(Files.exists(home.resolve("jobs/jobA")));
        assertTrue(Files.exists(home.resolve("scm/r1/jobA/config.xml")));
        assertEquals(200, post("sourceControl/r1/delete", null).statusCode());
    }

    @Test
    void anonymousIsRefusedAndSeesNoLinks() throws Exception {
        createRepo();
        // Creation, pull, reset, commit, delete and linking each answer anonymous with 400 and
        // name the missing Overall/Administer permission in X-Error-Message.
        for (String path : new String[] {"sourceControl/", "sourceControl/r1/pull", "sourceControl/r1/reset", "sourceControl/r1/commit",
                "sourceControl/r1/delete", "job/jobA/sourceControl/setRepo"}) {
            HttpResponse<String> response = call("POST", path, null, "name=r2&branch=main&json={\"repo\":\"r1\"}&url=" + origin);
            assertEquals(400, response.statusCode(), path);
            assertEquals("anonymous is missing the Overall/Administer permission", response.headers().firstValue("X-Error-Message").get());
        }
        // Even the read-only diff is refused to anonymous.
        assertEquals(400, call("GET", "sourceControl/r1/diff?path=jobA", null, null).statusCode());
        String icon = "/plugin/scm/images/scm-icon.svg";
        // The plug-in's icon link appears on the root and job pages only for admin, and the icon
        // itself is served from the plug-in's webapp resources.
        for (String page : new String[] {"", "job/jobA/"}) {
            assertTrue(get(page).body().contains(icon));
            assertFalse(call("GET", page, null, null).body().contains(icon));
        }
        assertTrue(get(icon.substring(1)).body().startsWith("<svg"));
    }
}
