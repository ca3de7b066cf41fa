package kd.sihc.soehrr.business.domain.rpttpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Report templates (soehrr_rpttpl) and their version entries (entryentity, the one being edited flagged isnowedit).
 */
public class RptTplService {
    private static final RptTplService INSTANCE = new RptTplService();
    private static final HRBaseServiceHelper RPT_TPL = new HRBaseServiceHelper("soehrr_rpttpl");

    public static RptTplService getInstance() {
        return INSTANCE;
    }

    /**
     * The template with its current version entry, as one row: id, reportclassify.id, rpttype, collecttype and
     * entryentity.id; null when the template has no current entry.
     *
     * @param filter a further condition on the template, or null
     */
    public DynamicObject queryNowEntryEntity(QFilter filter, Long rptTplId) {
        QFilter byId = new QFilter("id", "=", rptTplId);
        for (DynamicObject row : RPT_TPL.queryOriginalCollection("id,reportclassify.id,rpttype,collecttype,entryentity.id,entryentity.isnowedit",
                new QFilter[]{byId, filter})) {
            if (row.getBoolean("entryentity.isnowedit")) {
                return row;
            }
        }
        return null;
    }

    public Long getCurrentEntryId(DynamicObject nowEntry) {
        return nowEntry.getLong("entryentity.id");
    }
}
