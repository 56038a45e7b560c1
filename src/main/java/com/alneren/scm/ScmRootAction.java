/*
 * Serves a Jenkins root page at sourceControl that lists repositories held by ScmManager, hands
 * each sub-path to a repository looked up by that path segment, and accepts a POST to create one.
 * Icon visibility, repository creation and the credentials dropdown all require Administer,
 * checked against the instance-wide ACL.
 */
package com.alneren.scm;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.Extension;
import hudson.model.Actionable;
import hudson.model.Api;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.RootAction;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.util.ListBoxModel;

import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.verb.POST;

@Extension
@ExportedBean
public class ScmRootAction extends Actionable implements Describable<ScmRootAction>, RootAction, AccessControlled {
    public final Api getApi() {
        return new Api(this);
    }
    
    @Override
    public Descriptor<ScmRootAction> getDescriptor() {
        return Jenkins.get().getDescriptorOrDie(ScmRootAction.class);
    }
    
    @Override
    public ACL getACL() {
        // Delegates to the Jenkins-wide ACL, so hasPermission and checkPermission here test global
        // permissions.
        return Jenkins.get().getACL();
    }
    
    @Override
    public String getIconFileName() {
        final String pluginName = Jenkins.get().getPluginManager().whichPlugin(getClass()).getShortName();
        final String iconPath = "/plugin/" + pluginName + "/images/scm-icon.svg";
        
        // A null icon hides a root action from the sidebar, so only administrators see the link,
        // though the URL itself stays reachable.
        return hasPermission(Jenkins.ADMINISTER) ? iconPath : null;
    }
    
    @Override
    public String getDisplayName() {
        return "Source Control";
    }
    
    @Override
    public String getUrlName() {
        return "sourceControl";
    }
    
    @SuppressWarnings("unused")
    public Jenkins getContext() {
        return Jenkins.get();
    }
    
    @Exported
    public List<ScmRepository> getRepos() {
        return ScmManager.get().getRepos();
    }
    
    @Override
    public Object getDynamic(String token, StaplerRequest req, StaplerResponse rsp) {
        // Stapler calls this for an unmatched path segment, e.g. sourceControl/foo passes token
        // foo, and whatever ScmManager returns handles the rest of the URL.
        return ScmManager.get().getRepo(token);
    }
    
    public String getSearchUrl() {
        return getUrlName();
    }
    
    @POST
    public HttpResponse doIndex(StaplerRequest req) {
        try {
            // Checked inside the try, so a denial comes back as an error response with the
            // exception message.
            checkPermission(Jenkins.ADMINISTER);
            
            final String name = req.getParameter("name");
            final String url = req.getParameter("url");
            final String auth = req.getParameter("_.auth");
            final String branch = req.getParameter("branch");
            
            // No parameter is checked here, and missing ones arrive as null.
            ScmManager.get().createRepo(name, url, auth, branch);

            return ScmApiResponse.createSuccess();
        } catch (Exception e) {
    		return ScmApiResponse.createError(e.getMessage());
    	}
    }
    
    @Extension
    public static class ActionDescriptor extends Descriptor<ScmRootAction> {
        @SuppressWarnings("unused")
        public ListBoxModel doFillAuthItems() {
            // Non-administrators get only the empty entry, so no credential IDs are listed to
            // them.
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                return new StandardListBoxModel().includeEmptyValue();
            }
            
            // Lists username/password credentials from the root store as seen with system
            // authority, with no domain requirements, after a leading empty choice.
            return new StandardListBoxModel().includeEmptyValue().includeMatchingAs(
                    ACL.SYSTEM2,
                    Jenkins.get(),
                    StandardUsernamePasswordCredentials.class,
                    Collections.emptyList(),
                    CredentialsMatchers.always()
            );
        }
    }
}
