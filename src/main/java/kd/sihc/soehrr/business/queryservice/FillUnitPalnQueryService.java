/*
 * Reads filling-unit plans from soehrr_fillunitplan and turns them into lookups used when fill
 * tasks are handed out or their notifiers are resolved. Most queries share the same base filter
 * (enable "1", scene "A", and usually status "C") and differ only in how disunit and report
 * classify are matched. The map-building methods then flatten each plan's entryentity rows and key
 * them by executing unit. getMsgNotifiersByPlan turns an entry's notify role into employee records
 * through an external role lookup, and getPermRoleF7 builds the dialog in which such roles are
 * picked.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.external.DisUnitPlanExternalService;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;

/**
 * @description 填报单位方案基础资料查询
 */
public class FillUnitPalnQueryService {

	/**
	 * Shared helper for the plan entity; every plan query in this class runs through it and it
	 * holds no per-call state.
	 */
	private static final HRBaseServiceHelper FILLUNITPLAN_HELPER = new HRBaseServiceHelper(
			"soehrr_fillunitplan");

	/**
	 * Used only to load full employee records for the ids returned by the role lookup.
	 */
	private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

	/**
	 * 通过分类获取填报单位方案配置
	 *
	 * @param rptClsId 分类id
	 * @return 填报单位方案
	 */
	public DynamicObject[] queryFillUnitPlanByRptClsId(Long rptClsId) {
		// A plan matches when its report classify reference equals rptClsId, and only enabled
		// plans with status "C" and scene "A" are returned; no match gives an empty array.
		return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
				new QFilter("reportclassify.fbasedataid_id", QCP.equals, rptClsId)
						 .and("enable", QCP.equals, "1")
						 .and("status", QCP.equals, "C")
						 .and("scene",QCP.equals,"A")
						.toArray()
		);
	}

    /**
     * 查询当前组织类型下所有填报单位方案
     * @param disunitId 组织类型id
     * @return 填报单位方案
     */
    public DynamicObject[] queryFillUnitPlan(Long disunitId) {
        // Unlike the classify-based queries, this one has no status filter, so plans in any status
        // are returned as long as they are enabled and in scene "A".
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", QCP.equals, disunitId)
                        .and("enable", QCP.equals, "1")
                        .and("scene",QCP.equals,"A")
                        .toArray()
        );
    }

	/**
	 * 查询当前组织类型下所有填报单位方案
	 * @param disunitIds 组织类型id
	 * @return 填报单位方案
	 */
	public DynamicObject[] queryFillUnitPlan(List<Long> disunitIds) {
		// List form of the previous query with the same filters; each plan whose disunit is any id
		// in disunitIds is returned once.
		return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
				new QFilter("disunit", QCP.in, disunitIds)
						.and("enable", QCP.equals, "1")
						.and("scene",QCP.equals,"A")
						.toArray()
		);
	}

	/**
	 * 查询指定的下级填报单位方案
	 * @param disunitId 组织类型id
	 * @param rptclsId 分类id
	 * @return 填报单位方案
	 */
    public DynamicObject[] queryFillUnitPlanByRptcls(Long disunitId,Long rptclsId) {
        // Narrows the plans to one disunit and one classify; getConfigMsgNotifier(DynamicObject)
        // relies on this to find the entries for a single collect task.
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", QCP.equals, disunitId)
                        .and("reportclassify.fbasedataid_id",QCP.equals,rptclsId)
                        .and("enable", QCP.equals, "1")
                        .and("status", QCP.equals, "C")
                        .and("scene",QCP.equals,"A")
                        .toArray()
        );
    }

    /**
     * 指定组织类型查询改组织类型分类下所有的实际填报单位
     * @param disunitId 填报组织类型id
     * @param rptclsId 填报的分类id
     * @param exeunitIds 执行单位id
     * @return 实际填报单位方案
     */
	public Map<Long, DynamicObject> queryInsteadunits(Long disunitId, Long rptclsId, List<Long> exeunitIds) {
		// The entryentity.exeunit condition selects whole plans that contain at least one wanted
		// unit, so their other entry rows come back too and must be filtered below.
		DynamicObject[] dynamicObjects = FILLUNITPLAN_HELPER.loadDynamicObjectArray(
				new QFilter("disunit", QCP.equals, disunitId)
						.and("entryentity.exeunit", QCP.in, exeunitIds)
						.and("reportclassify.fbasedataid_id",QCP.equals,rptclsId)
						.and("enable", QCP.equals, "1")
						.and("status", QCP.equals, "C")
						.and("scene",QCP.equals,"A")
						.toArray()
		);
        // Flattens the entry rows and drops those whose exeunit is not in exeunitIds; for example,
        // exeunitIds [1,2] against a plan with entries for units 1, 2 and 3 gives keys 1 and 2. If
        // two kept rows share a unit, the first one is kept.
        return Arrays.stream(dynamicObjects).flatMap(
          dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream()
        ).filter(
          dynamicObject -> exeunitIds.contains(dynamicObject.getLong("exeunit.id"))
        ).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("exeunit.id"), dynamicObject -> dynamicObject, (k1, k2) -> k1));
	}

    /**
	 * 获取填报角色F7
	 *
	 * @param plugin IFormPlugin
	 * @return ListShowParameter
	 */
	public  ListShowParameter getPermRoleF7(IFormPlugin plugin) {
		// Builds the role picker dialog; the caller shows the returned parameter.
		ListShowParameter showListForm = ShowFormHelper.createShowListForm("perm_role", false);
		showListForm.setShowApproved(false);
		showListForm.setShowUsed(true);
		showListForm.getListFilterParameter().setOrderBy("number asc");
		// Limits the picker to enabled roles, listed in the number order set just above.
		showListForm.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
		// Closing the dialog calls back into the given plugin with the action id
		// "setmsgnotifyroles", which is how the picked role gets back to the form.
		showListForm.setCloseCallBack(new CloseCallBack(plugin, "setmsgnotifyroles"));
		return showListForm;
	}

	/**
	 * 根据主键加载填报单位方案
	 *
	 * @param pk 主键
	 * @return 填报单位方案
	 */
	public DynamicObject queryOne(Object pk) {
		return FILLUNITPLAN_HELPER.queryOne(pk);
	}

	/**
	 * 根据执行单位获取通知人
	 *
	 * @param fillUnitPlanEntry 填报单位方案
	 */
	public List<DynamicObject> getMsgNotifiersByPlan(DynamicObject fillUnitPlanEntry) {
		// exeunit can arrive either as a bare id or as a loaded object, so both forms are handled;
		// any other value, including null, gives an empty list.
		Object exeUnit = fillUnitPlanEntry.get("exeunit");
		Long fillTaskUnitId = null;
		if (exeUnit instanceof Long) {
			fillTaskUnitId = (Long) exeUnit;
		} else if (exeUnit instanceof DynamicObject) {
			fillTaskUnitId = ((DynamicObject) exeUnit).getLong("id");
		}
		if (fillTaskUnitId == null) {
			return Collections.emptyList();
		}
		// An entry with no notify role has nobody to notify, so an empty list is returned without
		// querying.
		DynamicObject msgNotifyRole = fillUnitPlanEntry.getDynamicObject("msgnotifyrole");
		if(null!=msgNotifyRole){
			String roleNumber = msgNotifyRole.getString("number");
			// Employee ids are found from the role number, scoped to the executing unit under
			// soehrr_filltask, and are then loaded in full from hrpi_employee.
			List<Long> employeeByRoles = DisUnitPlanExternalService.getInstance().getEmployeeByRoles("soehrr_filltask", roleNumber, fillTaskUnitId);
			DynamicObject[] qEmps = EMPLOYEE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", employeeByRoles)});
			return Arrays.asList(qEmps);
		}
		return Collections.emptyList();
	}

	/**
	 * Maps executing unit id to plan entry for one collect task's disunit and classify. The merge
	 * function keeps the first entry when several plans have a row for the same unit, so later
	 * duplicates are dropped instead of throwing.
	 */
	@ExcludeGeneratedReport
	public Map<Long, DynamicObject> getConfigMsgNotifier(DynamicObject collectTask) {
		// 执行单位id ： 方案分录
		DynamicObject reportclassify = collectTask.getDynamicObject("reportclassify");
		// Both disunit and reportclassify must be set on the task, because their ids are read
		// directly to select the plans.
		DynamicObject disunit = collectTask.getDynamicObject("disunit");
		DynamicObject[] fillUnitPlans = queryFillUnitPlanByRptcls(disunit.getLong("id"), reportclassify.getLong("id"));
		return Arrays.stream(fillUnitPlans).flatMap(plan ->
				plan.getDynamicObjectCollection("entryentity").stream()
		).collect(Collectors.toMap(confEntry -> confEntry.getDynamicObject("exeunit").getLong("id"), confEntry -> confEntry, (k1, k2) -> k1));
	}

	/**
	 * Each condition uses IN on its own, so a plan matches any pairing of a listed disunit with a
	 * listed classify, not only the pairs that occur together on one task.
	 */
	public DynamicObject[] queryFillUnitPlanByRptcls(List<Long> disunitIds, List<Long> rptclsIds) {
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(
                new QFilter("disunit", QCP.in, disunitIds)
                        .and("reportclassify.fbasedataid_id", QCP.in, rptclsIds)
                        .and("enable", QCP.equals, "1")
                        .and("status", QCP.equals, "C")
                        .and("scene",QCP.equals,"A")
                        .toArray()
        );
    }

	/**
	 * Batch form: it collects every task's disunit and classify ids and runs one query instead of
	 * one query per task.
	 */
	@ExcludeGeneratedReport
	public Map<String, DynamicObject> getConfigMsgNotifier(DynamicObject[] collectTasks) {
		// These id lists repeat values when tasks share a disunit or classify, which the IN filter
		// allows.
		List<Long> disUnitIds = Arrays.stream(collectTasks).map(
				collectTask -> collectTask.getDynamicObject("disunit").getLong("id")
		).collect(Collectors.toList());
		List<Long> reportClassifyIds = Arrays.stream(collectTasks).map(
				collectTask -> collectTask.getDynamicObject("reportclassify").getLong("id")
		).collect(Collectors.toList());

		DynamicObject[] fillUnitPlans = queryFillUnitPlanByRptcls(disUnitIds, reportClassifyIds);
		// The IN filters also match a disunit of one task with the classify of another; only plans
		// that carry a task's own disunit and classify pair are kept.
		Set<String> taskPairs = new HashSet<>();
		for (int i = 0; i < collectTasks.length; i++) {
			taskPairs.add(disUnitIds.get(i) + "_" + reportClassifyIds.get(i));
		}

        // 组织类型id_执行单位id ： 方案分录
        Map<String,DynamicObject> map = new HashMap<>();
        for (DynamicObject plan : fillUnitPlans) {
            if (plan.getDynamicObjectCollection("reportclassify").stream().noneMatch(
                    cls -> taskPairs.contains(plan.getDynamicObject("disunit").getLong("id") + "_" + cls.getLong("fbasedataid_id")))) {
                continue;
            }
            for (DynamicObject confEntry :  plan.getDynamicObjectCollection("entryentity")) {
                // The key joins the plan's disunit id and the entry's exeunit id, so disunit 10
                // and unit 7 give "10_7". When two kept plans carry the same pair, the later put
                // replaces the earlier entry.
                map.put(plan.getDynamicObject("disunit").getLong("id") + "_" + confEntry.getDynamicObject("exeunit").getLong("id"),
                        confEntry);
            }
        }

        return map;
	}

}
