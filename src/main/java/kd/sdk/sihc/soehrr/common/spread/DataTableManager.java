package kd.sdk.sihc.soehrr.common.spread;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;

/**
 * One sheet of a workbook: its JSON (data.dataTable by row and column) and its cache.
 */
public class DataTableManager {
    private final String sheetName;
    private final JSONObject sheet;
    private final CacheObjInvoker invoker;

    public DataTableManager(String sheetName, JSONObject sheet, CacheObjInvoker invoker) {
        this.sheetName = sheetName;
        this.sheet = sheet;
        this.invoker = invoker;
    }

    public String getSheetName() {
        return sheetName;
    }

    public CacheObjInvoker getInvoker() {
        return invoker;
    }

    /** The cell at row and column; a cell the sheet does not hold is a cell without style. */
    public Cell getCell(int row, int col) {
        Cell cell = new Cell().setRowAndCol(row, col);
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        JSONObject rowObj = dataTable == null ? null : dataTable.getJSONObject(String.valueOf(row));
        JSONObject cellObj = rowObj == null ? null : rowObj.getJSONObject(String.valueOf(col));
        if (cellObj != null && cellObj.get("style") instanceof JSONObject) {
            cell.setCellStyle(new CellStyle(cellObj.getJSONObject("style")));
        }
        return cell;
    }
}
