/*
 * Supplies the per-employee detail for a report fill task: it selects employee ids that match the
 * stored report filter as of the config's data end time, saves them against the fill task, and
 * later queries the detail data set for those ids. Employees still employed are always queried.
 * When the filter record's includeresign flag is set, resigned employees are also queried through
 * a second query entity with its own filters and relation conditions, and the two results are
 * combined. Each public query path reloads the report filter record, and every date condition uses
 * the same data end time. Before the data set is returned, open-ended employment end dates are
 * blanked.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.fetchdata.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soebs.business.application.external.SihcHrQueryEntityService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.BigTableSaver;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

public class GZPReportDetailService extends AbstractReportDetailService {

    /**
     * Shared by all instances; it loads the report filter record and turns its stored filter
     * strings into QFilters for a given entity name.
     */
    private static final MtDetailReportFilterService REPORT_FILTER_SERVICE = new MtDetailReportFilterService();

    private static final Log LOG = LogFactory.getLog(GZPReportDetailService.class);

    public GZPReportDetailService(MtDetailConfig mtDetailConfig) {
        super(mtDetailConfig);
    }

    @Override
    public String getMainDataProperty() {
        return "employee";
    }

    @Override
    public List<Long> queryMainDataId() {
        DynamicObject reportFilterDO = getReportFilterDO();
        List<QFilter> queryQFilter = getQueryQFilter(reportFilterDO);
        Date queryDate = mtDetailConfig.getDataEndTime();
        // Keeps employment relations whose startdate is on or before, and bsled on or after, the
        // data end time. The same condition is built again in queryData and getRelationMapFilter,
        // so a change here needs matching changes there.
        QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", "<=", queryDate)
                .and(new QFilter("hrpi_empentrel.bsled", ">=", queryDate));
        queryQFilter.add(empentrelFilter);
        // Queries the active side, ordered by person number, with the active relation filters that
        // restrict location, employment and position-org rows to the data end time.
        List<Object> ids = SihcHrQueryEntityService.queryAllPk(mtDetailConfig.getQueryEntityType(),
                queryQFilter.toArray(new QFilter[0]), getOrderByInfo(), getRelationMapFilter(false));

        boolean includeResign = reportFilterDO.getBoolean("includeresign");
        if(includeResign) {
            // Resigned employees come from a separate query entity with its own filter list. Their
            // ids are appended after the active ids, and an id returned by both queries is kept
            // once below.
            MainEntityType dataEntityTypeForResign = EntityMetadataCache.getDataEntityType("soehrr_gzreportquitquery");
            List<Object> resignIds = SihcHrQueryEntityService.queryAllPk((QueryEntityType) dataEntityTypeForResign,
                    getQueryQFilterByResign(reportFilterDO).toArray(new QFilter[0]), getOrderByInfo(), getRelationMapFilter(true));
            if (HRCollUtil.isNotEmpty(resignIds)) {
                ids.addAll(resignIds);
            }
        }
        if (ids == null) {
            ids = Collections.emptyList();
        }
        // Each primary key goes through its string form, so keys must be numeric; for example,
        // Integer 42 and String "42" both become 42L.
        return ids.stream().map(idObj -> Long.parseLong(String.valueOf(idObj))).distinct().collect(Collectors.toList());
    }

    private DynamicObject getReportFilterDO() {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.queryOne(mtDetailConfig.getReportFilterId());
        // Fails fast with a NullPointerException when no record matches the configured report
        // filter id, because every query below reads fields from it.
        Objects.requireNonNull(reportFilterDO);
        return reportFilterDO;
    }

    @Override
    public void saveMainDataId(List<Long> mainDataIdList) {
        // A null or empty id list saves nothing and only logs a warning.
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            LOG.warn("ReportDetail.GZPReportDetailService.saveMainDataId param is empty");
            return;
        }
        // Writes the ids in batches for this fill task under the "GZPerson" tag, using a helper
        // for the soehrr_gzreport entity.
        BigTableSaver.batchSaveObjs(mtDetailConfig.getFillTaskId(), "GZPerson", mainDataIdList,
                new HRBaseServiceHelper("soehrr_gzreport"));
    }

    @Override
    public DataSet queryData(List<Long> mainDataIdList) {
        // 定义排序, 按员工编号进行排序。
        DynamicObject reportFilterDO = getReportFilterDO();
        // Selects rows by the given ids plus the common and admin org filters. It relies on the
        // ids already chosen, not on the current-version filter that queryMainDataId uses.
        List<QFilter> qFilterList = this.getQueryQFilterWithId(reportFilterDO, mainDataIdList);
        Date queryDate = mtDetailConfig.getDataEndTime();
        QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", "<=", queryDate)
                .and(new QFilter("hrpi_empentrel.bsled", ">=", queryDate));
        qFilterList.add(empentrelFilter);

        // 在职符合条件的。
        Map<String, List<QFilter>> relationMapFilter = getRelationMapFilter(false);
        DataSet dataSet = SihcHrQueryEntityService.getQueryDataSet(mtDetailConfig.getQueryEntityType(),
                String.join(",", getQueryConfigFields()), qFilterList.toArray(new QFilter[0]),
                getOrderByInfo(), relationMapFilter);

        // 离职符合条件的。
        boolean includeResign = reportFilterDO.getBoolean("includeresign");
        if (includeResign) {
            // The resigned query takes its field list from the resign entity itself. Both field
            // lists have to give matching columns for the union below to line up. It is limited
            // to the given ids as well.
            QueryEntityType dataEntityTypeForResign = (QueryEntityType)EntityMetadataCache.getDataEntityType("soehrr_gzreportquitquery");
            relationMapFilter = getRelationMapFilter(true);
            List<QFilter> resignQFilterList = getQueryQFilterByResign(reportFilterDO);
            resignQFilterList.add(new QFilter("id", QCP.in, mainDataIdList));
            DataSet dataSetForResign = SihcHrQueryEntityService.getQueryDataSet(dataEntityTypeForResign,
                    String.join(",", getQueryConfigFields(dataEntityTypeForResign)),
                    resignQFilterList.toArray(new QFilter[0]), getOrderByInfo(),
                    relationMapFilter);
            dataSet = dataSet.union(dataSetForResign);
        }

        if (dataSet != null) {
            // The end-date cleanup runs once, on the combined active and resigned data set.
            dataSet = mapDataSetRows(dataSet, dataSet.getRowMeta());
        }
        return dataSet;
    }

    @Override
    public void updateMainData(DynamicObject[] waitMakeupDataArr) {
        // Runs after the base update, so the "0" written below replaces any persource value set
        // there.
        super.updateMainData(waitMakeupDataArr);
        for (DynamicObject dynamicObject : waitMakeupDataArr) {
            // 默认全部为 0。
            dynamicObject.set("persource", "0");
        }
    }

    /**
     * Copies each row unchanged except the hrpi_empentrel.enddate column. That value becomes null
     * when, formatted as yyyy-MM-dd, it equals the system max date or the fixed literal date. The
     * original row meta is returned, so column count and types stay the same.
     */
    private DataSet mapDataSetRows(DataSet dataSet, RowMeta rowMeta) {
        return dataSet.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                Field[] fields = rowMeta.getFields();
                Object[] result = new Object[fields.length];
                // A new SimpleDateFormat is created for each row because that class is not
                // thread-safe. The max-date string is also rebuilt on every call.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date sysMaxDate = HRDateTimeUtils.getSysMaxDate();
                String maxDateStr = simpleDateFormat.format(sysMaxDate);
                for (int index = 0; index < fields.length; index++) {
                    Field field = fields[index];
                    if ("hrpi_empentrel.enddate".equals(field.getAlias())) {
                        Date date = row.getDate("hrpi_empentrel.enddate");
                        if (date != null) {
                            String dateStr = simpleDateFormat.format(date);
                            // The comparison is at day level, so an end date at any time on the
                            // max day still formats to the same string and is cleared.
                            if (HRStringUtils.equals(dateStr, maxDateStr) || HRStringUtils.equals(dateStr,"2199-12-30")) {
                                date = null;
                            }
                        }
                        result[index] = date;
                    } else {
                        // Other columns are copied by position, which relies on row values
                        // following the rowMeta field order.
                        result[index] = row.get(index);
                    }
                }
                return result;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    private List<QFilter> getQueryQFilterWithId(DynamicObject reportFilterDO, List<Long> idList) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("id", QCP.in, idList));
        this.addOtherQFilter(reportFilterDO, qFilterList);
        // Drops the null that getAdminOrgQFilter returns when no org restriction applies.
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    /**
     * Builds the resigned-side filters from four parts: a current version whose enddate is on or
     * before the data end time, the resignfilter_tag text parsed against the resign entity, the
     * admin org restriction, and an employment that ended before the data end time.
     */
    public List<QFilter> getQueryQFilterByResign(DynamicObject reportFilterDO) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(this.getMainEntityQFilterForResign());
        this.addResignOtherQFilter(reportFilterDO, qFilterList);

        // 离职的一定是 离职日期 小于 数据提数的参照日期。
        Date queryDate = mtDetailConfig.getDataEndTime();
        // Strict less-than, so an employment ending exactly on the data end time is not counted as
        // resigned here.
        QFilter empentrelFilter = new QFilter("hrpi_empentrel.enddate", "<", queryDate);
        qFilterList.add(empentrelFilter);

        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    private QFilter getMainEntityQFilterForResign() {
        // 当前有效。
        return new QFilter("iscurrentversion", QCP.equals, "1").and("enddate", QCP.less_equals, mtDetailConfig.getDataEndTime());
    }

    /**
     * Returns null, meaning no restriction, when the configured admin org is the root org or when
     * queryHaschSolutionIds finds nothing. An empty lookup therefore widens the query instead of
     * emptying it. Otherwise it limits hrpi_empposorgrel.adminorg to the returned ids.
     */
    private QFilter getAdminOrgQFilter() {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (rootOrgId == mtDetailConfig.getAdminOrgId()) {
            return null;
        }
        List<Long> adminOrgIdList =
                new FillTaskQueryService().queryHaschSolutionIds(mtDetailConfig.getAdminOrgId(), mtDetailConfig.getFillTaskId());
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return null;
        }
        LOG.info("getAdminOrg size:{}, result:{}", adminOrgIdList.size(), adminOrgIdList);
        return new QFilter("hrpi_empposorgrel.adminorg", QCP.in, adminOrgIdList);
    }

    private void addResignOtherQFilter(DynamicObject reportFilterDO, List<QFilter> qFilterList) {
        // Parsed against the resign entity's name, not the main query entity used for
        // commonfilter_tag.
        QFilter resignFilter =
                REPORT_FILTER_SERVICE.convertCommonFilter2QFilter("soehrr_gzreportquitquery", reportFilterDO.getString("resignfilter_tag"));
        if (resignFilter != null) {
            qFilterList.add(resignFilter);
        }
        qFilterList.add(this.getAdminOrgQFilter());
    }

    /**
     * Returns relation-entity filters keyed by entity name. Both cases need a position-org row
     * starting on or before the data end time. The active case also bounds location, employment
     * and position-org end dates. The resigned case only requires the employment to have ended
     * before that time.
     */
    private Map<String, List<QFilter>> getRelationMapFilter(boolean isResign) {
        Date queryDate = mtDetailConfig.getDataEndTime();
        Map<String, List<QFilter>> relationMap = new HashMap<>(16);
        List<QFilter> empposorgrelFilters = Lists.newArrayList(new QFilter("hrpi_empposorgrel.startdate", QCP.less_equals, queryDate));
        relationMap.put("hrpi_empposorgrel", empposorgrelFilters);
        if (! isResign) {
            // 工作关系。
            relationMap.put("hrpi_baselocation", Lists.newArrayList(new QFilter("hrpi_baselocation.startdate", QCP.less_equals, queryDate)
                    .and(new QFilter("hrpi_baselocation.enddate", QCP.large_equals, queryDate)).and(new QFilter("hrpi_baselocation.bsed", QCP.less_equals, queryDate))
                    .and(new QFilter("hrpi_baselocation.bsled", QCP.large_equals, queryDate))));
            // 任职受聘。
            QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", QCP.less_equals, queryDate)
                    .and(new QFilter("hrpi_empentrel.bsled", QCP.large_equals, queryDate));
            relationMap.put("hrpi_empentrel", Lists.newArrayList(empentrelFilter));
            // 这时候 空缺做过滤。
            empposorgrelFilters.add(new QFilter("hrpi_empposorgrel.enddate", QCP.large_equals, queryDate));
        } else {
            // 任职受聘
            QFilter empentrelFilter = new QFilter("hrpi_empentrel.enddate", QCP.less_than, queryDate);
            relationMap.put("hrpi_empentrel", Lists.newArrayList(empentrelFilter));
        }
        return relationMap;
    }

    private List<QFilter> getQueryQFilter(DynamicObject reportFilterDO) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(this.getMainEntityQFilter());
        this.addOtherQFilter(reportFilterDO, qFilterList);
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    /**
     * Active side: the current version whose startdate–enddate range covers the data end time.
     */
    private QFilter getMainEntityQFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1").and("startdate", QCP.less_equals, mtDetailConfig.getDataEndTime())
                .and("enddate", QCP.large_equals, mtDetailConfig.getDataEndTime());
    }

    private String getOrderByInfo() {
        // Shared by the active and resigned queries, so both are ordered by person number.
        return "person.number";
    }

    private void addOtherQFilter(DynamicObject reportFilterDO, List<QFilter> qFilterList) {
        String commonFilterStr = reportFilterDO.getString("commonfilter_tag");
        QFilter commonFilter =
                REPORT_FILTER_SERVICE.convertCommonFilter2QFilter(mtDetailConfig.getQueryEntityName(), commonFilterStr);
        if (commonFilter != null) {
            qFilterList.add(commonFilter);
        }
        // May add null; callers remove it after the list is built.
        qFilterList.add(this.getAdminOrgQFilter());
    }
}
