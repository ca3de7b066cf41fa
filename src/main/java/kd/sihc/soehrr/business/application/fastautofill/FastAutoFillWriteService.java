/*
 * Writes quick-fill data, given as rows of string cells, into a fill task. Statistics sheets get
 * values placed into their existing cells. Small detail sheets are grown row by row from the
 * report template. Large detail sheets are written out as files, split by a system row limit.
 * fillDataNumToMixTable changes the passed fill-task spread JSON in place and then records the
 * resulting fill area. fillDataToBigDetailTable records the area inside a transaction and then
 * writes the files. Growing a small detail sheet also moves merged spans down, stretches data
 * validations and re-appends the rows that followed the fill area.
 */
package kd.sihc.soehrr.business.application.fastautofill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.spread.Point;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelRowFormulaUpdater;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.extpoint.filltask.IAutoFillFormatDataService;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

/**
 * @Description : 快速录入写入数据service
 */
public class FastAutoFillWriteService {
    private static final Log LOG = LogFactory.getLog(FastAutoFillWriteService.class);
    /**
     * Created once with the singleton, so these helper services are shared by every caller.
     */
    private ReportService reportService = new ReportService();
    private SystemParamExternalService systemParamService = new SystemParamExternalService();
    private LargeDetailRptService largeDetailRptService = new LargeDetailRptService();
    private FillByUserInputService fillByUserInputService = new FillByUserInputService();

