/*
 * Looks up data-strategy records, either directly by id or by following fill tasks to their report
 * rows, then to rapid-access rows through repentryid, then to the strategy records those rows
 * point at. The service is a lazily created singleton tied to the soehrr_datastrategy entity, so
 * its inherited query calls read that entity. Three static repositories serve the cross-entity
 * lookups. queryDataStrategy runs its three bulk reads first and then matches the results in
 * memory for each task, so the number of database calls does not grow with the number of tasks.
 */
package kd.sihc.soehrr.business.domain.sysstrategy;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

/**
 * @description: 数据策略服务类
 */
public class DataStrategyService extends HRBaseServiceHelper {

    /**
     * Private, so the only instance is the one reached through ins(); the super call binds every
     * inherited query to soehrr_datastrategy.
     */
    private DataStrategyService() {
        super("soehrr_datastrategy");
    }

    private static final HRBaseServiceHelper RAPIDACESS_REPOSITORY = HRBaseServiceHelper.create("soehrr_rapidaccess");
    private static final HRBaseServiceHelper REPORT_REPOSITORY = HRBaseServiceHelper.create("soehrr_report");
    /**
     * Targets the same entity as the singleton itself; queryDataStrategy uses it for
     * loadDynamicObjectArray, while getDataStrategyByIds uses the inherited query.
     */
    private static final HRBaseServiceHelper DATASTRATEGY_REPOSITORY = HRBaseServiceHelper.create("soehrr_datastrategy");

    /**
     * 私有静态内部类
     */
    private static class Instance {
        /**
         * Holder idiom: the JVM initialises this nested class, and so builds the instance, only
         * once, on the first call to ins().
         */
        private static final DataStrategyService INSTANCE = new DataStrategyService();
    }

    public static DataStrategyService ins() {
        return Instance.INSTANCE;
    }


    /**
     * 根据Id集合查询数据策略
     *
     * @param dataStrategyIds 数据策略id集合
     * @param fields 查询字段
     * @return 数据策略
     */
    public DynamicObject[] getDataStrategyByIds(List<Long> dataStrategyIds, String... fields) {
        QFilter idFilter = new QFilter("id", "in", dataStrategyIds);
        // With fields given, they are joined into one select list, e.g. {"id","name"} becomes
        // "id,name"; with none, the base query is called without a field list.
        if (HRArrayUtils.isNotEmpty(fields)) {
            return super.query(String.join(",", fields), idFilter.toArray());
        } else {
            return super.query(idFilter.toArray());
        }
    }

    /**
     * 根据任务单列表查询对应数据策略
     *
     * @param fillTaskDOArr 填报任务单列表
     * @return filltaskId <-> List dataStrategyDO
     */
    public Map<Long, List<DynamicObject>> queryDataStrategy(DynamicObject[] fillTaskDOArr) {
        // 1. 声明结果集合
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(fillTaskDOArr.length);

        // 2. 根据填报任务单查询报表单据数据 -> 获取repentryid
        DynamicObject[] reportDOArr = REPORT_REPOSITORY.query("repentryid,filltask", new QFilter[]{new QFilter("filltask", "in", Arrays.stream(fillTaskDOArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList()))});
        // One id per report row, duplicates kept; when no report matches any task, the map is
        // returned with no entries at all, not even empty lists.
        List<Long> repentryIdList = Arrays.stream(reportDOArr).map(report -> report.getLong("repentryid")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(repentryIdList)) {
            return result;
        }

        // 3. 根据repentryId 获取数据策略并查询
        // 3.1 查询快捷取数
        DynamicObject[] rapidAccessDOArr = RAPIDACESS_REPOSITORY.query("datastrategy,repentryid", new QFilter[]{new QFilter("repentryid", "in", repentryIdList)});
        // 3.2 查询数据策略单据
        DynamicObject[] dataStrategyDOArr = DATASTRATEGY_REPOSITORY.loadDynamicObjectArray(Arrays.stream(rapidAccessDOArr).map(dy -> dy.getLong("datastrategy.id")).toArray());

        // 4. 对于每一个填报任务单将其对应的数据策略插入
        for (DynamicObject fillTaskDO : fillTaskDOArr) {
            // 存储当前填报任务单的数据策略信息
            List<DynamicObject> dataStrategyDOList = new ArrayList<>(10);
            // The list is put in the map before it is filled, so once the loop runs every task has
            // an entry, empty when nothing matches; a repeated task id replaces the earlier entry.
            // Each task keeps only its own reports' repentryids, then the strategy ids of
            // rapid-access rows sharing them, then the loaded strategies with those ids, with
            // distinct() dropping repeats.
            result.put(fillTaskDO.getLong("id"), dataStrategyDOList);
            // 获取当前填报任务单对应的repentryid
            List<Long> currRepentryIdList = Arrays.stream(reportDOArr).filter(report -> Objects.equals(report.getLong("filltask"), fillTaskDO.getLong("id"))).map(report -> report.getLong("repentryid")).collect(Collectors.toList());
            // 获取当前填报任务单repentryid对应的数据策略
            List<Long> currDataStrategyIdList = Arrays.stream(rapidAccessDOArr).filter(rapidAccessDO -> currRepentryIdList.contains(rapidAccessDO.getLong("repentryid"))).map(rapidAccessDO -> rapidAccessDO.getLong("datastrategy.id")).collect(Collectors.toList());
            // 获取当前填报任务单的数据策略DO，并进行去重插入
            dataStrategyDOList.addAll(Arrays.stream(dataStrategyDOArr).filter(dataStrategyDO -> currDataStrategyIdList.contains(dataStrategyDO.getLong("id"))).distinct().collect(Collectors.toList()));
        }
        // Keyed by fill task id; a task's list holds only strategies reached through its own
        // reports.
        return result;
    }

}
