/*
 * Stand-in for the credentials plug-in's CredentialsProvider. The host's store is the file
 * JENKINS_HOME/credentials.properties, a line per username/password credential: <id>=<username>:<password>
 */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.impl.BaseStandardCredentials;

import hudson.util.Secret;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jenkins.model.Jenkins;

public class CredentialsProvider {
    /**
     * The item group, authentication and domain requirements are ignored, and every entry in the
     * file is returned; the credentials plug-in uses them to choose what is visible.
     */
    public static <C> List<C> lookupCredentialsInItemGroup(Class<C> type, Object itemGroup, Object authentication, List<?> domainRequirements) {
        Properties store = new Properties();
        Path file = Jenkins.get().getRootDir().toPath().resolve("credentials.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                store.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<C> found = new ArrayList<>();
        for (String id : store.stringPropertyNames()) {
            String[] usernamePassword = store.getProperty(id).split(":", 2);
            UsernamePassword credentials = new UsernamePassword(id, usernamePassword[0], Secret.fromString(usernamePassword[1]));
            if (type.isInstance(credentials)) {
                found.add(type.cast(credentials));
            }
        }
        return found;
    }

    private static class UsernamePassword extends BaseStandardCredentials implements StandardUsernamePasswordCredentials {
        private static final long serialVersionUID = 1L;

        private final String username;
        private final Secret password;

        UsernamePassword(String id, String username, Secret password) {
            super(CredentialsScope.GLOBAL, id, null);
            this.username = username;
            this.password = password;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public Secret getPassword() {
            return password;
        }
    }
}
