package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * The configuration of a report area whose cells a border command styles: the sheet (number and index in the
 * grid) and whether the cells are highlighted or given back their own style.
 */
public class RptAreaConf implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String sheetNumber;
    private final int sheetIndex;
    private final boolean highlight;

    public RptAreaConf(String sheetNumber, int sheetIndex, boolean highlight) {
        this.sheetNumber = sheetNumber;
        this.sheetIndex = sheetIndex;
        this.highlight = highlight;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
