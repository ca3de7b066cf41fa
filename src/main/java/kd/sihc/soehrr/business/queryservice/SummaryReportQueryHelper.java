/*
 * Reads summary report records from soehrr_sumreports through one shared static helper, either by
 * collect task or by id. The by-id methods differ only in what they load: a field list the caller
 * chooses, the whole object, the two tag fields, or the file and task entry rows.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @desc 查询汇总任务queryservice
 */
public class SummaryReportQueryHelper {

    /**
     * 业务数据服务类工具
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 按采集任务查询汇总表单
     *
     * @param collectTaskId 采集任务id
     * @return 汇总表单
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId) {
        // Returns only id, importreportdata and sumstatus for every summary record of the task.
        return hrBaseServiceHelper.query(
            "id,importreportdata,sumstatus",
            new QFilter("collecttask", QCP.equals, collectTaskId).toArray());

    }

    public DynamicObject querySumReportsById(Long id, String prop) {
        // prop is passed unchanged as the select list, so it must be a comma-separated field list
        // valid for soehrr_sumreports.
        return hrBaseServiceHelper.queryOne(prop, id);
    }

    public DynamicObject loadSumReportsById(Long id) {
        // Loads the whole record rather than a chosen field list, for callers that need every
        // field.
        return hrBaseServiceHelper.loadSingle(id);
    }

    public DynamicObject querySumReportsBillStatusById(Long id) {
        return hrBaseServiceHelper.queryOne("id,recordjson_tag,trepcontent_tag", id);
    }

    public DynamicObject querySumLargeDetailById(Long id) {
        // Pulls the file entry rows (start, end, total, url, template number) and the task entry
        // rows in one read.
        return hrBaseServiceHelper.queryOne("id,fileentryentity.startnum,fileentryentity.endnum,"
                + "fileentryentity.totalnum,fileentryentity.url,fileentryentity.rpttplnum,entryentity,entryentity.filltask", id);
    }

}
