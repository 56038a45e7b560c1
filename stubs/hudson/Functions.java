/* Stand-in for Jenkins core's hudson.Functions: isWindows only. */
package hudson;

import java.io.File;

public class Functions {
    public static boolean isWindows() {
        return File.pathSeparatorChar == ';';
    }
}
