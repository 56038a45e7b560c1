/* Stand-in for the credentials plug-in's StandardListBoxModel: credentials as the options of a select, each valued by its id. */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.util.ListBoxModel;

import java.util.List;
import java.util.function.Predicate;

public class StandardListBoxModel extends ListBoxModel {
    private static final long serialVersionUID = 1L;

    public StandardListBoxModel includeEmptyValue() {
        add(new Option("- none -", "", false));
        return this;
    }

    /**
     * Parameters are Objects and a Predicate, where the plug-in takes Authentication, Item or
     * ItemGroup, and CredentialsMatcher.
     */
    public <C extends StandardUsernamePasswordCredentials> StandardListBoxModel includeMatchingAs(
            Object authentication, Object context, Class<C> type, List<?> domainRequirements, Predicate<? super C> matcher) {
        for (C credentials : CredentialsProvider.lookupCredentialsInItemGroup(type, context, authentication, domainRequirements)) {
            if (matcher.test(credentials)) {
                add(new Option(credentials.getUsername() + "/****** (" + credentials.getId() + ")", credentials.getId(), false));
            }
        }
        return this;
    }
}
