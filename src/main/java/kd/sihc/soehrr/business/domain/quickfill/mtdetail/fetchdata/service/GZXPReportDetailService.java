/*
 * Collects and loads the employee rows for one fill task's detail report, as of the configured
 * data end time. queryMainDataId builds filters from the stored report filter record and adds
 * relation filters on the position, work-location and employment records. It returns the matching
 * ids ordered by person number, and saveMainDataId stores them in batch under the fill task.
 * queryData later re-applies the same report filter to a given id list, fetches the configured
 * fields, and blanks employment end dates that sit at a far-future end date. Every query path
 * needs the report filter record to exist; if it is missing, requireNonNull throws.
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.fetchdata.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soebs.business.application.external.SihcHrQueryEntityService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.BigTableSaver;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

public class GZXPReportDetailService extends AbstractReportDetailService {

    /**
     * One filter service is shared by all instances; it both loads the report filter record and
     * turns that record's common filter text into a QFilter.
     */
    private static final MtDetailReportFilterService REPORT_FILTER_SERVICE = new MtDetailReportFilterService();

    private final FastFillReportService fastFillReportService;

    public GZXPReportDetailService(MtDetailConfig mtDetailConfig) {
        super(mtDetailConfig);
        // The fast-fill service is built from the configured list name and is only used by
        // saveMainDataId when it hands the ids to BigTableSaver.
        fastFillReportService = new FastFillReportService(mtDetailConfig.getGzListName());
    }

    @Override
    public String getMainDataProperty() {
        return "employee";
    }

    @Override
    public void updateMainData(DynamicObject[] waitMakeupDataArr) {
        // The base update runs first, and then every record passed in gets persource "0", so this
        // value replaces anything set earlier in the call.
        super.updateMainData(waitMakeupDataArr);
        for (DynamicObject dynamicObject : waitMakeupDataArr) {
            dynamicObject.set("persource", "0");
        }
    }

    @Override
    public List<Long> queryMainDataId() {
        // 1.获取数据范围和排序规则
        DynamicObject reportFilterDO = getReportFilterDO();
        // 2.获取要查询的数据范围
        List<QFilter> queryQFilter = getQueryQFilter(reportFilterDO);
        // Every validity check in this query compares against this single end time, so a record
        // counts only if its date window covers that moment.
        Date queryDate = mtDetailConfig.getDataEndTime();
        // 两个时间范围的交集才有效
        QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", "<=", queryDate)
                .and(new QFilter("hrpi_empentrel.bsled", ">=", queryDate));
        // The same employment-relation condition is also placed in the relation map by
        // getRelationMapFilter(false), so it applies both as a main filter and as a relation
        // filter.
        queryQFilter.add(empentrelFilter);
        // 3.根据数据范围，查询对应的所有人员id
        List<Object> ids = SihcHrQueryEntityService.queryAllPk(mtDetailConfig.getQueryEntityType(), queryQFilter.toArray(new QFilter[0]), getOrderByInfo(), getRelationMapFilter(false));
        // 排空情况下给一个空集合
        if (ids == null) {
            ids = Collections.emptyList();
        }
        // 4.将查询到的数据，转换为id列表
        return ids.stream().map(idObj -> Long.parseLong(String.valueOf(idObj))).collect(Collectors.toList());
    }

    private DynamicObject getReportFilterDO() {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.queryOne(mtDetailConfig.getReportFilterId());
        // A missing filter record makes this throw NullPointerException, so neither query ever
        // runs without its report filter.
        return Objects.requireNonNull(reportFilterDO);
    }

    /**
     * Returns null, meaning no organisation restriction, when the scope is the root organisation
     * or when the lookup returns no ids; callers strip the null afterwards, so in both cases all
     * organisations stay in scope.
     */
    private QFilter getAdminOrgQFilter() {
        // 范围是根组织时不过滤
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (rootOrgId == mtDetailConfig.getAdminOrgId()) {
            return null;
        }
        List<Long> adminOrgIdList = new FillTaskQueryService().queryHaschSolutionIds(mtDetailConfig.getAdminOrgId(), mtDetailConfig.getFillTaskId());
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return null;
        }
        // Otherwise only employees whose position relation points at one of the returned admin
        // orgs are kept.
        return new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgIdList);

    }

    /**
     * With isResign false, a position relation must have started and not yet ended, and work
     * location and employment relation must be active, all at the end time. With true, the
     * position relation only has to have started and the employment relation must have ended
     * before the end time, with no location check. The shown callers always pass false.
     */
    private Map<String, List<QFilter>> getRelationMapFilter(boolean isResign) {
        Date queryDate = mtDetailConfig.getDataEndTime();
        Map<String, List<QFilter>> relationMap = new HashMap<>(16);
        // 任职经历
        List<QFilter> empposorgrelFilters = Lists.newArrayList(new QFilter("hrpi_empposorgrel.startdate", "<=", queryDate));
        relationMap.put("hrpi_empposorgrel", empposorgrelFilters);
        if (!isResign) {
            // 工作信息任职地
            relationMap.put("hrpi_baselocation", Lists.newArrayList(new QFilter("hrpi_baselocation.startdate", "<=", queryDate).and("hrpi_baselocation.enddate", ">=", queryDate).and("hrpi_baselocation.bsed", "<=", queryDate).and("hrpi_baselocation.bsled", ">=", queryDate)));
            // 用工关系
            QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", "<=", queryDate).and(new QFilter("hrpi_empentrel.bsled", ">=", queryDate));
            relationMap.put("hrpi_empentrel", Lists.newArrayList(empentrelFilter));
            // The end-date condition is added after the list was put in the map; because the map
            // holds this same list object, the condition still takes effect.
            empposorgrelFilters.add(new QFilter("hrpi_empposorgrel.enddate", ">=", queryDate));
        } else {
            QFilter empentrelFilter = new QFilter("hrpi_empentrel.enddate", "<", queryDate);
            relationMap.put("hrpi_empentrel", Lists.newArrayList(empentrelFilter));
        }
        return relationMap;
    }

    /**
     * Starts from the current-version validity filter, then adds the common filter and the
     * admin-org filter, either of which may be null before the cleanup.
     */
    private List<QFilter> getQueryQFilter(DynamicObject reportFilterDO) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 增加主数据默认范围
        qFilterList.add(getMainEntityQFilter());
        addOtherQFilter(reportFilterDO, qFilterList);
        // 移除空值
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

    private QFilter getMainEntityQFilter() {
        // The main record must be the current version, and its start/end window must contain the
        // data end time.
        return new QFilter("iscurrentversion", "=", "1")
                .and("startdate", "<=", mtDetailConfig.getDataEndTime())
                .and("enddate", ">=", mtDetailConfig.getDataEndTime());
    }

    private String getOrderByInfo() {
        // The same ordering is used for the id query and the data query, so both return people in
        // person-number order.
        return "person.number";
    }

    /**
     * 可以在此添加额外的过滤条件
     * @param reportFilterDO 过滤数据
     * @param qFilterList 查询条件集合
     */
    private void addOtherQFilter(DynamicObject reportFilterDO, List<QFilter> qFilterList) {
        // 解析通用过滤条件转为QFilter
        String commonFilterStr = reportFilterDO.getString("commonfilter_tag");
        // 自动转换
        QFilter commonFilter = REPORT_FILTER_SERVICE.convertCommonFilter2QFilter(mtDetailConfig.getQueryEntityName(), commonFilterStr);
        // A null result means the record has no usable common filter, and then nothing is added.
        if (commonFilter != null) {
            qFilterList.add(commonFilter);
        }
        // This may add null when there is no organisation restriction; both callers remove nulls
        // right after.
        qFilterList.add(getAdminOrgQFilter());
    }

    @Override
    public void saveMainDataId(List<Long> mainDataIdList) {
        // A null or empty id list returns at once without writing anything.
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            return;
        }
        // The ids are stored under the fill task with the key "GZXCPerson" through the fast-fill
        // service built in the constructor.
        BigTableSaver.batchSaveObjs(mtDetailConfig.getFillTaskId(), "GZXCPerson", mainDataIdList, fastFillReportService);
    }

    @Override
    public DataSet queryData(List<Long> mainDataIdList) {
        // 查询到用户需要的字段
        DynamicObject reportFilterDO = getReportFilterDO();
        // The id filter takes the place of the current-version main filter used in
        // queryMainDataId, while the common and admin-org filters are applied again.
        List<QFilter> qFilterList = getQueryQFilterWithId(reportFilterDO, mainDataIdList);
        Date queryDate = mtDetailConfig.getDataEndTime();
        QFilter empentrelFilter = new QFilter("hrpi_empentrel.startdate", "<=", queryDate)
                .and(new QFilter("hrpi_empentrel.bsled", ">=", queryDate));
        qFilterList.add(empentrelFilter);
        Map<String, List<QFilter>> relationMapFilter = getRelationMapFilter(false);
        // The configured field names are joined into one comma-separated select list.
        DataSet dataSet = SihcHrQueryEntityService.getQueryDataSet(mtDetailConfig.getQueryEntityType(),
                String.join(",", getQueryConfigFields()),
                qFilterList.toArray(new QFilter[0]),
                getOrderByInfo(),
                relationMapFilter);
        // 用工关系结束日期为系统最大日期时置空
        if (dataSet != null) {
            RowMeta rowMeta = dataSet.getRowMeta();
            // The row meta is captured before mapping so that the mapped data set keeps exactly
            // the same columns.
            dataSet = mapDataSetRows(dataSet, rowMeta);
        }
        return dataSet;
    }

    private DataSet mapDataSetRows(DataSet dataSet, RowMeta rowMeta) {
        // Each row is copied column by column; only the column aliased hrpi_empentrel.enddate may
        // change.
        dataSet = dataSet.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                Field[] fields = rowMeta.getFields();
                Object[] result = new Object[fields.length];
                // Both the row date and the system maximum date are formatted as yyyy-MM-dd, so
                // the comparison ignores time of day. For example, an end date at the system
                // maximum date on any hour gives the same string and becomes null, while an
                // earlier day stays unchanged.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date sysMaxDate = HRDateTimeUtils.getSysMaxDate();
                String maxDateStr = simpleDateFormat.format(sysMaxDate);
                for (int index = 0; index < fields.length; index++) {
                    Field field = fields[index];
                    // The column is matched by alias and read by name; any other column is copied
                    // by index, which relies on the row order matching the meta fields.
                    if ("hrpi_empentrel.enddate".equals(field.getAlias())) {
                        Date date = row.getDate("hrpi_empentrel.enddate");
                        if (date != null) {
                            String dateStr = simpleDateFormat.format(date);
                            if (HRStringUtils.equals(dateStr, maxDateStr) ||
                                    HRStringUtils.equals(dateStr, "2199-12-30")
                            ) {
                                date = null;
                            }
                        }
                        result[index] = date;
                    } else {
                        result[index] = row.get(index);
                    }
                }
                return result;
            }

            @Override
            public RowMeta getResultRowMeta() {
                // The returned meta is unchanged, so the end-date column keeps its date type but
                // may now hold null.
                return rowMeta;
            }
        });
        return dataSet;
    }

    private List<QFilter> getQueryQFilterWithId(DynamicObject reportFilterDO, List<Long> idList) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 增加id过滤
        qFilterList.add(new QFilter("id", "in", idList));
        addOtherQFilter(reportFilterDO, qFilterList);
        // 移除空值
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

}