    /**
     * 填充数据到汇总表或小明细表
     *
     * @param rptInfoByFillTask        报表模板对应的填报信息
     * @param fastFillData             待写入的数据
     * @param fillTaskSpreadJsonObject 填报任务spreadJson
     * @param notQuickFillAreas        不可快速填充的区域
     * @param hasRowCondition          是否有行条件
     */
    public void fillDataNumToMixTable(RptInfoByFillTask rptInfoByFillTask, List<List<String>> fastFillData, JSONObject fillTaskSpreadJsonObject, List<SpreadSelector> notQuickFillAreas, boolean hasRowCondition) {
        // The template number doubles as the sheet name, so both the fill-task sheet and the
        // template sheet are looked up under this key.
        String rptTplNumber = rptInfoByFillTask.getRptTplNumber();
        JSONObject fillTaskSheetData = SpreadJsonHelper.getSheetDataBySheetName(fillTaskSpreadJsonObject, rptTplNumber);
        String rptTplFillArea = rptInfoByFillTask.getRptTplFillArea();
        String reportFillArea = rptInfoByFillTask.getFillArea();
        // Without a template fill area nothing can be located, so the method returns before
        // touching the sheet or deleting stored user input.
        if (HRStringUtils.isEmpty(rptTplFillArea)) {
            LOG.warn("FastAutoFillWriteService.fillDataNumToMixTable rptTplFillArea is null");
            return;
        }
        String rptType = rptInfoByFillTask.getRptType();
        // Empty data ends a statistics fill here. A detail fill goes on, because empty data there
        // means resetting the sheet to the template.
        if (HRCollUtil.isEmpty(fastFillData) && RptTypeEnum.STATISTICS.getType().equals(rptType)) {
            LOG.warn("FastAutoFillWriteService.fillDataToBigDetailTable fastFillData is null");
            return;
        }
        long fillTaskId = rptInfoByFillTask.getFillTaskId();
        SpreadSelector fillSelector = new SpreadSelector(rptTplFillArea);
        // Statistics sheets keep their shape and only cell values change. Detail sheets may grow,
        // so their row count and fill area are recalculated. Other report types skip both branches
        // and only reach the final delete.
        if (RptTypeEnum.STATISTICS.getType().equals(rptType)) {
            parseAndSetColsData(rptTplNumber, fillTaskSheetData, fastFillData, fillSelector, notQuickFillAreas, hasRowCondition);
        } else if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
            // The report's current fill area, which can differ from the template area after an
            // earlier expansion, is the area the copy works on.
            SpreadSelector reportFillAreaSelector = new SpreadSelector(reportFillArea);

            JSONObject rptTplSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(rptInfoByFillTask.getSpreadJson());

            JSONObject rptTplSheetData = SpreadJsonHelper.getSheetDataBySheetName(rptTplSpreadJsonObject, rptTplNumber);

            // Empty detail data restores the template sheet and shrinks the recorded area back to
            // the template fill area.
            if (HRCollUtil.isEmpty(fastFillData)) {
                reloadSmallDetailTabData(rptTplSpreadJsonObject, fillTaskSpreadJsonObject, rptTplNumber);
                reportFillAreaSelector = fillSelector;

                //如果表单上删掉小明细sheet页再点了清空，需要把报表sheet页的填报取数内容替换回去
                DynamicObject fillTask = FillTaskService.ins().loadSingle(fillTaskId);
                DynamicObject[] reports = new ReportQueryService().queryReportByFillTask(fillTaskId);
                // Runs after the reload, so it works on the restored sheet object in the sheets
                // map and not on the replaced one.
                ReportApplicationService.variableRetrive(fillTask, reports, fillTaskSpreadJsonObject.getJSONObject("sheets"));
            } else {
                // Writes the rows and shifts spans, validations and trailing rows using the
                // current area. The selector itself keeps its span.
                copyFillAreaStyleAndData(rptTplSheetData, fillTaskSheetData, reportFillAreaSelector, fastFillData);
                // The old span must be read before setSpanRow replaces it, because the difference
                // between the two spans is the number of rows added or removed.
                int fillOldSpanRow = reportFillAreaSelector.getSpanRow();
                reportFillAreaSelector.setSpanRow(fastFillData.size());
                if (fastFillData.size() > 0) {
                    int rowCount = fillTaskSheetData.getIntValue("rowCount");
                    LOG.info("small detail old table rptTplNumber = {} , rowCount = {}", rptTplNumber, rowCount);
                    // For example, rowCount 20, an old span of 1 and 3 data rows give 20 + (3 - 1)
                    // = 22. Fewer data rows than the old span lower the count.
                    int newRowCount = rowCount + (reportFillAreaSelector.getSpanRow() - fillOldSpanRow);
                    // A non-positive count cannot describe a sheet, so the fill stops with a
                    // business exception instead of being saved.
                    if (newRowCount <= 0) {
                        throw new KDBizException("detail table newRowCount <= 0");
                    }
                    LOG.info("small detail table rptTplNumber = {} , newRowCount = {}", rptTplNumber, newRowCount);
                    fillTaskSheetData.put("rowCount", newRowCount);
                }
            }
            // Persists the final area for this task and sheet: the expanded area after a fill, or
            // the template area after clearing.
            reportService.updateFillAreaWhenFillTask(reportFillAreaSelector.getAreaPoint(),fillTaskId,rptTplNumber);
        }
        // Every path that passes the guards reaches this, so stored user input for the task is
        // removed after any fill or clear.
        fillByUserInputService.delete(fillTaskId);
    }

    /**
     * "清空"后 需要把SpreadJson小明细单据体数据刷回完整复原数据
     * 故 只取报表小明细页签表体数据 替换"填报任务页签"的指标表体数据 其他属性保留
     *
     * @param rptTplSpreadJsonObject  报表
     * @param fillTaskSpreadJsonObject 填报任务
     * @param rptTplNumber             页签编码
     */
    private void reloadSmallDetailTabData(JSONObject rptTplSpreadJsonObject, JSONObject fillTaskSpreadJsonObject, String rptTplNumber) {
        JSONObject rptTplSheets = rptTplSpreadJsonObject.getJSONObject("sheets");
        JSONObject fillTaskSheets = fillTaskSpreadJsonObject.getJSONObject("sheets");

        // 获取任务内小明细原页签信息 获取原index 动态新增时会有index位置前移 需要把index替换回去
        JSONObject fillTaskSheetData = fillTaskSheets.getJSONObject(rptTplNumber);
        Integer fillTaskIndex = fillTaskSheetData.getInteger("index");

        // 替换为原报表小明细页签信息
        JSONObject rptTplSheetData = rptTplSheets.getJSONObject(rptTplNumber);
        // Only index and selection state are carried over from the task sheet. Everything else,
        // including data, spans and validations, comes from the template sheet.
        rptTplSheetData.put("index", fillTaskIndex);
        rptTplSheetData.put("isSelected", fillTaskSheetData.get("isSelected"));
        // The template's own sheet object is stored under the same key, so the task's sheets map
        // and the parsed template JSON now hold one shared object.
        fillTaskSheets.put(rptTplNumber, rptTplSheetData);
    }


    /**
     * 填报任务填充范围扩大 小明细从报表sheet页复制填报区域 拷贝到填报任务资料中
     *
     * @param sheetDataByRpt         报表sheet数据
     * @param sheetDataBySheetName   填报任务sheet数据
     * @param fillSelector           填充范围
     * @param fillData               填充的数据
     */
    private void copyFillAreaStyleAndData(JSONObject sheetDataByRpt, JSONObject sheetDataBySheetName, SpreadSelector fillSelector,
                                          List<List<String>> fillData) {
        // A sheet without spans yields null, which resetSpansWithFillArea accepts by doing
        // nothing.
        JSONArray pendSpans = Objects.isNull(sheetDataBySheetName.getJSONArray("spans")) ? null :
                sheetDataBySheetName.getJSONArray("spans");
        // Spans are shifted first, using the area's end row and height from before any row is inserted.
        resetSpansWithFillArea(pendSpans, fillSelector.getEndRow(), fillData.size(), fillSelector.getSpanRow());
        JSONObject sheetData = sheetDataBySheetName.getJSONObject("data");
        JSONObject dataTables = sheetData.getJSONObject("dataTable");
        JSONObject sheetDataRpt = sheetDataByRpt.getJSONObject("data");
        JSONObject dataTablesRpt = sheetDataRpt.getJSONObject("dataTable");
        int startRow = fillSelector.getStartRow();
        int endRow = fillSelector.getEndRow();
        int startCol = fillSelector.getStartCol();
        int spanCol = fillSelector.getSpanCol();
        int insertRowSize = fillData.size();
        int dataCount = 0;
        LOG.info("copyFillAreaStyleAndData startRow:{} startCol:{} endRow:{} spanCol:{}", startRow, startCol, endRow, spanCol);
        //把填充区域结束行后的行取出缓存一下
        JSONObject stdRow = null;
        // Rows after the area are cached by reference before the loop below overwrites keys from
        // endRow + 1 onward. Keys are read from endRow + 1 up to the highest row key; a row the
        // dataTable skips is cached as null, which keeps the rows after it at their distance.
        List<JSONObject> stdRowList = new ArrayList<>(10);
        int maxRow = dataTables.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1);
        for (int row = endRow + 1; row <= maxRow; row++) {
            stdRowList.add(dataTables.getJSONObject(String.valueOf(row)));
        }
        // Maps a column to the formula in the template's start row. It is filled on the start-row
        // pass, so later rows can find it.
        Map<Integer, String> formulaDict = Maps.newHashMapWithExpectedSize(16);
        //TODO 计算行与行位置的合并项，单元格如果本身是变量设置也要删掉，如果备注，样式等也要确定拷贝
        for (int row = startRow; row < startRow + insertRowSize; row++) {
            //如果越过填充区域的结束行，就要用标准行样式，将其插入
            if (row >= endRow + 1) {
                // The standard row is built once, from the template's start row, with variable
                // placeholders removed. That removal edits the template's own row object. Each
                // inserted row gets its own clone, so rows do not share JSON objects.
                if (stdRow == null) {
                    stdRow = dataTablesRpt.getJSONObject(String.valueOf(startRow));
                    for (int col = startCol; col < startCol + spanCol; col++) {
                        JSONObject colData = stdRow.getJSONObject(String.valueOf(col));
                        String spreadColVal = colData.getString("value");
                        if (HRStringUtils.isNotEmpty(spreadColVal) && RptTplVarService.getInstance().isMatchVar(spreadColVal)) {
                            colData.remove("value");
                        }
                    }
                }
                JSONObject cloneStdRow = (JSONObject) HRObjectUtils.cloneByStream(stdRow);
                dataTables.put(String.valueOf(row), cloneStdRow);
            } else if (row == startRow) {
                JSONObject startRowData = dataTablesRpt.getJSONObject(String.valueOf(startRow));
                for (int col = startCol; col < startCol + spanCol; col++) {
                    JSONObject colData = startRowData.getJSONObject(String.valueOf(col));
                    String formula = colData.getString("formula");
                    if (!HRStringUtils.isEmpty(formula)) {
                        formulaDict.put(col, formula);
                    }
                }
            }
            JSONObject rowVal = dataTables.getJSONObject(String.valueOf(row));
            // A missing row gets no values, but dataCount still advances, which keeps data rows
            // aligned with sheet rows.
            if (rowVal != null) {
                List<String> cols = fillData.get(dataCount);
                int colIndex = 0;
                for (int col = startCol; col < startCol + spanCol; col++) {
                    JSONObject colData = rowVal.getJSONObject(String.valueOf(col));
                    // An empty cell is skipped; its data column is not written.
                    if (HRMapUtils.isEmpty(colData)) {
                        LOG.warn("FastAutoFillWriteService.copyFillAreaStyleAndData cell is null row is {} col is {}", row, col);
                        colIndex++;
                        continue;
                    }
                    String formula = formulaDict.get(col);
                    // Below the start row, a column whose template start-row cell has a formula
                    // gets that formula moved to the current row and receives no data value. At
                    // the start row itself such a cell takes the value path.
                    if (HRStringUtils.isNotEmpty(formula) && row > startRow) {
                        String newFormula = ExcelRowFormulaUpdater.updateFormulaForRow(formula, startRow, row);
                        colData.put("formula", newFormula);
                    } else {
                        //判断是否为变量，若为变量则不需要赋值进value字段
                        String spreadColVal = colData.getString("value");
                        // Template variable placeholders are cleared instead of overwritten. An
                        // empty data value also clears the cell. A data row shorter than the area
                        // leaves the remaining cells as they were.
                        if (HRStringUtils.isNotEmpty(spreadColVal) && RptTplVarService.getInstance().isMatchVar(spreadColVal)) {
                            colData.remove("value");
                        } else if (colIndex < cols.size()) {
                            String cellValue = cols.get(colIndex);
                            if (HRStringUtils.isEmpty(cellValue)) {
                                colData.remove("value");
                            } else {
                                largeDetailRptService.putCellValue(colData, "value", cellValue);
                            }
                        }
                    }
                    // Advances for every column, so data column n always maps to sheet column
                    // startCol + n.
                    colIndex++;
                }
            }
            dataCount++;
        }

        //把数据扩大后，对于validation 进行范围延长处理
        JSONArray validations = sheetDataBySheetName.getJSONArray("validations");
        // Called with the original selector, whose span is still the old height, so the check
        // inside can tell whether the height changed.
        extendValidationRanges(validations, insertRowSize, fillSelector);

        // Example: startRow 5 and three data rows give endRowNum 7. Every key above 7 is dropped,
        // and the rows cached from keys 6 onward are put back from key 8 onward.
        int endRowNum = startRow + insertRowSize-1;
        //将多余行剔除，将缓存的原结束行以后的行重新添加到末尾
        dataTables.entrySet().removeIf(entry -> Integer.parseInt(entry.getKey()) > endRowNum);
        for (int row = 0; row < stdRowList.size(); row++) {
            if (stdRowList.get(row) != null) {
                dataTables.put(String.valueOf(endRowNum + row + 1), stdRowList.get(row));
            }
        }
    }

    /**
     * extendValidationRanges将数据扩大后 对于validation 进行范围延长处理
     * @param validations         validation list
     * @param insertRowSize       插入的长度
     * @param fillSelector        填充范围（row,col,rowCount,colCount）
     */
    public void extendValidationRanges(JSONArray validations, int insertRowSize, SpreadSelector fillSelector) {
        if (HRCollUtil.isEmpty(validations)) {
            return;
        }
        // An unchanged height means no range needs stretching.
        if (insertRowSize == fillSelector.getSpanRow()) {
            LOG.info("FastAutoFillWriteService.extendValidationRanges insertRowSize==fillSelector,{}", insertRowSize);
            return;
        }
        //重新插值一份区域 与validation进行碰撞
        SpreadSelector newFillSelector = new SpreadSelector(fillSelector.getAreaPointStr());
        newFillSelector.setSpanRow(insertRowSize);

        for (Object validation : validations) {
            JSONObject validJson = (JSONObject)validation;
            String ranges = validJson.getString("ranges");
            // Each range is recomputed first. The new range is kept only if some part of it lies
            // in the resized fill area.
            String calRanges = calculateNewValidation(ranges, insertRowSize);
            if (isInFillSelector(calRanges, newFillSelector)) {
                //将原区域进行延展
                validJson.put("ranges", calRanges);
                //动态新增时 也需要将condition中的ranges中的rowCount 进行同样的行数延展
                JSONArray conditionRanges = ((JSONObject)validation).getJSONObject("condition").getJSONArray("ranges");
                for (Object o : conditionRanges) {
                    JSONObject condition = (JSONObject)o;
                    condition.put("rowCount", insertRowSize);
                }
            }
        }
    }

    /**
     * isInFillSelector 计算出来的填充范围数据区域 是否位于指定区域内
     * @param calRanges 判断是否处于该区域内
     * @param fillSelector 执行区域
     * @return boolean 是否交叉
     */
    private boolean isInFillSelector(String calRanges, SpreadSelector fillSelector) {
        // Parts are separated by a comma and a space, and each part must contain a colon.
        // calculateNewValidation always emits start:end pairs, so its output meets this.
        String[] split = calRanges.split(", ");
        for (String xyPos : split) {
            String[] xyRanges = xyPos.split(":");
            Point start = ExcelUtils.pos2Point(xyRanges[0]);
            Point end = ExcelUtils.pos2Point(xyRanges[1]);
            // The constructor receives each corner's y before its x.
            SpreadSelector dropDownPos = new SpreadSelector(start.y,start.x,end.y,end.x);
            // Returns on the first part found in the area, so one matching part is enough to
            // stretch the whole validation.
            if (dropDownPos.checkIsInArea(fillSelector)) {
                return true;
            }
        }
        return false;
    }

    /**
     * calculateNewValidation 计算新的validation范围
     * @param ranges 校验规则范围
     * @param insertRowSize 插入的长度
     * @return String
     */
    public String calculateNewValidation(String ranges, int insertRowSize) {
        // A single range keeps its start cell and the column of its end cell. The end row is the
        // start row plus insertRowSize less one.
        if (ranges.contains(":") && !ranges.contains(", ")) {
            String[] xyRanges = ranges.split(":");
            Point start = ExcelUtils.pos2Point(xyRanges[0]);
            Point end = ExcelUtils.pos2Point(xyRanges[1]);
            String endPos = ExcelUtils.xy2Pos(end.x, start.y + insertRowSize - 1);
            String startPos = ExcelUtils.xy2Pos(start.x, start.y);
            return startPos + ":" + endPos;
        } else if (ranges.contains(", ")){
            // A comma list is handled part by part through recursion, and the results are joined
            // again with a comma and a space.
            String[] splitByComma = ranges.split(", ");
            //如果A1, A2, A3,则视为3个区域
            StringBuilder newRanges = new StringBuilder();
            LOG.info("FastAutoFillWriteService.calculateNewValidation.newRanges = {}", newRanges);
            for (String pos : splitByComma) {
                if (pos.contains(":")) {
                    String[] xyRanges = pos.split(":");
                    Point start = ExcelUtils.pos2Point(xyRanges[0]);
                    Point end = ExcelUtils.pos2Point(xyRanges[1]);
                    // A part whose start and end share a row is split into its cells, each
                    // stretched on its own into a one-column range. Taller parts are stretched as
                    // one range.
                    if (start.y == end.y) {
                        for (int x = start.x; x <= end.x; x++) {
                            String newPos = calculateNewValidation(ExcelUtils.xy2Pos(x, start.y), insertRowSize);
                            newRanges.append(newPos).append(", ");
                        }
                    } else {
                        String newPos = calculateNewValidation(pos, insertRowSize);
                        newRanges.append(newPos).append(", ");
                    }
                } else {
                    String newPos = calculateNewValidation(pos, insertRowSize);
                    newRanges.append(newPos).append(", ");
                }
            }
            LOG.info("FastAutoFillWriteService.calculateNewValidation.newRanges after = {}", newRanges);
            //去尾
            String newRangesStr = newRanges.toString();
            // Every part appends a trailing separator, which is cut off here. A result of two
            // characters or fewer is returned unchanged.
            if (newRangesStr.length() > 2) {
                newRangesStr = newRangesStr.substring(0, newRangesStr.lastIndexOf(", "));
            }
            return newRangesStr;
        } else {
            //单个单元格
            Point point = ExcelUtils.pos2Point(ranges);
            String endPos = ExcelUtils.xy2Pos(point.x, point.y + insertRowSize - 1);
            String startPos = ExcelUtils.xy2Pos(point.x, point.y);
            return startPos + ":" + endPos;
        }
    }

    /**
     * getSpansInFillArea 获取范围中所有的合并区域
     * @param pendSpans 合并区域
     * @param fillSelector 范围
     * @return List<JSONObject> 获取合并区域中的一部分
     */
    private List<JSONObject> getSpansInFillArea(JSONArray pendSpans, SpreadSelector fillSelector) {
        List<JSONObject> inFillSpans  = Lists.newArrayListWithExpectedSize(10);
        for (Object pendSpan : pendSpans) {
            JSONObject span = (JSONObject)pendSpan;
            // Builds the same row:col:rowCount:colCount string form this class uses for single
            // cells. A span is kept when it lies within the area.
            String spanAreaPoint = span.getInteger("row") + ":" + span.getInteger("col") + ":" + span.getInteger("rowCount") + ":" + span.getInteger("colCount");
            SpreadSelector spanSelector = new SpreadSelector(spanAreaPoint);
            if (spanSelector.checkIsInArea(fillSelector)) {
                inFillSpans.add(span);
            }
        }
        return inFillSpans;
    }

    /**
     * resetSpansWithFillArea
     * 填充区域结束行之后的合并区域，行号随填充数据行数下移
     * @param pendSpans 合并区域
     * @param oldSpanRow 填充区域原行数
     */
    private void resetSpansWithFillArea(JSONArray pendSpans, int endRow, int fillDataSize, int oldSpanRow) {
        if (pendSpans == null) {
            return;
        }
        for (Object pendSpan : pendSpans) {
            JSONObject span = (JSONObject) pendSpan;
            // Only spans that start below the old end row move, by fillDataSize - oldSpanRow. For
            // example, with endRow 5, an old height of 1 and 3 data rows, a span at row 8 moves to
            // row 10. Empty data moves nothing.
            if (span.getInteger("row") > endRow && fillDataSize > 0) {
                span.put("row", span.getInteger("row") + fillDataSize - oldSpanRow);
            }
        }
    }

    /**
     * deviationSpans
     * 将起始行为stdCount的合并区域复制一份到插入行
     * @param spansInFillArea 合并区域中的一部分
     * @param insertRow       插入的行
     * @param pendSpans       整体合并区域集合
     */
    private void deviationSpans(List<JSONObject> spansInFillArea, int insertRow, JSONArray pendSpans, int stdCount){
        for (JSONObject span : spansInFillArea) {
            JSONObject newSpan = (JSONObject) HRObjectUtils.cloneByStream(span);
            Integer rowCount = newSpan.getInteger("rowCount");
            Integer spanStartRow = newSpan.getInteger("row");
            int spanEndRow = rowCount + spanStartRow - 1;
            //只有合并区域起始行等于stdCount时，视为需要插值连接的区域
            if (stdCount > spanEndRow || stdCount > spanStartRow || stdCount != spanStartRow) {
                continue;
            }
            newSpan.put("row", insertRow);
            pendSpans.add(newSpan);
        }
    }

    /**
     * 填充数据到大明细表
     * 大明细表写入数据采用写文件方式
     *
     * @param rptTplNumber       报表模板编码
     * @param fillDataList       待写入的数据
     * @param rptInfoByFillTask  报表模板对应的填报信息
     * @param rapidAccessDto     数据源
     */
    public void fillDataToBigDetailTable(String rptTplNumber, List<List<String>> fillDataList,
                                         RptInfoByFillTask rptInfoByFillTask, RapidAccessDto rapidAccessDto) {
        // A null list is treated as empty, so the fill area is still recorded below.
        if (null == fillDataList) {
            fillDataList = Lists.newArrayListWithExpectedSize(10);
        }
        String fillAreaStr = rptInfoByFillTask.getRptTplFillArea();
        if (HRStringUtils.isEmpty(fillAreaStr)) {
            LOG.warn("FastAutoFillWriteService.fillDataToBigDetailTable rptTplFillArea is null");
            return;
        }
        SpreadSelector rptTplFillSelector = new SpreadSelector(fillAreaStr);
        // The area only grows. Fewer data rows than the template span keep the template height.
        if (fillDataList.size() > rptTplFillSelector.getSpanRow()) {
            rptTplFillSelector.setSpanRow(fillDataList.size());
        }

        // TX.required joins or starts a transaction. Any failure marks it for rollback and is
        // rethrown, so the area update is undone if writing fails.
        try (TXHandle txHandle = TX.required()) {
            try {
                long fillTaskId = rptInfoByFillTask.getFillTaskId();
                // Runs before the empty check, so an empty fill still commits the area.
                ReportService.ins().updateFillAreaWhenFillTask(rptTplFillSelector.getAreaPoint(), fillTaskId, rptTplNumber);
                if (HRCollUtil.isEmpty(fillDataList)) {
                    LOG.warn("FastAutoFillWriteService.fillDataToBigDetailTable fillDataList is null");
                    return;
                }

                //大明细按系统参数中的最大行数拆分文件，依次写入
                Integer fileMaxNum = systemParamService.getFilemaxnum();
                // The limit must be positive, since it is also the divisor below. Example: 2500
                // rows with a limit of 1000 give chunks of rows 0 to 999, 1000 to 1999 and 2000 to
                // 2499.
                if (fileMaxNum >= fillDataList.size()) {
                    largeDetailFile(fillDataList, rptTplNumber, fillTaskId, rapidAccessDto);
                } else {
                    int fileLineCount = fillDataList.size();
                    int forEachTime = fileLineCount / fileMaxNum;
                    int lastTimeLines = fileLineCount % fileMaxNum;
                    for (int i = 0; i < forEachTime; i++) {
                        // subList returns views of the caller's list, so any in-place change a
                        // formatting service makes reaches that list.
                        List<List<String>> splitFillDataList = fillDataList.subList(i * fileMaxNum, fileMaxNum * (i + 1));
                        largeDetailFile(splitFillDataList, rptTplNumber, fillTaskId, rapidAccessDto);
                    }
                    if (lastTimeLines > 0) {
                        List<List<String>> splitFillDataList = fillDataList.subList(forEachTime * fileMaxNum, forEachTime * fileMaxNum + lastTimeLines);
                        largeDetailFile(splitFillDataList, rptTplNumber, fillTaskId, rapidAccessDto);
                    }
                    reportService.updateFillAreaWhenFillTask(rptTplFillSelector.getAreaPoint(), fillTaskId, rptTplNumber);
                }
            } catch (Throwable th) {
                txHandle.markRollback();
                throw th;
            }
        }
    }

    /**
     * Converts one chunk into a map from sheet number to row arrays and saves it as one file for
     * the task.
     */
    private void largeDetailFile(List<List<String>> fillDataList, String rptTplNumber, long fillTaskId, RapidAccessDto rapidAccessDto) {
        Map<String, List<String[]>> writeParams = Maps.newHashMapWithExpectedSize(fillDataList.size());
        List<String[]> writeStrData = Lists.newArrayListWithExpectedSize(fillDataList.size());
        // 获取数据源对应的格式化扩展服务
        IAutoFillFormatDataService fillFormatDataService = SoehrrExtServiceManager.getAutoFillFormatData(rapidAccessDto.getDataSource());
        //格式化数据
        if (Objects.nonNull(fillFormatDataService)) {
            fillFormatDataService.bigDetailAutoFillFormatData(fillDataList, rapidAccessDto);
        }
        // The list goes into the map before it is filled. The map holds this same list, so the
        // rows added below are included.
        writeParams.put(rptTplNumber, writeStrData);
        for (int index = 0; index < fillDataList.size(); index++) {
            List<String> cols = fillDataList.get(index);
            // A row with fewer cells gives a shorter array. It is not padded to the area width.
            String[] newCols = cols.toArray(new String[0]);
            writeStrData.add(index, newCols);
        }

        largeDetailRptService.saveDetFileForParseExcel(fillTaskId, writeParams, "soehrr_detailfilltask");
    }

    /**
     * 解析并将数据填入执行范围
     *
     * @param rptTplNumber      页签编码
     * @param sheetDataBySheetName   填充的sheet任务
     * @param fillData           填充的数据
     * @param fillSelector           填充范围
     */
    private void parseAndSetColsData(String rptTplNumber, JSONObject sheetDataBySheetName, List<List<String>> fillData,
                                     SpreadSelector fillSelector, List<SpreadSelector> notQuickFillAreas, boolean hasRowCondition) {
        JSONObject sheetData = sheetDataBySheetName.getJSONObject("data");
        JSONObject dataTables = sheetData.getJSONObject("dataTable");

        int startRow = fillSelector.getStartRow();
        int startCol = fillSelector.getStartCol();
        // -1 means no cell has been filled yet. setColsData returns the updated value, so this
        // state carries from row to row.
        int firstFillRow = -1;
        LOG.info("parseAndSetColsData rptTplNumber: {} startRow:{} startCol:{}",rptTplNumber, startRow, startCol);

        // 逐行填入sheetJson中的data - dataTable
        for (int row = startRow; row < fillData.size() + startRow; row++) {
            firstFillRow = setColsData(rptTplNumber, fillData, dataTables, startRow, row, startCol, notQuickFillAreas, hasRowCondition, firstFillRow);
        }
    }

    /**
     * setColsData将数据填入指定的cell
     * @param rptTplNumber      页签编码
     * @param fillData           填充的数据
     * @param dataTables        sheetJson中的数据 data - dataTable
     * @param startRow            开始行
     * @param row                当前行
     * @param startCol                开始列
     */
    private int setColsData(String rptTplNumber, List<List<String>> fillData, JSONObject dataTables,
                            int startRow, int row, int startCol, List<SpreadSelector> notQuickFillAreas, boolean hasRowCondition, int firstFillRow) {
        // Without row conditions, every row before the first written cell uses the first data row;
        // after that, rows use data by offset. Example: startRow 10, three data rows, and all of
        // row 10 blocked. Rows 10 and 11 both use data row 0. Row 11 is written and sets
        // firstFillRow to 11, so row 12 uses data row 2.
        List<String> cols = fillData.get(row-startRow);
        if (!hasRowCondition && firstFillRow == -1) {
            LOG.info("setColsData hasRowCondition false");
            cols = fillData.get(0);
        }
        JSONObject rowVal = dataTables.getJSONObject(String.valueOf(row));
        // A missing target row aborts the fill with a business exception. Rows already written
        // stay changed.
        if (Objects.isNull(rowVal)) {
            LOG.error("setColsData rowVal is null");
            throw new KDBizException("setColsData rowVal is null");
        }
        int colIndex = 0;
        // The number of columns comes from the data row, not from the fill area, so the width
        // written follows each data row.
        for (int col = startCol; col < startCol + cols.size(); col++) {
            JSONObject colData = rowVal.getJSONObject(String.valueOf(col));
            if (HRMapUtils.isEmpty(colData)) {
                LOG.warn("FastAutoFillWriteService.setColsData colData is null rptTplNumber is {},row = {},col = {}", rptTplNumber, row, col);
            } else {
                //如果填入得值不为空 则可填入下列逻辑
                String cellValue = cols.get(colIndex);
                // Empty values are skipped and leave the existing cell value in place, unlike the
                // detail copy, which clears the cell.
                if (!HRStringUtils.isEmpty(cellValue)) {
                    // Each cell is tested as a one-by-one area against the blocked areas. Any
                    // intersection skips the cell.
                    String areaPointStr = row + ":" + col + ":1:1";
                    SpreadSelector spreadSelector = new SpreadSelector(areaPointStr);
                    boolean shouldFill = true;
                    if (!CollectionUtils.isEmpty(notQuickFillAreas)) {
                        for (SpreadSelector selector : notQuickFillAreas) {
                            if (spreadSelector.checkIsIntersectArea(selector)) {
                                //相交区域 不可填充
                                shouldFill = false;
                                break;
                            }
                        }
                    }
                    if (!shouldFill) {
                        LOG.info("setColsData should not fill areaPointStr:{}", areaPointStr);
                    } else {
                        // firstFillRow is set only by a cell that is actually written, so blocked
                        // or empty cells keep the first-data-row substitution going.
                        if (!hasRowCondition && firstFillRow == -1) {
                            LOG.info("setColsData firstFillRow:{}",row);
                            firstFillRow = row;
                        }

                        // 往cell中填入数据
                        largeDetailRptService.putCellValue(colData, "value", cellValue);
                    }
                }
            }
            // Advances even for missing or skipped cells, so data column n stays on sheet column
            // startCol + n.
            colIndex++;
        }
        return firstFillRow;
    }

    /**
     * Private, so the only instance is the one created by the holder below.
     */
    private FastAutoFillWriteService() {
    }

    /**
     * The holder class is initialized on the first ins() call. JVM class initialization then
     * creates the single instance lazily and exactly once.
     */
    private static class Instance {
        private static final FastAutoFillWriteService INSTANCE = new FastAutoFillWriteService();
    }

    public static FastAutoFillWriteService ins() {
        return FastAutoFillWriteService.Instance.INSTANCE;
    }
}
