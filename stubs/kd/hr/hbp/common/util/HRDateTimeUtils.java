// Stand-in for the host platform's HR date helpers.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** The far-future date that stands for an open end: 2999-12-31. */
    public static Date getSysMaxDate() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31");
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
