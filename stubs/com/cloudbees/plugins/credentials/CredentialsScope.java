/* Stand-in for the credentials plug-in's CredentialsScope. */
package com.cloudbees.plugins.credentials;

public enum CredentialsScope {
    GLOBAL, SYSTEM, USER
}
