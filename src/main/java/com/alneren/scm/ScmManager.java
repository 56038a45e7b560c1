/*
 * Keeps the process-wide list of repositories stored as subfolders of "scm" under the Jenkins
 * root, and links jobs to them. The single instance fills the list in its constructor through
 * refresh; createRepo and deleteRepo change it later, all under the instance's lock. A job counts
 * as linked when its own folder resolves elsewhere, and the repository is named by the real
 * folder's parent.
 */
package com.alneren.scm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.model.Job;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

public class ScmManager {

    private final static Logger LOGGER = Logger.getLogger(ScmManager.class.getName());
    /**
     * One or more characters, none of / \ : * ? " # % < >, so empty names and names with path
     * separators fail.
     */
    private final static Pattern VALID_NAME = Pattern.compile("[^/\\\\:*?\\\"#%<>]+");

    /**
     * Created at class load, so refresh runs then; if Jenkins.get() throws IllegalStateException,
     * it is logged and the list stays empty.
     */
    private final static ScmManager INSTANCE = new ScmManager();

    private final List<ScmRepository> repos;

    public ScmManager() {
        repos = new ArrayList<>();
        refresh();
    }

    public static ScmManager get() {
        return INSTANCE;
    }

    public synchronized void refresh() {
        // Clearing first means a failed walk leaves the list empty rather than stale.
        repos.clear();
        try {
            Path rootFolder = Jenkins.get().getRootDir().toPath().resolve("scm");
            Files.createDirectories(rootFolder);

            // Depth 1 yields the root folder itself plus its direct children, hence the equality
            // check below; plain files are skipped, and folders that fail to load are logged and
            // left out.
            try (Stream<Path> repoFolders = Files.walk(rootFolder, 1)) {
            repoFolders.forEachOrdered(repoFolder -> {
                if (Files.isDirectory(repoFolder) && !repoFolder.equals(rootFolder)) {
                    try {
                        repos.add(new ScmRepository(repoFolder));
                    } catch (IOException | InterruptedException e1) {
                        String msg = String.format("Failed to read repositiory: %s", repoFolder);
                        LOGGER.log(Level.WARNING, msg, e1);
                    }
                }
            });
            }
        } catch (IOException | IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Failed to iterate scm directory", e);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while refresh, createRepo and deleteRepo change the list.
     */
    public synchronized List<ScmRepository> getRepos() {
        return new ArrayList<>(repos);
    }

    public synchronized ScmRepository getRepo(String repoName) {
        // First match by exact name, or null when none matches.
        return repos.stream().filter(repo -> repo.getName().equals(repoName)).findFirst().orElse(null);
    }

    public synchronized void createRepo(String repoName, String repoUrl, String repoAuthId, String repoBranch) throws Exception {
        Path rootFolder = Jenkins.get().getRootDir().toPath().resolve("scm");
        Files.createDirectories(rootFolder);

        Path repoFolder = rootFolder.resolve(repoName);
        // Checks run before anything is written; "a/b" or "" is rejected here.
        if (!VALID_NAME.matcher(repoName).matches()) {
            String msg = String.format("'%s' is not a valid repository name", repoName);
            throw new Exception(msg);
        }
        // A folder already on disk blocks creation even if it is absent from the in-memory list.
        if (Files.isDirectory(repoFolder)) {
            String msg = String.format("Repository named '%s' already exists", repoName);
            throw new Exception(msg);
        }

        ScmRepository repo = ScmRepository.create(repoFolder, repoUrl, repoAuthId, repoBranch);
        repo.createNewJobs(null);
        // Added only after creation succeeded, so a failure leaves the list unchanged.
        repos.add(repo);
    }

    public synchronized void deleteRepo(ScmRepository repo) throws IOException {
        repo.unlinkAllJobs();
        repos.remove(repo);
    }

    /**
     * Any failure, including an unknown name that makes getRepo return null, is logged rather than
     * thrown, and the job is saved instead of reloaded.
     */
    public void linkJobToRepo(Job<?, ?> job, String repoName) throws IOException {
        try {
            ScmRepository repo = getRepo(repoName);
            repo.linkJob(job.getRootDir().toPath());
            job.doReload();
        } catch (Exception e) {
            job.save();
            LOGGER.log(Level.WARNING, "Failed to link job to scm folder", e);
        }
    }

    /**
     * A path with no parent or file name raises NullPointerException, which is caught on purpose;
     * the annotation silences the matching warning.
     */
    @SuppressFBWarnings("DCN_NULLPOINTER_EXCEPTION")
    public String getLinkedRepoForJob(Job<?, ?> job) {
        String repoName = null;
        Path jobPath = job.getRootDir().toPath();

        // When the job folder itself is symlinked, its real path differs from its real parent plus its name
        try {
            Path realJobPath = jobPath.toRealPath();
            // Example: jobs/build symlinked to scm/alpha/build gives real path .../scm/alpha/build
            // versus .../jobs/build, so the repository is "alpha"; a symlinked jobs folder
            // resolves equally on both sides and counts as unlinked.
            if (!realJobPath.equals(jobPath.getParent().toRealPath().resolve(jobPath.getFileName()))) {
                repoName = realJobPath.getParent().getFileName().toString();
            }
        } catch (IOException | NullPointerException e) {
            String msg = String.format("Unable to determine linked path: %s", jobPath);
            LOGGER.log(Level.WARNING, msg, e);
        }

        return repoName;
    }

}
