// Stand-in for the sibling module: the template variables (soebs_tempvariable) of a use scene.
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TempManageQueryService {
    public DynamicObject[] getTempVariables(Long useSceneId) {
        return HRBaseServiceHelper.create("soebs_tempvariable").query("fieldname,name",
                new QFilter("usescene.id", "=", useSceneId).toArray());
    }
}
