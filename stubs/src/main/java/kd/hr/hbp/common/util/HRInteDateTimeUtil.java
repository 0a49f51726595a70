// Stand-in for the HR base platform's HRInteDateTimeUtil: formats a date field as yyyy-MM-dd.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entity, String field, Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
