// Stand-in for the host platform: logs the time spent since the start or since the last mark.
package kd.hr.hbp.common.util.time;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CostTimeHelper {
    private final Log log;
    private long mark = System.currentTimeMillis();

    private CostTimeHelper(Class<?> owner) {
        log = LogFactory.getLog(owner);
    }

    public static CostTimeHelper create(Class<?> owner) {
        return new CostTimeHelper(owner);
    }

    /** Starts timing; the flag (whether nested timings print) is not used here. */
    public void nestedStart(boolean printNested) {
        mark = System.currentTimeMillis();
    }

    /** Logs the time since the last mark; restart moves the mark to now. */
    public void logCost(String key, boolean restart, String message) {
        long now = System.currentTimeMillis();
        log.info("{} {} cost {} ms", key, message, now - mark);
        if (restart) {
            mark = now;
        }
    }

    public void logCost(String key, String message) {
        logCost(key, false, message);
    }
}
