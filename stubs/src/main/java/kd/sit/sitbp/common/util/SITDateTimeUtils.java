// Stand-in for the SIT base platform's SITDateTimeUtils: day comparison and formatting.
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SITDateTimeUtils {

    private SITDateTimeUtils() {
    }

    /** True when date's day comes before other's day. */
    public static boolean dayBefore(Date date, Date other) {
        return format(date, "yyyyMMdd").compareTo(format(other, "yyyyMMdd")) < 0;
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
