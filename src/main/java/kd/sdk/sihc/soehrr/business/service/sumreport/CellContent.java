/*
 * An immutable value read from one sheet column. CsvCellUpdater writes it at index col of a CSV
 * line, and SheetContent keys a row's cells by col.
 */
package kd.sdk.sihc.soehrr.business.service.sumreport;

/**
 * A value read from a column of an uploaded detail sheet.
 */
public class CellContent {
    private final String sheetNumber;
    private final Integer col;
    private final Object value;

    public CellContent(String sheetNumber, Integer col, Object value) {
        this.sheetNumber = sheetNumber;
        this.col = col;
        this.value = value;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public Integer getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
