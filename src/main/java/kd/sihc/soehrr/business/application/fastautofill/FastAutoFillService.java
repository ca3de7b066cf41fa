/*
 * Pre-computes values for report fill tasks. Each entry point first calls initCalculateInfo, which
 * turns a RapidAccessDto plus fill-task ids into a CalculateInfo carrying a combined query filter,
 * row and column conditions and, for detail reports, an ordering. CalculateService then computes
 * either a DataSet, which ReportQueryParserService reshapes into a grid of strings, or the ids of
 * the records behind cells for review. getReverseCheckDataFilters builds the same kind of filter
 * but returns it directly instead of computing. The class is stateless apart from its logger and
 * is reached through the shared instance from ins().
 */
package kd.sihc.soehrr.business.application.fastautofill;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.extpoint.impl.DefDataSourceHandleService;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.business.calculate.service.CalculateService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 快速取数service
 */
public class FastAutoFillService {
    /**
     * Shared by every entry point to record calculation failures before the method returns null
     * instead of throwing.
     */
    private static final Log LOG = LogFactory.getLog(FastAutoFillService.class);


    /**
     * 快速计算数据
     *
     * @param rptInfoByFillTask 报表填报任务信息
     * @param fillTaskId        填报任务id
     * @param rapidAccessDto    明细报表取数信息
     * @return 计算好的数据
     */
    public List<List<String>> fastFillQueryData(RptInfoByFillTask rptInfoByFillTask, Long fillTaskId, RapidAccessDto rapidAccessDto) {

        // Passing null row and column indexes and isReverse false means conditions are parsed for
        // the whole report and data is filtered by this fill task's own id.
        Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> listTriple = initCalculateInfo(fillTaskId, rapidAccessDto, null, null, false);

        try {
            // Left holds the query description, middle and right the row and column conditions
            // that the parser needs again to place values into the grid.
            CalculateService calculateService = new CalculateService(listTriple.getLeft());
            DataSet calculate = calculateService.calculate();
            return ReportQueryParserService.ins().parseReportData(rptInfoByFillTask, rapidAccessDto, listTriple.getMiddle(), listTriple.getRight(), calculate, listTriple.getLeft());
        } catch (Exception exp) {
            LOG.error("fastFillQueryData calculate error: ", exp);
            // Any failure, in either computing or parsing, yields null, so callers must treat null
            // as "no data".
            return null;
        }
    }


    /**
     * 快速设置单元格数据
     *
     * @param rapidAccessDto      kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto
     * @param rptInfoByFillTask   kd.sihc.soehrr.common.entity.RptInfoByFillTask
     * @param fillTaskId          填报任务id
     * @param triggerRowIndex     需要设置快速填报的行
     * @param triggerColumnsIndex 需要设置快速填报的列
     * @return 取出的数据
     */
    public String fastFillCellQueryData(RapidAccessDto rapidAccessDto, RptInfoByFillTask rptInfoByFillTask, Long fillTaskId, int[] triggerRowIndex, int[] triggerColumnsIndex) {

        // isReverse true here, so data comes from the fill tasks quoted by the previous stage, not
        // from fillTaskId itself, and only the triggered rows and columns are turned into
        // conditions.
        Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> listTriple = initCalculateInfo(fillTaskId, rapidAccessDto, triggerRowIndex, triggerColumnsIndex, true);
        try {
            CalculateService calculateService = new CalculateService(listTriple.getLeft());
            DataSet calculate = calculateService.calculate();
            List<List<String>> lists = ReportQueryParserService.ins().parseReportData(rptInfoByFillTask, rapidAccessDto, listTriple.getMiddle(), listTriple.getRight(), calculate, listTriple.getLeft());
            // The fill area is read as "row:column" of its top-left cell and used as the offset
            // from sheet coordinates to grid indexes.
            String[] fillArea = rptInfoByFillTask.getFillArea().split(":");
            //只有一个单元格的情况才需要进行单元格填值，非一个单元格，不进行快速取数
            if (triggerRowIndex.length != 1 || triggerColumnsIndex.length != 1) {
                return null;
            }
            // Example: fill area "3:2" with a trigger at row 5, column 4 reads
            // lists.get(2).get(2); an index outside the grid throws and is caught, giving null.
            return lists.get(triggerRowIndex[0] - Integer.parseInt(fillArea[0])).get(triggerColumnsIndex[0] - Integer.parseInt(fillArea[1]));

        } catch (Exception exp) {
            LOG.error("fastFillQueryData calculate error: ", exp);
            return null;
        }
    }


