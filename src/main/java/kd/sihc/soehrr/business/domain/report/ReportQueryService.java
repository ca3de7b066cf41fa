package kd.sihc.soehrr.business.domain.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The report sheets of a fill task as the domain reads them; the queries are those of the query service.
 */
public class ReportQueryService extends kd.sihc.soehrr.business.queryservice.ReportQueryService {

    /** The task's reports, each with its template (rpttpl) and report classification. */
    public DynamicObject[] getRptTplByFillTasks(long fillTaskId) {
        return queryReportByFillTask(fillTaskId);
    }
}
