package kd.sdk.sihc.soehrr.common.util;

import kd.bos.orm.query.QFilter;

/**
 * Common conditions on the module's base data.
 */
public class HrrQfilterUtils {
    /** Published (已发布). */
    public static QFilter isPublish() {
        return new QFilter("ispublish", "=", Boolean.TRUE);
    }

    /** Enabled. */
    public static QFilter enable() {
        return new QFilter("enable", "=", "1");
    }
}
