/* Stand-in for the git-client plug-in's hudson.plugins.git.GitException: keeps the JGit error as its cause. */
package hudson.plugins.git;

public class GitException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
