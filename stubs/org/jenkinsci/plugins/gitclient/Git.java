/* Stand-in for the git-client plug-in's org.jenkinsci.plugins.gitclient.Git: makes the JGit-backed GitClient of a folder. */
package org.jenkinsci.plugins.gitclient;

import java.io.File;

public class Git {
    private File folder;

    public static Git with(Object listener, Object environment) {
        return new Git();
    }

    /** Only "jgit" is served. */
    public Git using(String implementation) {
        // The name is ignored here: any name, "git" included, still gives the JGit client.
        return this;
    }

    public Git in(File folder) {
        this.folder = folder;
        return this;
    }

    public GitClient getClient() {
        return new GitClient(folder);
    }
}
