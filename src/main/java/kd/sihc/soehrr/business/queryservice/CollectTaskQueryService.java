/*
 * Reads records of the soehrr_collecttask entity through one static HRBaseServiceHelper, by single
 * id, by id list, or status alone, and answers two existence questions. Both existence checks
 * return false for a null or zero id without querying, and they only consider tasks with fast auto
 * fill enabled. The data-strategy check runs in two steps: it first gathers the logical tables
 * (repentryid) of those tasks, then asks RapidAccessService whether any of them uses the strategy.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;

public class CollectTaskQueryService {
    /**
     * Shared by the instance and the static methods; every query goes through this one helper.
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper
            = new HRBaseServiceHelper("soehrr_collecttask");

    public DynamicObject getCollectTask(Long id) {
        // Only id, name and reportclassify are selected, so other fields are not present on the
        // result.
        return hrBaseServiceHelper.queryOne("id,name,reportclassify", id);
    }

    public DynamicObject getCollectAllPropertyTaskById(Long id) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        return hrBaseServiceHelper.loadDynamicObject(qFilter);
    }

    public DynamicObject[] getCollectAllPropertyTaskByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * This overload takes a list and returns an array; the Long overload below returns a single
     * object.
     */
    public static DynamicObject[] getByTaskId(List<Object> taskIdList) {
        QFilter qFilter = new QFilter("id", QCP.in, taskIdList);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    public String getCollectTaskStatus(Long id) {
        DynamicObject one = hrBaseServiceHelper.queryOne("status", id);
        // When the task does not exist, null is returned instead of a status.
        if (HRObjectUtils.isEmpty(one)) {
            return null;
        }
        return one.getString("status");
    }

    public static DynamicObject getByTaskId(Long taskId) {
        QFilter qFilter = new QFilter("id", QCP.equals, taskId);
        return hrBaseServiceHelper.loadDynamicObject(qFilter.toArray());
    }

    public static boolean isCollectTaskExistsByReportClassify(Long reportClassifyId) {
        // A zero id is treated like null and answered without touching the database.
        if (Objects.isNull(reportClassifyId) || 0L == reportClassifyId) {
            return false;
        }
        QFilter qFilter = new QFilter("reportclassify.id", QCP.equals, reportClassifyId)
                .and("isfastautofill", "=", Boolean.TRUE);
        return hrBaseServiceHelper.isExists(qFilter);
    }

    public static boolean isCollectTaskExistsByDataStrategy(Long dataStrategyId) {
        if (Objects.isNull(dataStrategyId) || 0L == dataStrategyId) {
            return false;
        }
        // 1.查询开启快速填充的采集任务所含的逻辑表
        DynamicObject[] objects = hrBaseServiceHelper.query("taskfillobjs.repentryid",
                new QFilter("isfastautofill", "=", Boolean.TRUE).toArray());

        // Each task's taskfillobjs entries are flattened into one list and duplicates removed;
        // tasks with [1,2] and [2,3] give [1,2,3].
        List<Long> collect = Arrays.stream(objects).map(item -> {
            DynamicObjectCollection objectCollection = item.getDynamicObjectCollection("taskfillobjs");
            List<Long> repentryidList = new ArrayList<>(objectCollection.size());
            for (DynamicObject object : objectCollection) {
                repentryidList.add(object.getLong("repentryid"));
            }
            return repentryidList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        // 2.查询这些逻辑表是否使用了该数据策略
        return RapidAccessService.ins().isExists(new QFilter("repentryid", QCP.in, collect).and("datastrategy", "=", dataStrategyId));
    }
}
