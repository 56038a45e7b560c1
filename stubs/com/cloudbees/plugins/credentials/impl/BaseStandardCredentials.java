/* Stand-in for the credentials plug-in's BaseStandardCredentials: a credential with an id. */
package com.cloudbees.plugins.credentials.impl;

import com.cloudbees.plugins.credentials.CredentialsScope;

import java.io.Serializable;

public abstract class BaseStandardCredentials implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * Scope and description are dropped, unlike the plug-in's class.
     */
    public BaseStandardCredentials(CredentialsScope scope, String id, String description) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
