/*
 * A cell position with an optional style. The style is transient, so serializing a Cell keeps only
 * the row and column; BorderStyleRecordDto keeps styles in its own JSON string.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * A 0-based cell of a sheet, with its style when the sheet gives one.
 */
public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;
    private int row;
    private int col;
    private transient CellStyle cellStyle;

    /** "row:col". */
    public Cell setRowAndCol(String rowAndCol) {
        // "3:5" gives row 3, column 5. Text without a colon, or with a part that is not a number,
        // throws.
        String[] parts = rowAndCol.split(":");
        setRowAndCol(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        return this;
    }

    public Cell setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
        return this;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }
}
