package kd.sihc.soehrr.common.entity.fastaotufill;

import kd.bos.orm.query.QFilter;

/**
 * A column of a quick-fill report: its sheet column, the calculated field (colKey) and how it is computed (calType
 * "0": the rows meeting the filter are counted; "1": the source field colValue is summed; a detail column shows
 * colValue).
 */
public class ColConditionDto {
    private final int colIndex;
    private final String colKey;
    private final String calType;
    private final String colValue;
    private final QFilter qFilter;

    public ColConditionDto(int colIndex, String colKey, String calType, String colValue, QFilter qFilter) {
        this.colIndex = colIndex;
        this.colKey = colKey;
        this.calType = calType;
        this.colValue = colValue;
        this.qFilter = qFilter;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getColKey() {
        return colKey;
    }

    public String getCalType() {
        return calType;
    }

    public String getColValue() {
        return colValue;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    @Override
    public String toString() {
        return colKey + "(" + calType + ", " + colValue + ", " + qFilter + ")";
    }
}
