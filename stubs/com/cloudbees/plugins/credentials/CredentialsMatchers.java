/* Stand-in for the credentials plug-in's CredentialsMatchers. */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import java.util.function.Predicate;

/**
 * Matchers are Predicates over username-password credentials only, not the plug-in's
 * CredentialsMatcher.
 */
public class CredentialsMatchers {
    public static Predicate<StandardUsernamePasswordCredentials> withId(String id) {
        return credentials -> id.equals(credentials.getId());
    }

    public static Predicate<StandardUsernamePasswordCredentials> always() {
        return credentials -> true;
    }

    public static <C> C firstOrNull(Iterable<C> credentials, Predicate<? super C> matcher) {
        for (C candidate : credentials) {
            if (matcher.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
