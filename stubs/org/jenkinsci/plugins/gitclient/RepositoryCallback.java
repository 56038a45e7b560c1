/* Stand-in for the git-client plug-in's RepositoryCallback: work done on the JGit repository of a GitClient. */
package org.jenkinsci.plugins.gitclient;

import hudson.remoting.VirtualChannel;

import java.io.IOException;
import java.io.Serializable;

import org.eclipse.jgit.lib.Repository;

public interface RepositoryCallback<T> extends Serializable {
    T invoke(Repository repo, VirtualChannel channel) throws IOException, InterruptedException;
}
