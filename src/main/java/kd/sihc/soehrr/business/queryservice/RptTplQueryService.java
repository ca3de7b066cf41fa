/*
 * Reads report template records from soehrr_rpttpl, plus their area rows and belonging periods. It
 * works through shared static HRBaseServiceHelper instances, so an instance of the class holds no
 * state of its own. Most methods build a QFilter from the caller's ids, numbers or class and
 * return the raw DynamicObject array. The name and type lookups fold their results into maps keyed
 * by template number. The class and period lookups narrow the results to published, enabled
 * templates that the given org can see through the base-data filter.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.constants.filltask.DataValiConstant;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;

/**
 * @desc 查询报表模版queryservice
 */
public class RptTplQueryService {

    private static final Log LOGGER = LogFactory.getLog(RptTplQueryService.class);

    /**
     * Area rows of templates; queryRptTplArea links them back to the given ids through repentryid.
     */
    private static final HRBaseServiceHelper rptArea = new HRBaseServiceHelper("soehrr_rpttplarea");
    private static final HRBaseServiceHelper soehrrRpttpl             = new HRBaseServiceHelper("soehrr_rpttpl");
    /**
     * Field list shared by getRptByNumbers and queryRptTplByClasses. The entryentity paths pull
     * each entry row's json tag, edit flag, version flag and audit time along with the header
     * fields.
     */
    private static final String              rptTplFields = "id,name,number,"
        + "reportclassify,periodtype,collecttype,"
        + "entryentity.json_tag,"
        + "entryentity.isnowedit,"
        + "entryentity.isnewversion,"
        + "entryentity.auditdatetime";

    private static final HRBaseServiceHelper soehrrBelongperiod = new HRBaseServiceHelper("soehrr_belongperiod");

    /**
     * @param numbers 模板编码
     * @return DynamicObject
     */
    public DynamicObject[] getRptByNumbers(List<String> numbers) {
        // Matches templates by number and returns a plain array, so a caller that needs a lookup
        // by number must index the result itself.
        return soehrrRpttpl.query(rptTplFields
            , new QFilter[] {new QFilter("number", QCP.in, numbers)});
    }

    /**
     * @param number rptno
     * @return boolean
     */
    public boolean isDetailRptByNumber(String number) {
        // True only when a template with this number also has rpttype "1". Only id is selected
        // because existence is all that is checked.
        QFilter[] qFilters = new QFilter("number", QCP.equals, number)
            .and("rpttype", QCP.equals, "1").toArray();
        return HRArrayUtils.isNotEmpty(soehrrRpttpl.query("id", qFilters));
    }

    public DynamicObject[] queryRptTpl(List<Long> rptIds) {
        // Selects the header flags (enable, status, isnewversion) together with the whole
        // entryentity, so callers can read entry rows without a second query.
        return soehrrRpttpl.query("id,periodtype,belongperiod,isnewversion,enable,status,json_tag,number,entryentity,reportclassify",
            new QFilter("id", QCP.in, rptIds).toArray());
    }

    public DynamicObject[] queryRptTplByClass(Long classId, Long orgId) {
        // The org base-data filter limits the result to templates this org may use. Combined with
        // the publish and enable conditions below, only live templates of the class are returned.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", orgId);
        return soehrrRpttpl.query("id,periodtype,modifytime,isnewversion,rpttype",
            new QFilter("reportclassify", QCP.equals, classId)
                // 已发布
                .and(HrrQfilterUtils.isPublish())
                // 已启用
                .and("enable", QCP.equals, "1")
                // orgFilter
                .and(baseDataFilter)
                .toArray());
    }