    /**
     * 复核数据
     */
    public List<Long> getReverseCheckDataIds(Long fillTaskId, RapidAccessDto rapidAccessDto, int[] rowNums, int[] colNums) {

        // Only the CalculateInfo is needed here; the conditions inside it are enough for
        // CalculateService to find the underlying records.
        CalculateInfo calculateInfo = initCalculateInfo(fillTaskId, rapidAccessDto, rowNums, colNums, true).getLeft();
        CalculateService calculateService;
        try {
            calculateService = new CalculateService(calculateInfo);
            return calculateService.getReverseCheckDataIds();
        } catch (Exception exp) {
            // The error is logged with its stack trace, and null is returned instead of an empty
            // list.
            LOG.error("getReverseCheckDataIds error:", exp);
            return null;
        }
    }

    /**
     * 初始化计算信息
     */
    private Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> initCalculateInfo(Long fillTaskId, RapidAccessDto rapidAccessDto, int[] rowNums, int[] colNums, boolean isReverse) {
        // May be null when the access info defines no report-level filter, which is handled below.
        QFilter reportFilters = ReportQueryParserService.ins().getReportFilters(rapidAccessDto);
        QFilter fillTaskFilter;
        // isReverse decides whose data is read: the given task itself, or the tasks it quoted in
        // the previous stage.
        if (!isReverse) {
            fillTaskFilter = new QFilter("filltask", "=", fillTaskId);
        } else {
            //当是复核的时候，需要从上一次填报任务中选择任务id
            List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskId.longValue());
            fillTaskFilter = new QFilter("filltask", "in", quotedFillTaskIds);
        }

        // With no report filter, the fill-task filter becomes the whole filter; otherwise the two
        // are joined with and.
        if (null == reportFilters) {
            reportFilters = fillTaskFilter;
        } else {
            reportFilters.and(fillTaskFilter);
        }
        //获取行条件等
        List<RowConditionDto> rowConditions = ReportQueryParserService.ins().parseRowConditions(rapidAccessDto, rowNums);
        List<ColConditionDto> colConditions = ReportQueryParserService.ins().parseColConditions(rapidAccessDto, colNums);

        //初始化计算数据结构
        CalculateInfo calculateInfo = new CalculateInfo();
        calculateInfo.setCollectTypeEnum(rapidAccessDto.getCollectTypeEnum());
        calculateInfo.setRptTypeEnum(rapidAccessDto.getRptTypeEnum());
        calculateInfo.setPageNumber(rapidAccessDto.getDataSource());
        calculateInfo.setQueryFilter(reportFilters);
        calculateInfo.setColList(colConditions);
        calculateInfo.setRowList(rowConditions);

