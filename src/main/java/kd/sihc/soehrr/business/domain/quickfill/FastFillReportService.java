package kd.sihc.soehrr.business.domain.quickfill;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The detail rows of fast fill in a list entity (a "gz list" such as soehrr_gzreport). */
public class FastFillReportService extends HRBaseServiceHelper {
    public FastFillReportService(String entityName) {
        super(entityName);
    }

    public void deleteByFillTaskId(Long fillTaskId) {
        deleteByFilter(new QFilter("filltask", "=", fillTaskId).toArray());
    }
}
