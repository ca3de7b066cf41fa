/*
 * Supplies report detail for a fill task whose main data is the administrative organisation
 * itself. Ids come from the report filter's common filter combined with an id equal to the
 * configured admin org. For each id, an empty report row is created for the fill task and saved
 * through a report service built from the config's list name. The detail data set is then queried
 * again with the same filters, with no ordering or relation filters.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.sihc.soehrr.business.fetchdata.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soebs.business.application.external.SihcHrQueryEntityService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

public class GZXOReportDetailService extends AbstractReportDetailService {

    private static final MtDetailReportFilterService REPORT_FILTER_SERVICE = new MtDetailReportFilterService();

    /**
     * Built once from the config's list name; it creates and saves the empty report rows.
     */
    private final FastFillReportService fastFillReportService;

    public GZXOReportDetailService(MtDetailConfig mtDetailConfig) {
        super(mtDetailConfig);
        this.fastFillReportService = new FastFillReportService(mtDetailConfig.getGzListName());
    }

    @Override
    public String getMainDataProperty() {
        // Matches the fillunit field that saveMainDataId fills on each row.
        return "fillunit.id";
    }

    @Override
    public List<Long> queryMainDataId() {
        DynamicObject reportFilterDO = getReportFilterDO();
        List<QFilter> queryQFilter = getQueryQFilter(reportFilterDO);
        // No ordering and no relation filters apply to this query.
        List<Object> ids = SihcHrQueryEntityService.queryAllPk(mtDetailConfig.getQueryEntityType(),
                queryQFilter.toArray(new QFilter[0]), "", null);
        if (ids == null) {
            ids = Collections.emptyList();
        }
        return ids.stream().map(idObj -> Long.parseLong(String.valueOf(idObj))).collect(Collectors.toList());
    }

    private List<QFilter> getQueryQFilter(DynamicObject reportFilterDO) {
        Objects.requireNonNull(reportFilterDO);
        List<QFilter> qFilterList = new ArrayList<>(10);
        String commonFilterStr = reportFilterDO.getString("commonfilter_tag");
        QFilter commonFilter =
                REPORT_FILTER_SERVICE.convertCommonFilter2QFilter(mtDetailConfig.getQueryEntityName(), commonFilterStr);
        if (commonFilter != null) {
            qFilterList.add(commonFilter);
        }
        // Only the configured admin org's own id is matched, not any other organisation.
        qFilterList.add(new QFilter("id", "=", mtDetailConfig.getAdminOrgId()));
        qFilterList.removeIf(Objects::isNull);
        return qFilterList;
    }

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
        return new QFilter("id", QCP.in, adminOrgIdList);
    }

    private DynamicObject getReportFilterDO() {
        DynamicObject reportFilterDO = REPORT_FILTER_SERVICE.queryOne(mtDetailConfig.getReportFilterId());
        // Fails fast when the report filter id finds no record, since both query paths read its
        // commonfilter_tag.
        Objects.requireNonNull(reportFilterDO);
        return reportFilterDO;
    }

    @Override
    public void saveMainDataId(List<Long> mainDataIdList) {
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            return;
        }
        // Creates one row per id, each with fillunit set to the configured admin org, the fill
        // task, and business status "A"; an empty or null list saves nothing.
        DynamicObject[] dynamicObjects = mainDataIdList.stream().map(mainDataId -> {
            DynamicObject dynamicObject = fastFillReportService.generateEmptyDynamicObject();
            dynamicObject.set("fillunit", mtDetailConfig.getAdminOrgId());
            dynamicObject.set("filltask", mtDetailConfig.getFillTaskId());
            dynamicObject.set("fillbusinessstatus", "A");
            return dynamicObject;
        }).toArray(DynamicObject[]::new);
        fastFillReportService.save(dynamicObjects);
    }

    @Override
    public DataSet queryData(List<Long> mainDataIdList) {
        DynamicObject reportFilterDO = getReportFilterDO();
        List<QFilter> qFilterList = getQueryQFilter(reportFilterDO);
        // Re-applies the report filter and admin org id instead of using mainDataIdList, so the
        // data matches queryMainDataId's selection.
        return SihcHrQueryEntityService.getQueryDataSet(mtDetailConfig.getQueryEntityType(),
                String.join(",", getQueryConfigFields()), qFilterList.toArray(new QFilter[0]), "", null);
    }
}
