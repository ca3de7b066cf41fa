/*
 * Builds and looks up quick-fill filter-condition records of the "soehrr_reportfilter" entity,
 * keyed by the pair of fill task id and data strategy id. generateOne loads the record that
 * matches both ids, or creates a new one with a fresh id, and then overwrites its task,
 * common-filter, query-filter and strategy fields. It returns the object without saving it, so the
 * caller must persist it. queryByFillTaskId reads with the same pair of conditions, and
 * convertCommonFilter2QFilter turns a stored filter string back into a QFilter.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.util.SihcFilterGridUtils;

/**
 * @Description：快速填报-基本信息模型-筛选条件的业务逻辑处理类
 */
public class MtDetailReportFilterService extends HRBaseServiceHelper {
    public MtDetailReportFilterService() {
        // Binds every inherited load and create call in this class to the "soehrr_reportfilter"
        // entity.
        super("soehrr_reportfilter");
    }

    /**
     * 生成快速填报-人员基本信息（含历史）筛选条件数据
     *
     * @param fillTaskId        任务id
     * @param commonFilterStr   基本过滤条件
     * @param queryFilterStr    查询设置过滤条件
     * @param resignFilterStr   离职（异动）过滤条件
     * @param includeResign     是否含离职（异动）
     * @param dataStrategyId    数据策略id
     * @return
     */
    public DynamicObject generateOne(Long fillTaskId, String commonFilterStr, String queryFilterStr, String resignFilterStr, boolean includeResign, Long dataStrategyId) {
        DynamicObject mtFilterHisItemDo = loadDynamicObject(new QFilter("filltaskid", "=", fillTaskId)
                // 数据策略
                .and(new QFilter("datastrategyid", "=", dataStrategyId)));

        // A null result means no record exists yet for this task and strategy pair. The
        // include-resign flag and the resign filter are written only on this branch, so an
        // existing record keeps its stored values even when different arguments are passed.
        if (null == mtFilterHisItemDo) {
            mtFilterHisItemDo = generateEmptyDynamicObject();
            // The primary key is assigned before the first save, so a caller can use the new
            // object's id right away.
            mtFilterHisItemDo.set("id", ORM.create().genLongId(getEntityName()));
            // 包含离职（异动）
            mtFilterHisItemDo.set("includeresign", includeResign);
            // 离职（异动）筛选
            mtFilterHisItemDo.set("resignfilter_tag", resignFilterStr);
        }

        // update 任务
        mtFilterHisItemDo.set("filltaskid", fillTaskId);
        // update 基本信息过滤条件
        mtFilterHisItemDo.set("commonfilter_tag", commonFilterStr);
        // update 查询设置过滤条件
        mtFilterHisItemDo.set("queryfilter_tag", queryFilterStr);
        // update 数据策略
        mtFilterHisItemDo.set("datastrategyid", dataStrategyId);
        return mtFilterHisItemDo;
    }

    /**
     * 转换快速填报-人员基本信息（含历史）筛选条件至QFilter
     * @param filterEntityName  过滤实体名称
     * @param commonFilterStr   过滤条件
     * @return
     */
    public QFilter convertCommonFilter2QFilter(String filterEntityName, String commonFilterStr) {
        return SihcFilterGridUtils.convertStrToQFilter(filterEntityName, commonFilterStr);
    }

    /**
     * 根据“快速填报任务”Id, 获取“快速填报”筛选条件
     */
    public DynamicObject queryByFillTaskId(Long fillTaskId, Long dataStrategyId) {
        // Uses the same two conditions as generateOne, so both methods agree on which record
        // belongs to a task and strategy. It returns null when nothing matches.
        return loadDynamicObject(new QFilter("filltaskid", "=", fillTaskId)
                .and(new QFilter("datastrategyid", "=", dataStrategyId)));
    }
}
