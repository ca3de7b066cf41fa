package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

/**
 * One CSV detail file written from a sheet of a fill-in form: the sheet's order, the file's URL in the file service
 * and the rows it holds.
 */
public class DetailFileData implements Serializable {
    private static final long serialVersionUID = 1L;
    private int sheetOrder;
    private String filePath;
    private int totalNum;
    private int startRow;
    private int endRow;

    public int getSheetOrder() {
        return sheetOrder;
    }

    public void setSheetOrder(int sheetOrder) {
        this.sheetOrder = sheetOrder;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }
}
