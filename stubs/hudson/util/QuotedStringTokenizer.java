/* Stand-in for Jenkins core's hudson.util.QuotedStringTokenizer: quote only. */
package hudson.util;

public class QuotedStringTokenizer {
    public static String quote(String s) {
        StringBuilder quoted = new StringBuilder("\"");
        // A null string throws here, where Jenkins returns null.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':
                case '\\':
                    quoted.append('\\').append(c);
                    break;
                case '\n':
                    quoted.append("\\n");
                    break;
                case '\r':
                    quoted.append("\\r");
                    break;
                default:
                    quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
