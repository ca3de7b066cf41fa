package kd.sihc.soehrr.business.application.fastautofill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

/**
 * Reads a quick-fill setting into filters and row and column conditions, and lays a calculation's result out as
 * the grid of the sheet's fill area.
 */
public class ReportQueryParserService {
    private static final ReportQueryParserService INSTANCE = new ReportQueryParserService();

    public static ReportQueryParserService ins() {
        return INSTANCE;
    }

    /** The report-level filter of the setting; null when it has none. */
    public QFilter getReportFilters(RapidAccessDto rapidAccessDto) {
        return toFilter(rapidAccessDto.getReportFilter());
    }

    /** The row conditions of the given sheet rows (all when rowNums is null), in row order. */
    public List<RowConditionDto> parseRowConditions(RapidAccessDto rapidAccessDto, int[] rowNums) {
        List<RowConditionDto> rows = new ArrayList<>();
        for (JSONObject row : rapidAccessDto.getRowConditions().toJavaList(JSONObject.class)) {
            int rowIndex = row.getIntValue("rowindex");
            if (rowNums == null || Arrays.stream(rowNums).anyMatch(r -> r == rowIndex)) {
                rows.add(new RowConditionDto(rowIndex, toFilter(row.getString("rowfilter"))));
            }
        }
        rows.sort(Comparator.comparingInt(RowConditionDto::getRowIndex));
        return rows;
    }

    /** The column conditions of the given sheet columns (all when colNums is null), in column order. */
    public List<ColConditionDto> parseColConditions(RapidAccessDto rapidAccessDto, int[] colNums) {
        List<ColConditionDto> cols = new ArrayList<>();
        for (JSONObject col : rapidAccessDto.getColConditions().toJavaList(JSONObject.class)) {
            int colIndex = col.getIntValue("colindex");
            if (colNums == null || Arrays.stream(colNums).anyMatch(c -> c == colIndex)) {
                cols.add(new ColConditionDto(colIndex, "c" + colIndex, col.getString("caltype"), col.getString("colvalue"),
                        toFilter(col.getString("colfilter"))));
            }
        }
        cols.sort(Comparator.comparingInt(ColConditionDto::getColIndex));
        return cols;
    }

    /** The columns of a detail report, aligned with the columns of its data rows. */
    public List<ColConditionDto> parseDetailColConditions(RapidAccessDto rapidAccessDto, int[] colNums) {
        return parseColConditions(rapidAccessDto, colNums);
    }

    /**
     * The grid of the fill area: [i][j] is the text of sheet cell (fill row + i, fill column + j). A detail report
     * gives one grid row per data row; a statistics report gives the area's rows, each row condition on its sheet
     * row (0 where no data meets it), or, without row conditions, the totals on the first row.
     */
    public List<List<String>> parseReportData(RptInfoByFillTask rptInfoByFillTask, RapidAccessDto rapidAccessDto, List<RowConditionDto> rowConditions,
                                              List<ColConditionDto> colConditions, DataSet dataSet, CalculateInfo calculateInfo) {
        SpreadSelector area = new SpreadSelector(rptInfoByFillTask.getFillArea());
        List<List<String>> grid = new ArrayList<>();
        try (DataSet data = dataSet) {
            if (rapidAccessDto.getRptTypeEnum() == RptTypeEnum.DETAIL) {
                for (Row row : data) {
                    grid.add(gridRow(area, colConditions, row));
                }
                return grid;
            }
            for (int i = 0; i < area.getSpanRow(); i++) {
                grid.add(new ArrayList<>(Collections.nCopies(area.getSpanCol(), "")));
            }
            boolean grouped = calculateInfo.hasRowFilter();
            if (grouped) {
                for (RowConditionDto rowCondition : rowConditions) {
                    int r = rowCondition.getRowIndex() - area.getStartRow();
                    if (rowCondition.getqFilter() != null && r >= 0 && r < grid.size()) {
                        colConditions.forEach(col -> put(grid.get(r), area, col, "0"));
                    }
                }
            }
            for (Row row : data) {
                int r = grouped ? Integer.parseInt(row.getString("finalgroup")) - area.getStartRow() : 0;
                if (r >= 0 && r < grid.size()) {
                    colConditions.forEach(col -> put(grid.get(r), area, col, text(row.get(col.getColKey()))));
                }
                if (!grouped) {
                    break;
                }
            }
        }
        return grid;
    }

    private static List<String> gridRow(SpreadSelector area, List<ColConditionDto> cols, Row row) {
        List<String> gridRow = new ArrayList<>(Collections.nCopies(area.getSpanCol(), ""));
        cols.forEach(col -> put(gridRow, area, col, text(row.get(col.getColKey()))));
        return gridRow;
    }

    private static void put(List<String> gridRow, SpreadSelector area, ColConditionDto col, String text) {
        int c = col.getColIndex() - area.getStartCol();
        if (c >= 0 && c < gridRow.size()) {
            gridRow.set(c, text);
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }

    /** A filter saved as a JSON array of {field, cp, value}, all of which must hold; null for none. */
    private static QFilter toFilter(String filterJson) {
        if (HRStringUtils.isEmpty(filterJson)) {
            return null;
        }
        QFilter filter = null;
        for (JSONObject item : JSONArray.parseArray(filterJson, JSONObject.class)) {
            QFilter condition = new QFilter(item.getString("field"), item.getString("cp"), item.get("value"));
            filter = filter == null ? condition : filter.and(condition);
        }
        return filter;
    }
}
