/*
 * When a job is deleted, asks every known repository to clean up whatever it holds under that
 * job's folder name.
 */
package com.alneren.scm;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.listeners.ItemListener;

@Extension
public class ScmListener extends ItemListener {

    @Override
    public void onDeleted(Item item) {
        if (item instanceof Job<?, ?>) {
            Job<?, ?> job = (Job<?, ?>) item;
            String jobName = job.getRootDir().getName();
            ScmManager.get().getRepos().forEach(repo -> repo.cleanupDeletedJob(jobName));
        }
    }

}
