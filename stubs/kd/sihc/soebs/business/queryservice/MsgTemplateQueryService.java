// Stand-in for the sibling module: an enabled message template, shared (no disunit) or of the given disunit.
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgTemplateQueryService {
    public static DynamicObject selectMsgTemplate(Long msgTemplateId, long disunitId) {
        DynamicObject template = HRBaseServiceHelper.create("soebs_msgtemplate")
                .loadDynamicObject(new QFilter("id", "=", msgTemplateId).and("enable", "=", "1"));
        long owner = template == null ? 0L : template.getLong("disunit_id");
        return owner == 0L || owner == disunitId ? template : null;
    }
}