    public DynamicObject[] queryRptTplByClassPeriod(Long classId, Long periodTypeId, Long orgId, boolean isLarge) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", orgId);
        // A null or zero period type skips the query and returns an empty array: periodTypeId 0L
        // gives length 0, not templates of every period type.
        if (null != periodTypeId && 0L != periodTypeId) {

            // Adds two conditions to the class, publish, enable and org conditions used by
            // queryRptTplByClass: the given period type and status "C".
            QFilter periodTypeQF = new QFilter("reportclassify", QCP.equals, classId)
                // 已发布
                .and(HrrQfilterUtils.isPublish())
                // 已启用
                .and("enable", QCP.equals, "1")
                // orgFilter
                .and(baseDataFilter)
                // periodTypeId
                .and("periodtype", QCP.equals, periodTypeId)
                .and("status", QCP.equals, "C");
            // When isLarge is set, templates are further limited to rpttype "1".
            if (isLarge) {
                periodTypeQF.and("rpttype", QCP.equals, "1");
            }

            return soehrrRpttpl.query("id,periodtype,modifytime,isnewversion,rpttype", periodTypeQF.toArray());
        }
        return new DynamicObject[] {};
    }

    public DynamicObject[] queryRptTplByClasses(List<Long> classIds) {
        // Uses the shared field list, so every template of the listed classes comes back with its
        // entry rows.
        return soehrrRpttpl.query(rptTplFields
            , new QFilter("reportclassify", QCP.in, classIds).toArray());
    }

    public DynamicObject[] queryRptTplArea(List<Long> repTplIds, List<String> areaTypes) {
        // Area rows are matched by repentryid against the given ids. A null or empty areaTypes
        // list leaves every area type in.
        QFilter filter = new QFilter("repentryid", QCP.in, repTplIds);
        if (!HRObjectUtils.isEmpty(areaTypes)) {
            filter.and(new QFilter("areatype", QCP.in, areaTypes));
        }

        return rptArea.query("id,reportconfid,repentryid,areapoint,areatype,analyseobject,srcareapoint",
            new QFilter[] {filter});
    }

    public DynamicObject queryBelongPeriod(Long id) {
        // The argument is compared with the periodtype field, not the record id, and queryOne
        // returns one record for that period type.
        return soehrrBelongperiod.queryOne("id,name,periodtype",
            new QFilter("periodtype", QCP.equals, id));
    }

    public Map<String, String> queryNameByNumber(List<String> numbers) {
        // Reads only number and name. If two rows share a number, the later row overwrites the
        // earlier one in the map.
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name",
                new QFilter("number", QCP.in, numbers).toArray());
        // The expected size only sets the initial capacity; the map grows as rows are added.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject object : dynamicObjects) {
                map.put(object.getString("number"), object.getString("name"));
            }
        }

        return map;
    }

    /**
     * 大附表和附表的number和name
     * @param numbers numbers
     * @return map
     */
    public Map<String, String> queryImportDataNameByNumber(List<String> numbers) {
        // Keeps rows whose rpttype is "1", or whose rpttype is "0" and collecttype is "0". For
        // example, a row with rpttype "0" and collecttype "1" is dropped.
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name",
            new QFilter("number", QCP.in, numbers).and(
                new QFilter("rpttype", QCP.equals, "1")
                    .or(new QFilter("rpttype", QCP.equals, "0").and("collecttype", QCP.equals, "0")))
                .toArray());
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject object : dynamicObjects) {
                map.put(object.getString("number"), object.getString("name"));
            }
        }

        return map;
    }

    /**
     * 大附表和附表的number和type
     * @param numbers numbers
     * @return map
     */
    public Map<String, String> queryImportDataTypeByNumber(List<String> numbers) {
        // Uses the same filter as queryImportDataNameByNumber, but the map value is rpttype, so
        // callers can tell "1" rows from "0" rows for each number.
        DynamicObject[] dynamicObjects = soehrrRpttpl.queryOriginalArray("number,name,rpttype",
            new QFilter("number", QCP.in, numbers).and(
                new QFilter("rpttype", QCP.equals, "1")
                    .or(new QFilter("rpttype", QCP.equals, "0").and("collecttype", QCP.equals, "0")))
                .toArray());
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject object : dynamicObjects) {
                map.put(object.getString("number"), object.getString("rpttype"));
            }
        }

        return map;
    }

    public Map<Object, DynamicObject> queryXcRptTpl() {
        // Fixed template ids; the map is returned exactly as loadFromCache gives it, with only id,
        // number and name loaded.
        Long[] ids = { DataValiConstant.incomeTplId,
            2046649368873911296L,
            2047080277213275136L
        };

        return BusinessDataServiceHelper.loadFromCache("soehrr_rpttpl",
            "id,number,name",
            new QFilter("id", QCP.in, ids).toArray());
    }

    public String queryXcIncomeRptTpl() {
        // Looks up the template whose id is DataValiConstant.incomeTplId and returns its number,
        // or an empty string when no record is found.
        DynamicObject object = soehrrRpttpl.queryOne("number", DataValiConstant.incomeTplId);
        return HRObjectUtils.isEmpty(object) ? "" : object.getString("number");
    }

}
