/*
 * Adds a "Source Control" page to every job, letting an administrator link the job to one of the
 * repositories ScmManager knows. The transient factory creates a fresh action for each job. The
 * page's repo list comes from the descriptor's doFillRepoItems, and the chosen value is posted to
 * doSetRepo, which binds the form onto setRepo and so calls ScmManager.linkJobToRepo. Permission
 * checks go through the job's ACL.
 */
package com.alneren.scm;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.verb.POST;

public class ScmJobAction implements Describable<ScmJobAction>, Action, AccessControlled {

    private final Job<?, ?> job;

    public ScmJobAction(Job<?, ?> job) {
        this.job = job;
    }

    @Override
    public ACL getACL() {
        // Delegating to the job means checkPermission in doSetRepo tests the user's rights on this
        // job.
        return job.getACL();
    }

    @Override
    public String getIconFileName() {
        String pluginName = Jenkins.get().getPluginManager().whichPlugin(getClass()).getShortName();
        String iconPath = "/plugin/" + pluginName + "/images/scm-icon.svg";
        // A null icon hides the sidebar link from non-administrators; the URL itself stays
        // reachable, which is why doSetRepo checks permission again.
        return job.hasPermission(Jenkins.ADMINISTER) ? iconPath : null;
    }

    @Override
    public String getDisplayName() {
        return "Source Control";
    }

    @Override
    public String getUrlName() {
        return "sourceControl";
    }

    public Job<?, ?> getJob() {
        return job;
    }

    public String getRepo() {
        return ScmManager.get().getLinkedRepoForJob(job);
    }

    /**
     * Called by bindJSON for the form's repo field; an empty value, from the "- Not Linked -"
     * option, is passed on unchanged.
     */
    public void setRepo(String repo) throws IOException {
        ScmManager.get().linkJobToRepo(job, repo);
    }

    @POST
    public HttpResponse doSetRepo(StaplerRequest req) {
        // Every failure, including a denied permission, becomes an error response carrying the
        // exception message.
        try {
            checkPermission(Jenkins.ADMINISTER);
            req.bindJSON(this, req.getSubmittedForm());
            // ".." leads back to the job page after Save; Apply stays on the page and shows
            // "Saved".
            return ScmApiResponse.createSuccess("..", "Saved");
        } catch (Exception e) {
            return ScmApiResponse.createError(e.getMessage());
        }
    }

    @Extension
    public static class ActionFactory extends TransientActionFactory<Job> {
        @Override
        public Class<Job> type() {
            return Job.class;
        }

        @Override
        public Collection<? extends Action> createFor(Job job) {
            // Not stored with the job; a new action wrapping this job is built each time actions
            // are requested.
            return Collections.singleton(new ScmJobAction(job));
        }

    }

    @Extension
    public static class ActionDescriptor extends Descriptor<ScmJobAction> {
        /**
         * The first option shows the current state and is marked selected. Example: job folder
         * "build" linked to "alpha" lists "alpha", then other repositories already holding
         * "build"; an unlinked job lists "- Not Linked -" (value ""), then repositories without
         * "build".
         */
        public ListBoxModel doFillRepoItems(@AncestorInPath Job<?, ?> job) {
            List<ListBoxModel.Option> repoList = new ArrayList<>();
            String repoName = ScmManager.get().getLinkedRepoForJob(job);

            // For a linked job, add the repository to the top of the option list
            if (repoName == null) {
                repoList.add(new ListBoxModel.Option("- Not Linked -", "", true));
            } else {
                repoList.add(new ListBoxModel.Option(repoName, repoName, true));
            }

            // When unlinking, only display repositories that already have the job folder
            // When linking, only display repositories that do not already have the job folder
            boolean jobFolderMustExist = repoName != null;
            // The folder name, not the display name, is what repositories are checked against.
            String jobName = job.getRootDir().getName();
            ScmManager.get().getRepos().forEach(repo -> {
                // The linked repository is skipped here because it already heads the list.
                if (repo.hasJob(jobName) == jobFolderMustExist && !repo.getName().equals(repoName)) {
                    repoList.add(new ListBoxModel.Option(repo.getName()));
                }
            });

            return new ListBoxModel(repoList);
        }
    }
}
