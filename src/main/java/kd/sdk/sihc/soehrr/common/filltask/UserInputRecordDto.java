/*
 * Read-only record of one value a user typed into a cell. dyConvert2Dto fills it from a
 * soehrr_fillbyuserinput row and the getters expose it. There are no setters, so that method is
 * the only way to populate it; a record built with the default constructor holds zeros and nulls.
 */
package kd.sdk.sihc.soehrr.common.filltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.report.dto.CacheDto;

/**
 * Cache record of a value a user typed into a fill-task cell (soehrr_fillbyuserinput).
 */
public class UserInputRecordDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    private int row;
    private int col;
    private String value;
    private long fillTaskId;
    private String sheetNumber;

    @Override
    public String getEntityId() {
        return "soehrr_fillbyuserinput";
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        // Columns r, c and v hold the cell position and its text, filltaskid holds the fill task
        // and sheetcombo holds the sheet number.
        row = obj.getInt("r");
        col = obj.getInt("c");
        value = obj.getString("v");
        fillTaskId = obj.getLong("filltaskid");
        sheetNumber = obj.getString("sheetcombo");
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getValue() {
        return value;
    }

    public long getFillTaskId() {
        return fillTaskId;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }
}
