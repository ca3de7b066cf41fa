/*
 * An immutable value for one computed cell, set only by the constructor. ReportApplicationService
 * writes it into the sheet keyed by reportNumber, under the dataTable keys String.valueOf(rowNum)
 * and String.valueOf(colNum).
 */
package kd.sdk.sihc.soehrr.extpoint.filltask;

/**
 * A value an extension service computes for one cell of a fill task's sheet.
 */
public class FTReportCellValue {
    private final String reportNumber;
    private final int rowNum;
    private final int colNum;
    private final Object value;

    public FTReportCellValue(String reportNumber, int rowNum, int colNum, Object value) {
        this.reportNumber = reportNumber;
        this.rowNum = rowNum;
        this.colNum = colNum;
        this.value = value;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public int getRowNum() {
        return rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public Object getValue() {
        return value;
    }
}
