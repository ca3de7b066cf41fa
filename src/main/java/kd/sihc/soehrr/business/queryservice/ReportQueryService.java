/*
 * Queries fill reports in soehrr_report by fill task or by arbitrary filters, always through one
 * fixed field list, and derives lookups from them: template number to report, distinct templates,
 * a tab's fill area, and extension plugin paths. The plugin path lookup chains three entities. The
 * reports' tab entry ids lead to soehrr_rpttplarea rows, their areatype values of 9 or more are
 * used as ids into soehrr_rptareaconf, and the action plugin paths found there are returned. Every
 * report query runs through the shared static helper.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 填报单查询服务类
 */
public class ReportQueryService {

	private static final Log LOGGER = LogFactory.getLog(ReportQueryService.class);
	private static final HRBaseServiceHelper reportHelper = new HRBaseServiceHelper("soehrr_report");
	/**
	 * Every full report query in this class selects exactly these fields, so adding a field here
	 * widens all of them at once.
	 */
	private static final String REPORTFIELDS = "id,name,number,rpttpl,reportclassify,exeunit,filltask,year,periodtype,belongperiod,datastarttime,dataendtime,json,json_tag,hisversion,fillarea,repentryid,disunit";

	/**
	 * 通过填报任务获取填报单
	 *
	 * @param fillTaskId 填报任务id
	 * @return 填报单集合
	 */
	public DynamicObject[] queryReportByFillTask(long fillTaskId) {
		return reportHelper.query(REPORTFIELDS,
		                          new QFilter[]{new QFilter("filltask", QCP.equals, fillTaskId)}
		                          );
	}

	/**
	 * 通过填报任务获取模板填报单映射关系
	 *
	 * @param fillTaskId 填报任务id
	 * @return <模板编码，填报单> map
	 */
	public Map<String, DynamicObject> getRptTplNumberMapRep(long fillTaskId) {
		DynamicObject[] reports = queryReportByFillTask(fillTaskId);
		// Keys the reports by template number, so a task may have at most one report per template;
		// Collectors.toMap throws IllegalStateException on a duplicate key.
		return Arrays.stream(reports).collect(Collectors.toMap(rp -> rp.getString("rpttpl.number"), rp -> rp));
	}

	/**
	 * 根据填报任务查询填报单
	 *
	 * @param fillTaskIds 填报任务id
	 * @return 填报单动态对象
	 */
	public DynamicObject[] queryReportByFillTasks(List<Long> fillTaskIds) {
		return reportHelper.query(REPORTFIELDS,
		                          new QFilter[]{new QFilter("filltask", QCP.in, fillTaskIds)}
		                          );
	}

	/**
	 * 根据填报任务查询填报单模板（去重）
	 *
	 * @param fillTaskIds 填报任务id
	 * @return 填报单模板动态对象（已去重）
	 */
	public List<DynamicObject> queryReportTempsByFillTasks(List<Long> fillTaskIds) {
		DynamicObject[] dynamicObjects = reportHelper.query(REPORTFIELDS,
		                                                    new QFilter[]{new QFilter("filltask", QCP.in, fillTaskIds)}
		                                                    );
		// Maps each report to its template, drops duplicates by equals and sorts by template
		// number ascending, so tasks that share templates yield each template once.
		return Arrays.stream(dynamicObjects)
		             .map(dynamicObject -> dynamicObject.getDynamicObject("rpttpl"))
		             .distinct()
		             .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("number")))
		             .collect(Collectors.toList());
	}

	/**
	 * 根据过滤条件查询填报单
	 *
	 * @param filters 过滤条件
	 * @return 填报单集合
	 */
	public DynamicObject[] query(QFilter[] filters) {
		return reportHelper.query(REPORTFIELDS,
		                          filters
		                          );
	}

	/**
	 * 通过填报任务id与页签分录id获取填报区域
	 *
	 * @param fillTaskId 填报任务id
	 * @param repentryid 页签分录id
	 * @return 填报区域配置
	 */
	public String queryReportFillAreaByFillTask(long fillTaskId, Long repentryid) {
		// Takes a report matching both the task and the tab entry; the result is read directly, so
		// such a report must exist.
		DynamicObject dynamicObject = reportHelper.queryOne(
		                                                    "fillarea",
		                                                    new QFilter("filltask", QCP.equals, fillTaskId)
		                                                                .and("repentryid", QCP.equals, repentryid)
		                                                    );
		return dynamicObject.getString("fillarea");
	}

    /**
     * 通过填报任务id获取区域配置的扩展插件路径
     *
     * @param fillTaskIds 填报任务id
     * @return 扩展插件路径（已去重）
     */
    public List<String> getRptTplNumberAndExtPlugin(List<Long> fillTaskIds) {
        // Each empty result along this chain returns an empty list early, so a task with no
        // reports, no area rows or no qualifying area types gives [].
        DynamicObject[] reports = reportHelper.query("rpttpl,repentryid", new QFilter("filltask", QCP.in, fillTaskIds).toArray());
        if (HRArrayUtils.isEmpty(reports)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // 通过填报单的页签id，获取页签配置id
        List<Long> repEntryIds = Arrays.stream(reports).map(report -> report.getLong("repentryid")).collect(Collectors.toList());
        // Tab entry ids link each report to its area configuration rows; ids repeat when reports
        // share a tab, which the IN filter allows.
        DynamicObject[] rptTplAreas = new HRBaseServiceHelper("soehrr_rpttplarea").query("reportconfid.number,repentryid,areatype", new QFilter("repentryid", QCP.in, repEntryIds).toArray());
        if (HRArrayUtils.isEmpty(rptTplAreas)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // 判断区域配置模式
        List<Integer> areatypeIds = Arrays.stream(rptTplAreas).filter(rptTplArea -> Integer.parseInt(rptTplArea.getString("areatype")) >= 9).map(rptTplArea -> Integer.parseInt(rptTplArea.getString("areatype"))).collect(Collectors.toList());
        if (areatypeIds.isEmpty()) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Loads the area configurations for those ids together with their action plugin details.
        DynamicObject[] rptAreaConfs = new HRBaseServiceHelper("soehrr_rptareaconf").query("actionplugin.name,actionplugin.number,actionplugin.extsrvpath", new QFilter("id", QCP.in, areatypeIds).toArray());
        if (HRObjectUtils.isEmpty(rptAreaConfs)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        // Returns only non-empty extension paths, without duplicates; no template numbers are
        // included in the result.
        return Arrays.stream(rptAreaConfs)
                .filter(rpt -> HRStringUtils.isNotEmpty(rpt.getString("actionplugin.extsrvpath")))
                .map(rpt -> rpt.getString("actionplugin.extsrvpath")).distinct().collect(Collectors.toList());
    }
}
