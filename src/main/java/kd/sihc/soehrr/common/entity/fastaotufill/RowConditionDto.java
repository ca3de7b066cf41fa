package kd.sihc.soehrr.common.entity.fastaotufill;

import kd.bos.orm.query.QFilter;

/**
 * A row of a grouped quick-fill report: its sheet row and the filter of the rows it groups.
 */
public class RowConditionDto {
    private final int rowIndex;
    private final QFilter qFilter;

    public RowConditionDto(int rowIndex, QFilter qFilter) {
        this.rowIndex = rowIndex;
        this.qFilter = qFilter;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The group value of the row in grouped results (finalgroup). */
    public String getRowKey() {
        return String.valueOf(rowIndex);
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    @Override
    public String toString() {
        return getRowKey() + "(" + qFilter + ")";
    }
}
