/*
 * A rectangle held as start row and column plus row and column counts, with end positions derived
 * rather than stored. Area points parse into it and getAreaPoint writes the same four-part form
 * back. The containment, overlap and same-size checks compare two rectangles through their
 * inclusive end rows and columns. Only spanRow can change after construction.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;

/**
 * A rectangular selection of 0-based cells; its area point is "row:col:rowCount:colCount".
 */
public class SpreadSelector implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int startRow;
    private final int startCol;
    private int spanRow;
    private final int spanCol;

    /** "row:col:rowCount:colCount"; "row:col" is one cell. */
    public SpreadSelector(String areaPoint) {
        String[] parts = areaPoint.split(":");
        startRow = Integer.parseInt(parts[0].trim());
        startCol = Integer.parseInt(parts[1].trim());
        // Missing counts default to 1, so "2:3" and "2:3:1:1" are the same single cell; any parts
        // past the fourth are ignored.
        spanRow = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1;
        spanCol = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 1;
    }

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        // Ends are inclusive, so rows 2 to 4 give spanRow 3.
        this.spanRow = endRow - startRow + 1;
        this.spanCol = endCol - startCol + 1;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    /**
     * Inclusive end, so start 2 with span 3 ends at row 4.
     */
    public int getEndRow() {
        return startRow + spanRow - 1;
    }

    public int getEndCol() {
        return startCol + spanCol - 1;
    }

    public int getSpanRow() {
        return spanRow;
    }

    /**
     * Changing the span moves the end row and changes the area point, equals and hashCode. A
     * selector stored in a hash set or map must therefore not be resized while it is there.
     */
    public void setSpanRow(int spanRow) {
        this.spanRow = spanRow;
    }

    public int getSpanCol() {
        return spanCol;
    }

    public String getAreaPoint() {
        return startRow + ":" + startCol + ":" + spanRow + ":" + spanCol;
    }

    public String getAreaPointStr() {
        return getAreaPoint();
    }

    /** Whether every cell of this selection lies inside the other. */
    public boolean checkIsInArea(SpreadSelector other) {
        // For example, 2:2:1:1 lies in 0:0:5:5, which covers rows and columns 0 to 4. A selector
        // equal to the other also counts as inside.
        return startRow >= other.startRow && getEndRow() <= other.getEndRow()
                && startCol >= other.startCol && getEndCol() <= other.getEndCol();
    }

    /** Whether the two selections share at least one cell. */
    public boolean checkIsIntersectArea(SpreadSelector other) {
        // Closed intervals on each axis, so rows 0 to 2 and rows 2 to 4 share row 2 and intersect.
        return startRow <= other.getEndRow() && other.startRow <= getEndRow()
                && startCol <= other.getEndCol() && other.startCol <= getEndCol();
    }

    /** Whether the two selections have as many rows and as many columns. */
    public boolean checkIsParallelArea(SpreadSelector other) {
        // Start positions are ignored; only the sizes are compared.
        return spanRow == other.spanRow && spanCol == other.spanCol;
    }

    /** The areas that contain this selection. */
    public List<AreaSettingDto> getListInArea(List<AreaSettingDto> areas) {
        // Keeps the input order, and parses each area's point again on every call.
        return areas.stream().filter(area -> checkIsInArea(area.convert2Selector())).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpreadSelector)) {
            return false;
        }
        SpreadSelector other = (SpreadSelector) o;
        return startRow == other.startRow && startCol == other.startCol && spanRow == other.spanRow && spanCol == other.spanCol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startRow, startCol, spanRow, spanCol);
    }

    @Override
    public String toString() {
        return getAreaPoint();
    }
}
