package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Verification borders of a fill task: the failing cells of a rule are recorded in their sheet's cache with the
 * style they had, and queued for highlighting; once the rule holds, the record is dropped and the cells are
 * queued to get their style back. The queue (clearList) is sent to the grid by the caller.
 */
public class FillTaskCheckStyleService {

    /** Records and queues the failing cells of each error, and shows the errors' messages as a tip. */
    public void recordBorderStyleAndDrawTip(ReportVerParam reportVerParam, SpreadModelParam spreadParam, long fillTaskId,
                                            List<String> orderSheetNames, ReportVerResult reportVerResult,
                                            List<Pair<RptAreaConf, List<List<Cell>>>> clearList) {
        for (Map<String, String> error : reportVerResult.getErrors()) {
            if (error.containsKey(ReportVerResult.ERROR_SHEET_NUMBER)) {
                recordBorderStyleByError(spreadParam, fillTaskId, error, clearList, orderSheetNames, reportVerParam.getSpreadJsonObject());
            }
        }
        spreadParam.getView().showTipNotification(reportVerResult.getErrors().stream()
                .map(error -> error.get(ReportVerResult.ERROR_MESSAGE)).distinct().collect(Collectors.joining("\n")));
    }

    public List<BorderStyleRecordDto> getAllBorderRecordInManager(SpreadModelParam spreadParam) {
        return spreadParam.getSheetManager().getAllSheetRuleByEntity(BorderStyleRecordDto.ENTITY);
    }

    /**
     * When a success entry is the record's rule, drops the record and queues its cells, but those another live
     * record of the sheet still holds, to get their style back.
     */
    public void reductionHighlightCell(List<Map<String, Object>> successList, BorderStyleRecordDto record, List<String> orderSheetNames,
                                       List<Pair<RptAreaConf, List<List<Cell>>>> clearList, List<BorderStyleRecordDto> allRecords) {
        if (record.getOperate() == OperateEnum.DELETE
                || successList.stream().noneMatch(success -> record.getRule().equals(success.get(ReportVerResult.RULE)))) {
            return;
        }
        record.setOperate(OperateEnum.DELETE);
        List<String> held = allRecords.stream().filter(other -> other.getOperate() != OperateEnum.DELETE
                        && other.getSheetNumber().equals(record.getSheetNumber()))
                .flatMap(other -> other.getCells().stream()).map(cell -> cell.getRow() + ":" + cell.getCol()).collect(Collectors.toList());
        List<Cell> cells = record.getCells().stream().filter(cell -> !held.contains(cell.getRow() + ":" + cell.getCol()))
                .collect(Collectors.toList());
        int sheetIndex = orderSheetNames.indexOf(record.getSheetNumber());
        if (sheetIndex >= 0 && !cells.isEmpty()) {
            clearList.add(Pair.of(new RptAreaConf(record.getSheetNumber(), sheetIndex, false), Collections.singletonList(cells)));
        }
    }

    /**
     * Records the error's cells of its sheet (once per rule and sheet) with their style in spreadJson, and queues
     * them for highlighting.
     */
    public void recordBorderStyleByError(SpreadModelParam spreadParam, long fillTaskId, Map<String, String> error,
                                         List<Pair<RptAreaConf, List<List<Cell>>>> clearList, List<String> orderSheetNames,
                                         JSONObject spreadJson) {
        String sheetNumber = error.get(ReportVerResult.ERROR_SHEET_NUMBER);
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvokerByName(sheetNumber);
        int sheetIndex = orderSheetNames.indexOf(sheetNumber);
        if (invoker == null || sheetIndex < 0) {
            return;
        }
        DataTableManager sheet = new DataTableManager(sheetNumber, spreadJson.getJSONObject("sheets").getJSONObject(sheetNumber), null);
        List<Cell> cells = Arrays.stream(error.get(ReportVerResult.ERROR_CELLS).split(","))
                .map(point -> new Cell().setRowAndCol(point)).map(cell -> sheet.getCell(cell.getRow(), cell.getCol()))
                .collect(Collectors.toList());
        String rule = error.get(ReportVerResult.RULE);
        if (getAllBorderRecordInManager(spreadParam).stream().noneMatch(r -> r.getRule().equals(rule) && r.getSheetNumber().equals(sheetNumber))) {
            BorderStyleRecordDto record = new BorderStyleRecordDto(fillTaskId, sheetNumber, rule, cells);
            record.setOperate(OperateEnum.ADD);
            invoker.setCacheDto(record);
            sheetManager.setSheetCache(spreadParam.getView());
        }
        clearList.add(Pair.of(new RptAreaConf(sheetNumber, sheetIndex, true), Collections.singletonList(cells)));
    }
}
