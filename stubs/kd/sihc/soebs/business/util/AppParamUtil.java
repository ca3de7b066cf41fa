// Stand-in for the sibling module: application parameters are the settings "appparam.<app>.<key>" of host.properties
// (a system property of the same name overrides); "true"/"false" come back as Boolean, other values as text.
package kd.sihc.soebs.business.util;

import kd.bos.context.RequestContext;

public class AppParamUtil {
    public static Object getAppParam(String app, Long orgId, String key) {
        String value = RequestContext.get().getSetting("appparam." + app + "." + key, null);
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? (Object) Boolean.valueOf(value) : value;
    }
}
