/*
 * Covers a repository's life cycle through the host's HTTP API: creating it from the origin,
 * listing local changes and diffs, pulling, resetting, committing, deleting and surviving a
 * restart. Each test starts with createRepo, so r1 is a clone of the origin's main with jobA and
 * jobB linked into it. Tests then edit files under JENKINS_HOME/scm/r1 directly to make changes
 * the host must notice.
 */
package com.alneren.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

class RepositoryTest extends HostTestBase {
    @Test
    void createClonesBranchAndLinksJobs() throws Exception {
        createRepo();
        // Creating r1 links every job folder of the clone into jobs as a symbolic link to
        // scm/r1/<job>.
        assertTrue(Files.isSymbolicLink(home.resolve("jobs/jobA")));
        assertEquals(home.resolve("scm/r1/jobB"), Files.readSymbolicLink(home.resolve("jobs/jobB")));
        // The clone gets a .gitignore listing build state such as nextBuildNumber, so Git leaves
        // it untracked.
        assertTrue(Files.readString(home.resolve("scm/r1/.gitignore")).contains("nextBuildNumber"));
        assertEquals("<project>A</project>", get("job/jobA/config.xml").body());
        String repos = get("sourceControl/api/json?depth=1").body();
        // At depth 1 the repository shows its branch, its empty changes and its origin url, with
        // fields in alphabetical order.
        assertTrue(repos.contains("{\"branch\":\"main\",\"changes\":[],\"name\":\"r1\",\"url\":\"" + origin + "\"}"), repos);
    }

    @Test
    void createRefusesBadNamesTakenNamesAndFailedClones() throws Exception {
        createRepo();
        // An empty name, a name with a slash and the taken name r1 are each refused with 400, and
        // the message quotes the name.
        for (String name : new String[] {"", "a/b", "r1"}) {
            HttpResponse<String> response = post("sourceControl/", "name=" + name + "&branch=main&url=" + origin);
            assertEquals(400, response.statusCode());
            assertTrue(response.headers().firstValue("X-Error-Message").get().contains("'" + name + "'"));
        }
        // A clone from an origin that does not exist fails with 400 and leaves no scm/r2 folder
        // behind.
        assertEquals(400, post("sourceControl/", "name=r2&branch=main&url=file:///nowhere.git").statusCode());
        assertFalse(Files.exists(home.resolve("scm/r2")));
        // Sent with a crumb as a form would be, the same failure comes back as a page with an
        // error notification instead of a bare 400.
        String page = post("sourceControl/", "name=r2&branch=main&url=file:///nowhere.git&Jenkins-Crumb=1").body();
        assertTrue(page.contains("notificationBar.ERROR"), page);
    }

    @Test
    void changesAndDiffShowLocalEdits() throws Exception {
        createRepo();
        // An edit, a deletion and an addition made in the working tree are listed by job folder as
        // M, D and A. None is marked mayConflict, because origin has not moved.
        Files.writeString(home.resolve("scm/r1/jobA/config.xml"), "<project>A2</project>");
        Files.delete(home.resolve("scm/r1/jobB/config.xml"));
        Files.createDirectories(home.resolve("scm/r1/jobC"));
        Files.writeString(home.resolve("scm/r1/jobC/config.xml"), "<project>C</project>");
        String changes = get("sourceControl/r1/api/json?depth=1").body();
        for (String change : new String[] {"jobA\",\"state\":\"M", "jobB\",\"state\":\"D", "jobC\",\"state\":\"A"}) {
            assertTrue(changes.contains("\"mayConflict\":false,\"name\":\"" + change), changes);
        }
        // A diff for a job path is a unified diff of its config.xml against the committed version.
        String diff = get("sourceControl/r1/diff?path=jobA").body();
        assertTrue(diff.contains("--- a/jobA/config.xml") && diff.contains("-<project>A</project>") && diff.contains("+<project>A2</project>"), diff);
    }

    @Test
    void pullBringsInOriginChangesAndAConflictIsMarked() throws Exception {
        createRepo();
        // Origin edits jobA and adds jobC; the pull applies both, and jobC can be read as a job
        // afterwards.
        pushToOrigin(Map.of("jobA/config.xml", "<project>A2</project>", "jobC/config.xml", "<project>C</project>"));
        assertEquals(200, post("sourceControl/r1/pull", null).statusCode());
        assertEquals("<project>A2</project>", get("job/jobA/config.xml").body());
        assertEquals("<project>C</project>", get("job/jobC/config.xml").body());

        // A local edit of jobA against a new origin edit of the same file makes the pull fail with
        // 400, and jobA is then flagged mayConflict.
        Files.writeString(home.resolve("scm/r1/jobA/config.xml"), "<project>local</project>");
        pushToOrigin(Map.of("jobA/config.xml", "<project>A3</project>"));
        assertEquals(400, post("sourceControl/r1/pull", null).statusCode());
        assertTrue(get("sourceControl/r1/api/json?depth=1").body().contains("\"mayConflict\":true,\"name\":\"jobA\",\"state\":\"M\""));
    }

