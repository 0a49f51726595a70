// Stand-in for the host platform's StringUtils.
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
