/*
 * Wraps the grid's call-back parameters in an insertion-ordered map, so they keep the order in
 * which they were put. The getter hands back that same map, not a copy.
 */
package kd.sihc.soehrr.common.spread;

import java.util.LinkedHashMap;

/**
 * The parameters the grid sends with a call-back.
 */
public class SpreadCBackParam {
    private final LinkedHashMap<String, Object> invokeParams;

    public SpreadCBackParam(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }
}
