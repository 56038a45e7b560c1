/* Stand-in for Jenkins core's hudson.os.WindowsUtil: createJunction through mklink /J. */
package hudson.os;

import java.io.File;
import java.io.IOException;

public class WindowsUtil {
    public static Process createJunction(File junction, File target) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("cmd.exe", "/c", "mklink", "/J", junction.getPath(), target.getPath()).inheritIO().start();
        process.waitFor();
        return process;
    }
}
