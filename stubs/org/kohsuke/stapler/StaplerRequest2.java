/* Stand-in for Stapler's newer org.kohsuke.stapler.StaplerRequest2, which Stapler 1.263 lacks: the host hands a request's parameters to user property descriptors through it. */
package org.kohsuke.stapler;

public interface StaplerRequest2 {
    String getParameter(String name);
}
