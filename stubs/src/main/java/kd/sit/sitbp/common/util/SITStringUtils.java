// Stand-in for the SIT base platform's SITStringUtils: plain string checks.
package kd.sit.sitbp.common.util;

public final class SITStringUtils {

    private SITStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