    @Test
    void resetRestoresAJobOrEverything() throws Exception {
        createRepo();
        Files.writeString(home.resolve("scm/r1/jobA/config.xml"), "<project>A2</project>");
        Files.writeString(home.resolve("scm/r1/jobB/config.xml"), "<project>B2</project>");
        // A reset with a path restores only that job's config from the last commit, so jobB keeps
        // its edit.
        assertEquals(200, post("sourceControl/r1/reset?path=jobA", null).statusCode());
        assertEquals("<project>A</project>", Files.readString(home.resolve("scm/r1/jobA/config.xml")));
        assertEquals("<project>B2</project>", Files.readString(home.resolve("scm/r1/jobB/config.xml")));

        pushToOrigin(Map.of("jobC/config.xml", "<project>C</project>"));
        // Fetching by hand moves origin/main ahead with jobC, and the full reset below is expected
        // to bring the clone to that fetched state, not just discard edits.
        try (Git git = Git.open(home.resolve("scm/r1").toFile())) {
            git.fetch().call();
        }
        assertEquals(200, post("sourceControl/r1/reset", null).statusCode());
        assertEquals("<project>B</project>", get("job/jobB/config.xml").body());
        assertEquals("<project>C</project>", get("job/jobC/config.xml").body());
    }

    @Test
    void commitPushesTheSelectedJobsAsTheSignedInUser() throws Exception {
        createRepo();
        // The commit identity comes from the signed-in user, with admin's id as the name and the
        // email set here.
        post("user/admin/configSubmit", "email.address=admin@example.com");
        Files.writeString(home.resolve("scm/r1/jobA/config.xml"), "<project>A2</project>");
        Files.writeString(home.resolve("scm/r1/jobB/config.xml"), "<project>B2</project>");
        // Only jobA is selected, so only its change is pushed, and jobB stays listed as a local
        // change.
        assertEquals(200, post("sourceControl/r1/commit?message=Update+A", "selection=[\"jobA\"]").statusCode());
        try (Git git = Git.open(dir.resolve("origin.git").toFile())) {
            // The origin's newest commit must be this one, carrying the message from the query
            // string.
            RevCommit commit = git.log().call().iterator().next();
            assertEquals("Update A", commit.getFullMessage());
            assertEquals("admin <admin@example.com>", commit.getCommitterIdent().getName() + " <" + commit.getCommitterIdent().getEmailAddress() + ">");
        }
        String changes = get("sourceControl/r1/api/json?depth=1").body();
        assertTrue(changes.contains("jobB") && !changes.contains("jobA"), changes);
    }

    @Test
    void commitRefusesNothingSelectedNoEmailAndAnonymous() throws Exception {
        createRepo();
        Files.writeString(home.resolve("scm/r1/jobA/config.xml"), "<project>A2</project>");
        // Refused while admin has no email address, even with a change selected.
        assertEquals("You must set an email address before you can commit",
                post("sourceControl/r1/commit?message=m", "selection=[\"jobA\"]").headers().firstValue("X-Error-Message").get());
        post("user/admin/configSubmit", "email.address=admin@example.com");
        // Once the email is set, an empty selection is refused with its own message.
        assertEquals("Nothing to commit!", post("sourceControl/r1/commit?message=m", "selection=[]").headers().firstValue("X-Error-Message").get());
        assertTrue(call("POST", "sourceControl/r1/commit?message=m", null, "selection=[\"jobA\"]").headers()
                .firstValue("X-Error-Message").get().contains("missing the Overall/Administer permission"));
    }

    @Test
    void deleteTurnsLinkedJobsBackIntoFolders() throws Exception {
        // home is a link, so deleting r1 must leave real folders under jobs rather than links into
        // the removed clone.
        Files.createSymbolicLink(home, Files.createDirectories(dir.resolve("real")));
        createRepo();
        // With a crumb, the delete answers 302 to the repository list page.
        HttpResponse<String> response = post("sourceControl/r1/delete", "Jenkins-Crumb=1");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith("/sourceControl/"));
        assertFalse(Files.isSymbolicLink(home.resolve("jobs/jobA")));
        assertEquals("<project>A</project>", Files.readString(home.resolve("jobs/jobA/config.xml")));
        assertFalse(Files.exists(home.resolve("scm/r1")));
        assertTrue(get("sourceControl/api/json").body().contains("\"repos\":[]"));

        post("sourceControl/", "name=r2&branch=main&url=" + origin);
        // An HTTP DELETE on the repository's URL removes it as well.
        assertEquals(200, call("DELETE", "sourceControl/r2/", "admin", null).statusCode());
        assertFalse(Files.exists(home.resolve("scm/r2")));
    }

    @Test
    void repositoryAndLinkedJobsStayAfterARestart() throws Exception {
        createRepo();
        // Restart over the same home: r1 is found again, and jobB still loads through its link.
        start();
        // At the default depth each repository shows as an empty object, so its name is checked
        // through the manager instead.
        assertTrue(get("sourceControl/api/json").body().contains("\"repos\":[{}]"));
        assertEquals("r1", ScmManager.get().getRepos().get(0).getName());
        assertEquals("<project>B</project>", get("job/jobB/config.xml").body());
    }
}
