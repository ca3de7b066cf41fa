// Stand-in for the host platform's HR string helpers.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String[] split(String s, String separator) {
        return StringUtils.splitByWholeSeparator(s, separator);
    }

    public static String replace(String text, String search, String replacement) {
        return StringUtils.replace(text, search, replacement);
    }
}
