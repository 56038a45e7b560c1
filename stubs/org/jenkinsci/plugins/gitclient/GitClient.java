/*
 * Stand-in for the git-client plug-in's GitClient: the git work of a working copy done with JGit.
 * Errors come as GitException, with the JGit error as the cause.
 */
package org.jenkinsci.plugins.gitclient;

import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.plugins.git.GitException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitClient {
    private final File folder;
    private CredentialsProvider credentials;
    private PersonIdent committer;

    GitClient(File folder) {
        this.folder = folder;
    }

    /** Every remote call (clone, fetch, push) then hands these to the remote. */
    public void setCredentials(StandardUsernamePasswordCredentials credentials) {
        this.credentials = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword().getPlainText());
    }

    /**
     * Takes a PersonIdent here, while git-client's GitClient takes the name and e-mail as two
     * strings.
     */
    public void setCommitter(PersonIdent committer) {
        this.committer = committer;
    }

    /** Clones into the folder without checking anything out. */
    public void clone(String url, String origin, boolean useShallowClone, String reference) throws GitException {
        // useShallowClone and reference are ignored here, so the clone is always full, unlike
        // git-client, which honours both.
        run(() -> org.eclipse.jgit.api.Git.cloneRepository().setURI(url).setDirectory(folder).setRemote(origin)
                .setNoCheckout(true).setCredentialsProvider(credentials).call().close());
    }

    /** branch(b).ref(r): sets branch b (made if missing) to r and checks it out, as git checkout -B b r. */
    public Command checkout() {
        Command command = new Command();
        command.work = git -> {
            Repository repo = git.getRepository();
            RefUpdate branch = repo.updateRef(Constants.R_HEADS + command.branch);
            branch.setNewObjectId(repo.resolve(command.ref));
            branch.forceUpdate();
            repo.updateRef(Constants.HEAD).link(Constants.R_HEADS + command.branch);
            git.reset().setMode(ResetCommand.ResetType.HARD).call();
        };
        return command;
    }

    public Command fetch_() {
        Command command = new Command();
        command.work = git -> git.fetch().setRemote(command.uri.toString()).setRefSpecs(command.refspecs)
                .setCredentialsProvider(credentials).call();
        return command;
    }

    /** Rebases the current branch on the upstream; a rebase that fails is aborted and thrown. */
    public Command rebase() {
        Command command = new Command();
        command.work = git -> {
            RebaseResult result = git.rebase().setUpstream(command.upstream).call();
            if (!result.getStatus().isSuccessful()) {
                if (git.getRepository().getRepositoryState().isRebasing()) {
                    git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
                }
                throw new GitException("Failed to rebase on " + command.upstream + ": " + result.getStatus(), null);
            }
        };
        return command;
    }

    /** to(uri).ref(b): pushes branch b to the same branch of uri. */
    public Command push() {
        Command command = new Command();
        command.work = git -> {
            // ref is taken as a branch name and pushed to the same name, while in git-client ref
            // is a refspec pushed as given.
            RefSpec spec = new RefSpec("refs/heads/" + command.ref + ":refs/heads/" + command.ref);
            for (PushResult result : git.push().setRemote(command.uri.toString()).setRefSpecs(spec).setCredentialsProvider(credentials).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        throw new GitException("Failed to push " + command.ref + ": " + update.getStatus(), null);
                    }
                }
            }
        };
        return command;
    }

    /** Commits the index as the committer. */
    public void commit(String message) throws GitException {
        run(git -> git.commit().setMessage(message).setCommitter(committer).call());
    }

    /** Sets the ref to HEAD. */
    public void ref(String name) throws GitException {
        run(git -> {
            RefUpdate update = git.getRepository().updateRef(name);
            update.setNewObjectId(git.getRepository().resolve("HEAD"));
            update.forceUpdate();
        });
    }

    public <T> T withRepository(RepositoryCallback<T> callback) throws IOException, InterruptedException {
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(folder)) {
            // The channel is always null here, while git-client hands the callback a channel.
            return callback.invoke(git.getRepository(), null);
        }
    }

    private void run(Work work) throws GitException {
        run(() -> {
            try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(folder)) {
                work.run(git);
            }
        });
    }

    private static void run(Action action) throws GitException {
        try {
            action.run();
        } catch (GitException e) {
            throw e;
        } catch (Exception e) {
            throw new GitException(e.getMessage(), e);
        }
    }

    private interface Work {
        void run(org.eclipse.jgit.api.Git git) throws Exception;
    }

    private interface Action {
        void run() throws Exception;
    }

    /** The checkout, fetch, rebase and push commands: set what the command takes, then execute. */
    public final class Command {
        private Work work;
        private String branch;
        private String ref;
        private String upstream;
        private URIish uri;
        private List<RefSpec> refspecs;

        public Command branch(String branch) {
            this.branch = branch;
            return this;
        }

        public Command ref(String ref) {
            this.ref = ref;
            return this;
        }

        public Command from(URIish uri, List<RefSpec> refspecs) {
            this.uri = uri;
            this.refspecs = refspecs;
            return this;
        }

        public Command to(URIish uri) {
            this.uri = uri;
            return this;
        }

        public Command setUpstream(String upstream) {
            this.upstream = upstream;
            return this;
        }

        public void execute() throws GitException, InterruptedException {
            run(work);
        }
    }
}
