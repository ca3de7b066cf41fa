/*
 * Applies the formatting of a spreadsheet template, given as JSON, to the cells of an EasyExcel
 * export. The constructor reads every row of one sheet's dataTable and turns each cell's borders,
 * lock flag, font and horizontal centring into a WriteCellStyle. Header and footer rows are stored
 * by template row index, and the styles of the template data row are kept in one list. While the
 * sheet is written, setContentCellStyle maps each output row back to a template row. Rows before
 * the data block keep their index, rows inside the block share the template row's styles, and rows
 * after it are shifted back by the number of inserted rows.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.AbstractCellStyleStrategy;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.CellStyle;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class ReportExportCellWriteHandler extends AbstractCellStyleStrategy{
    /**
     * Index of the template row where inserted data rows begin.
     */
    private int tplStartRow;
    /**
     * Number of data rows written in place of the template row; used to shift footer rows back to
     * template indices.
     */
    private int totalInsertCount;
    private Map<Integer, List<WriteCellStyle>> headOrEndCellStyle; // 填充数据行之外的样式
    private List<WriteCellStyle> tplCellStyle; // 模板行的单元格样式，用于批量填充数据时的复用
    DataTableManager dataTableManager;
    public ReportExportCellWriteHandler(int tplStartRow, int tplEndRow, JSONObject spreadJson, int totalInsertCount, String sheetNum,boolean rptExistError) {
        this.tplStartRow=tplStartRow;
        this.totalInsertCount=totalInsertCount;
        //获取表格信息（模板）
        SheetManager sheet = new SheetManager(sheetNum, spreadJson, true);
        this.dataTableManager  = sheet.getSheet(sheetNum);
        this.tplCellStyle=Lists.newArrayListWithCapacity(16);
        this.headOrEndCellStyle=Maps.newHashMapWithExpectedSize(16);
        // The sheet is found at sheets → sheetNum → data → dataTable, and its rows are read by the
        // string keys "0", "1", … up to the highest row key. A row or cell the dataTable skips is
        // blank, so every row's styles run to the highest column key of the sheet.
        JSONObject esheets =spreadJson.getJSONObject("sheets");
        JSONObject eSheet =esheets.getJSONObject(sheetNum);
        JSONObject eData = eSheet.getJSONObject("data");
        JSONObject eDataTable = eData.getJSONObject("dataTable");
        int colCount = eDataTable.keySet().stream().mapToInt(row -> maxKey(eDataTable.getJSONObject(row)) + 1).max().orElse(0);
        int lastRow = maxKey(eDataTable);
        // 填入模板行数据，填充数据行之外的行数据
        for(int row =0;row<=lastRow;row++) {
            int rowColCount=colCount;
            // Every row except row 0 gets two extra style slots when the report has an error
            // column pair.
            if(rptExistError && row>0) {
                //如果有失败原因，该excel列数多了2列
                rowColCount+=2;
            }
            List<WriteCellStyle> writeCellStyleList=Lists.newArrayListWithExpectedSize(16);
            for (int col = 0; col < rowColCount; col++) {
                //获取列上的单元格对象
                Cell cell = dataTableManager.getCell(row, col);
                CellStyle cellStyleJson = cell.getCellStyle();
                WriteCellStyle cellStyle= new WriteCellStyle();
                // A cell without a style adds a null entry, which keeps each list position equal
                // to its column index for the get(columnIndex) lookups later.
                if(cellStyleJson!=null) {
                    JSONObject styleJsonObject = cellStyleJson.getStyleJsonObject();
                    // 设置边框样式
                    String borderBottomColor = cellStyleJson.getBBorderColor();
                    String borderTopColor = cellStyleJson.getTBorderColor();
                    String borderLeftColor = cellStyleJson.getLBorderColor();
                    String borderRightColor = cellStyleJson.getRBorderColor();
                    // A border is drawn only when its colour parses and the style JSON names that
                    // border, and it is always THIN whatever the template width.
                    Short borderBottomColorShort=getColorShort(borderBottomColor);
                    if(borderBottomColorShort!=null&&styleJsonObject.containsKey("borderBottom")) {
                        cellStyle.setBottomBorderColor(borderBottomColorShort);
                        cellStyle.setBorderBottom(BorderStyle.THIN);
                    }
                    Short borderTopColorShort=getColorShort(borderTopColor);
                    if(borderTopColorShort!=null&&styleJsonObject.containsKey("borderTop")) {
                        cellStyle.setTopBorderColor(borderTopColorShort);
                        cellStyle.setBorderTop(BorderStyle.THIN);
                    }
                    Short borderLeftColorShort=getColorShort(borderLeftColor);
                    if(borderLeftColorShort!=null&&styleJsonObject.containsKey("borderLeft")) {
                        cellStyle.setLeftBorderColor(borderLeftColorShort);
                        cellStyle.setBorderLeft(BorderStyle.THIN);
                    }
                    Short borderRightColorShort=getColorShort(borderRightColor);
                    if(borderRightColorShort!=null&&styleJsonObject.containsKey("borderRight")) {
                        cellStyle.setRightBorderColor(borderRightColorShort);
                        cellStyle.setBorderRight(BorderStyle.THIN);
                    }
                    //设置锁定 如果locked=true,单元格处于锁定状态
                    Boolean locked = styleJsonObject.getBoolean("locked");
                    // Only an explicit true is applied; false or absent leaves the default lock
                    // state.
                    if(locked!=null&&locked) {
                        cellStyle.setLocked(locked);
                    }

                    //设置字体
                    String font = styleJsonObject.getString("font");
                    if(!HRStringUtils.isEmpty(font)) {
                        WriteFont writeFont=new WriteFont();
                        writeFont.setFontName(font);
                        cellStyle.setWriteFont(writeFont);
                    }
                    //设置水平对齐方式
                    Integer hAlign = styleJsonObject.getInteger("hAlign");
                    // Only hAlign value 1 is mapped, to centre; any other value keeps the default
                    // alignment.
                    if(hAlign!=null&&hAlign.equals(1)) {
                        // 设置水平对齐（居中）
                        cellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
                    }

                }else {
                    cellStyle=null;
                }
                writeCellStyleList.add(cellStyle);
            }
            // Each row inside the template range replaces tplCellStyle, so if the range spans
            // several rows only the last row's styles are kept.
            if(row<tplStartRow||row>tplEndRow) {
                headOrEndCellStyle.put(row, writeCellStyleList);
            }else {
                this.tplCellStyle=writeCellStyleList;
            }
        }
    }

    /**
     * 按单元格所在区域（表头、模板数据行、表尾）套用模板中对应的单元格样式
     */
    @Override
    protected void setContentCellStyle(CellWriteHandlerContext context) {
        WriteCellData<?> firstCellData = context.getFirstCellData();
        if (firstCellData == null) {
            return;
        }
        // 当前单元格列
        Integer columnIndex = firstCellData.getColumnIndex();
        Integer rowIndex = firstCellData.getRowIndex();
        // Header rows sit before the inserted block, so the output row index is the template row
        // index.
        if(rowIndex<tplStartRow) {
            List<WriteCellStyle> writeCellStyleList = headOrEndCellStyle.get(rowIndex);
            if(writeCellStyleList!=null){
                WriteCellStyle writeCellStyle = writeCellStyleList.get(columnIndex);
                if(writeCellStyle!=null) {
                    firstCellData.setWriteCellStyle(writeCellStyle);
                }
            }
        }else if(rowIndex>tplStartRow+totalInsertCount-1) {
            // 表尾行：换算回模板中的行号
            int index=rowIndex-totalInsertCount+1;
            List<WriteCellStyle> writeCellStyleList = headOrEndCellStyle.get(index);
            if(writeCellStyleList!=null){
                WriteCellStyle writeCellStyle = writeCellStyleList.get(columnIndex);
                if(writeCellStyle!=null) {
                    firstCellData.setWriteCellStyle(writeCellStyle);
                }
            }
        }else {
            // Every inserted data row gets the same per-column styles, whatever its row index.
            if(!tplCellStyle.isEmpty()) {
                WriteCellStyle writeCellStyle = tplCellStyle.get(columnIndex);
                if (writeCellStyle != null) {
                    firstCellData.setWriteCellStyle(writeCellStyle);
                }
            }
        }
    }

    private static int maxKey(JSONObject json) {
        return json.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1);
    }

    private Short getColorShort(String color){
        if(!HRStringUtils.isEmpty(color)) {
            // 将字符串转换为十六进制整数
            return (short) Integer.parseInt(color.substring(3), 16);
        }
        return null;
    }

}
