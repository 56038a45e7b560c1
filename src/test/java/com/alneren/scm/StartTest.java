/*
 * Checks that a host started over an existing JENKINS_HOME picks up two things: a clone already
 * under scm as repository r0 with its origin url, and a plain folder under jobs as a job.
 */
package com.alneren.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

class StartTest extends HostTestBase {
    @Test
    void loadsRepositoriesAndJobsFromJenkinsHome() throws Exception {
        // r0 is cloned without going through the host, so only the start itself can find it.
        Git.cloneRepository().setURI(origin).setDirectory(home.resolve("scm/r0").toFile()).call().close();
        Files.createDirectories(home.resolve("jobs/jobZ"));
        Files.writeString(home.resolve("jobs/jobZ/config.xml"), "<project>Z</project>");
        start();

        String repos = get("sourceControl/api/json?depth=1").body();
        assertTrue(repos.contains("\"name\":\"r0\"") && repos.contains("\"url\":\"" + origin + "\""), repos);
        assertEquals("<project>Z</project>", get("job/jobZ/config.xml").body());
    }
}
