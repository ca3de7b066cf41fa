package kd.sdk.sihc.soehrr.common.datavali;

/**
 * One outcome of the shared check: the sheet and row it concerns, whether it passed, its error level ("-1": a
 * tip alone) and its message.
 */
public class ReportXcDataValiResult {
    private final String sheetName;
    private final int row;
    private final boolean success;
    private final String errorLevel;
    private final String error;

    public ReportXcDataValiResult(String sheetName, int row, boolean success, String errorLevel, String error) {
        this.sheetName = sheetName;
        this.row = row;
        this.success = success;
        this.errorLevel = errorLevel;
        this.error = error;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public String getError() {
        return error;
    }
}