        // Only detail reports get an ordering, taken from the data source's configured order-by
        // fields, so their rows come back in a fixed order.
        if (rapidAccessDto.getRptTypeEnum().equals(RptTypeEnum.DETAIL)) {
            DefDataSourceHandleService defDataSourceHandleService = new DefDataSourceHandleService();
            String[] orderArray = defDataSourceHandleService.getOrderByFieldsMap(rapidAccessDto.getDataSource());
            calculateInfo.setOrderBy(orderArray);
        }
        return Triple.of(calculateInfo, rowConditions, colConditions);
    }

    /**
     * 复核数据
     */
    public List<Long> getReverseCheckDataIds(List<Long> fillTaskIds, RapidAccessDto rapidAccessDto, int[] rowNums, int[] colNums) {
        //返回三个参数
        CalculateInfo calculateInfo = initCalculateInfo(fillTaskIds, rapidAccessDto, rowNums, colNums, true).getLeft();
        // Same as the single-id version, but the quoted tasks are looked up for the whole list of
        // fill tasks at once.
        CalculateService calculateService;
        try {
            calculateService = new CalculateService(calculateInfo);
            return calculateService.getReverseCheckDataIds();
        } catch (Exception exp) {
            LOG.error("getReverseCheckDataIds error:", exp);
            return null;
        }
    }

    /**
     * 复核数据
     */
    public QFilter getReverseCheckDataFilters(List<Long> fillTaskIds, RapidAccessDto rapidAccessDto, int[] rowNums, int[] colNums) {
        // Builds the review filter without running a calculation: report filter, quoted
        // previous-stage tasks, then the first row and first column condition only.
        QFilter reportFilters = ReportQueryParserService.ins().getReportFilters(rapidAccessDto);
        List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskIds);
        QFilter fillTaskFilter;
        fillTaskFilter = new QFilter("filltask", "in", quotedFillTaskIds);

        if (null == reportFilters) {
            reportFilters = fillTaskFilter;
        } else {
            reportFilters.and(fillTaskFilter);
        }
        //获取行条件等
        List<RowConditionDto> rowConditions = ReportQueryParserService.ins().parseRowConditions(rapidAccessDto, rowNums);
        List<ColConditionDto> colConditions = ReportQueryParserService.ins().parseColConditions(rapidAccessDto, colNums);
        // Conditions after the first are ignored, and an empty list or a condition without a
        // filter adds nothing.
        if (!CollectionUtils.isEmpty(rowConditions) && rowConditions.get(0).getqFilter() != null) {
            reportFilters.and(rowConditions.get(0).getqFilter());
        }
        // Here reportFilters is never null, because it was replaced by the fill-task filter when
        // no report filter existed.
        if (!CollectionUtils.isEmpty(colConditions) && colConditions.get(0).getqFilter() != null) {
            reportFilters.and(colConditions.get(0).getqFilter());
        }
        return reportFilters;
    }


    /**
     * Mirrors the single-id initCalculateInfo for several fill tasks; within this class it is only
     * called with isReverse true.
     */
    private Triple<CalculateInfo, List<RowConditionDto>, List<ColConditionDto>> initCalculateInfo(List<Long> fillTaskIds, RapidAccessDto rapidAccessDto, int[] rowNums, int[] colNums, boolean isReverse) {
        QFilter reportFilters = ReportQueryParserService.ins().getReportFilters(rapidAccessDto);
        QFilter fillTaskFilter;
        // With isReverse false the given ids are used directly in an "in" filter instead of their
        // quoted tasks.
        if (!isReverse) {
            fillTaskFilter = new QFilter("filltask", "in", fillTaskIds);
        } else {
            //当是复核的时候，需要从上一次填报任务中选择任务id
            List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskIds);
            fillTaskFilter = new QFilter("filltask", "in", quotedFillTaskIds);
        }

        if (null == reportFilters) {
            reportFilters = fillTaskFilter;
        } else {
            reportFilters.and(fillTaskFilter);
        }
        //获取行条件等
        List<RowConditionDto> rowConditions = ReportQueryParserService.ins().parseRowConditions(rapidAccessDto, rowNums);
        List<ColConditionDto> colConditions = ReportQueryParserService.ins().parseColConditions(rapidAccessDto, colNums);

        //初始化计算数据结构
        CalculateInfo calculateInfo = new CalculateInfo();
        calculateInfo.setCollectTypeEnum(rapidAccessDto.getCollectTypeEnum());
        calculateInfo.setRptTypeEnum(rapidAccessDto.getRptTypeEnum());
        calculateInfo.setPageNumber(rapidAccessDto.getDataSource());
        calculateInfo.setQueryFilter(reportFilters);
        calculateInfo.setColList(colConditions);
        calculateInfo.setRowList(rowConditions);

        if (rapidAccessDto.getRptTypeEnum().equals(RptTypeEnum.DETAIL)) {
            DefDataSourceHandleService defDataSourceHandleService = new DefDataSourceHandleService();
            String[] orderArray = defDataSourceHandleService.getOrderByFieldsMap(rapidAccessDto.getDataSource());
            calculateInfo.setOrderBy(orderArray);
        }
        return Triple.of(calculateInfo, rowConditions, colConditions);
    }


    /**
     * Private so that callers always go through ins().
     */
    private FastAutoFillService() {

    }

    /**
     * The JVM initializes this holder class once, on the first call to ins(), so the instance is
     * created lazily and shared without locking.
     */
    private static class Instance {
        private static final FastAutoFillService INSTANCE = new FastAutoFillService();
    }

    /**
     * Returns the same instance on every call; it keeps no per-call state, so it can be reused
     * across requests.
     */
    public static FastAutoFillService ins() {
        return Instance.INSTANCE;
    }

}
