/**
 * Text layout for the HUD.
 */
public final class TextFormatter {
    /**
     * Copy src into dst broken at spaces into lines of at most width
     * characters, with '|' between lines.
     */
    public static void wrap(StringBuffer src, int width, StringBuffer dst) {
        int lineStart = dst.length();
        int space = -1;
        for (int i = 0; i < src.length(); ++i) {
            char c = src.charAt(i);
            if (c == ' ') {
                space = dst.length();
            }
            dst.append(c);
            if (dst.length() - lineStart > width && space >= lineStart) {
                dst.setCharAt(space, '|');
                lineStart = space + 1;
                space = -1;
            }
        }
    }

    /* Make a loaded record one display line. */
    public static void normalize(StringBuffer sb) {
        for (int i = 0; i < sb.length(); ++i) {
            char c = sb.charAt(i);
            if (c == '|' || c == '\n') {
                sb.setCharAt(i, ' ');
            }
        }
    }
}
