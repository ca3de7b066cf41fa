package kd.sihc.soehrr.business.domain.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The report sheets of fill tasks (soehrr_report).
 */
public class ReportService extends HRBaseServiceHelper {
    private static final ReportService INSTANCE = new ReportService();

    public ReportService() {
        super("soehrr_report");
    }

    public static ReportService ins() {
        return INSTANCE;
    }

    /** Stores the fill area ("row:col:rowCount:colCount") of the task's report of the template. */
    public void updateFillAreaWhenFillTask(String areaPoint, long fillTaskId, String rptTplNumber) {
        DynamicObject[] reports = loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId)
                .and("rpttpl.number", "=", rptTplNumber).toArray());
        for (DynamicObject report : reports) {
            report.set("fillarea", areaPoint);
        }
        update(reports);
    }
}
