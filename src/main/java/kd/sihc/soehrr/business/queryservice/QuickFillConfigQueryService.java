/*
 * Looks up report classify records in soehrr_reportclassify to decide whether a classify takes its
 * fill data from the system, and reads the data strategies that map query fields to report fields.
 * The classify lookups differ in how strictly they filter: any status, status "C" only, or status
 * "C" and enabled. Some of them read through the business data cache instead of the helper. The
 * field-mapping methods load a soehrr_datastrategy record and flatten its fieldsmapping rows into
 * a map, and getDatavali exposes the boolean half of a system parameter.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 快速填报配置查询
 */
public class QuickFillConfigQueryService {

    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_reportclassify");

    /**
     * 根据分类id，加载数据
     *
     * @param id 分类id
     * @return 快速填报配置
     */
    public static DynamicObject getQuickFillConfigByReportClass(long id) {
        // Loads the record whatever its status, so unaudited or disabled classifies are returned
        // too.
        return hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id));
    }

    public static DynamicObject getQuickFillConfigByReportClassUseBusiness(long id) {
        // Reads through the business data cache rather than the HR helper used elsewhere in this
        // class.
        return BusinessDataServiceHelper.loadSingleFromCache(id,"soehrr_reportclassify");
    }

    /**
     * 根据分类id，加载已审核数据
     *
     * @param id 分类id
     * @return 快速填报配置
     */
    public static DynamicObject getAuditQuickFillConfigByReportClass(long id) {
        return hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id).and(new QFilter("status","=","C")));
    }

    public static List<Long> getAuditReportClassDataStrategys(Long id) {
        // Like getReportClassDataStrategys, an empty list when no audited classify has this id.
        DynamicObject auditQuickFillConfigByReportClass = QuickFillConfigQueryService.getAuditQuickFillConfigByReportClass(id);
        if (Objects.isNull(auditQuickFillConfigByReportClass)) {
            return Collections.emptyList();
        }
        // Collects the referenced strategy id of each datastrategys row, in row order.
        return auditQuickFillConfigByReportClass.getDynamicObjectCollection("datastrategys").stream()
                .map(item->item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    /**
     * 根据分类id，获取数据策略id，分类不存在时返回空集合
     *
     * @param id 分类id
     * @return 数据策略id
     */
    public static List<Long> getReportClassDataStrategys(Long id) {
        // Loads without a status filter, so the strategies of unaudited classifies are included.
        DynamicObject dynamicObject = hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id));
        if (Objects.isNull(dynamicObject)) {
            return Collections.emptyList();
        }
        return dynamicObject.getDynamicObjectCollection("datastrategys").stream()
                .map(item->item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    /**
     * 根据分类id，加载已审核且启用数据
     *
     * @param id 分类id
     * @return 快速填报配置
     */
    public static DynamicObject getAuditEnableQuickFillConfigByReportClass(long id) {
        return hrBaseServiceHelper.loadDynamicObject(new QFilter("id", "=", id)
                                                                     .and(new QFilter("status","=","C"))
                                                                     .and(HrrQfilterUtils.enable()));
    }

    /**
     * 根分类id，查询配置数据，判断是否快速填报数据源
     * @param rptTplClassifyId 分类id
     * @return 是否快速填报数据源
     */
    public static Boolean isQuickFillDataSource(long rptTplClassifyId) {
        // Three checks run in order: an audited classify must exist, its issysgetdata flag must be
        // on, and it must list at least one data strategy. Failing any of them returns false.
        DynamicObject fillConfig = getAuditQuickFillConfigByReportClass(rptTplClassifyId);
        if(HRObjectUtils.isEmpty(fillConfig)) {
            return false;
        }

        if (!fillConfig.getBoolean("issysgetdata")) {
            return false;
        }

        return CollectionUtils.isNotEmpty(fillConfig.getDynamicObjectCollection("datastrategys"));
    }

    /**
     * 根据数据策略id，获取查询字段与填报字段的映射
     *
     * @param dataStrategyId 数据策略id
     * @return <查询字段编码，填报字段编码> map
     */
    public static Map<String,String> getFieldsMapping(Long dataStrategyId) {
        // The strategy is read through the cache and then passed to the overload that takes an
        // object.
        return getFieldsMapping(BusinessDataServiceHelper.loadSingleFromCache(dataStrategyId, "soehrr_datastrategy"));
    }

    public static Map<String,String> getFieldsMapping(DynamicObject dataStrategyDO) {
        DynamicObjectCollection fieldsmapping = dataStrategyDO.getDynamicObjectCollection("fieldsmapping");
        Map<String,String> result = Maps.newHashMapWithExpectedSize(fieldsmapping.size());
        for (DynamicObject map : fieldsmapping) {
            // Maps queryfieldnumber to the linked report field's number; if two rows share a query
            // field number, the later row wins, so rows (age, a1) then (age, a2) give {age=a2}.
            result.put(map.getString("queryfieldnumber"), map.getString("reportfield.number"));
        }
        return result;
    }

    public static boolean getDatavali(){
        SystemParamExternalService systemParamExternalService = new SystemParamExternalService();
        // Only the boolean half of the parameter pair is returned; the string half is ignored.
        Pair<Boolean, String> datavaliParm = systemParamExternalService.getDatavaliParm();
        return datavaliParm.getLeft();
    }
}
