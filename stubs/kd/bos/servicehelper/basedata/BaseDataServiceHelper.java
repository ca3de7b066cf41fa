// Stand-in for the host platform: base data an org may use are those created by the org itself or by the root org.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg.id", "in", Arrays.asList(orgId, OrgUnitServiceHelper.getRootOrgId()));
    }
}
