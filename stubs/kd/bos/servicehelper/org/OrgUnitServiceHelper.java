// Stand-in for the host platform: the root organization, from the setting org.root.id of host.properties.
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return Long.parseLong(RequestContext.get().getSetting("org.root.id", "0"));
    }
}
