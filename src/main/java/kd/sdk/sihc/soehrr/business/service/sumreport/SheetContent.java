package kd.sdk.sihc.soehrr.business.service.sumreport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The rows of one uploaded detail sheet, keyed by their unique sign (the unique-key column values joined by ","),
 * with the errors found while reading it. The CSV files it updates mark the signs they hold.
 */
public class SheetContent {
    private final String sheetNumber;
    private final List<Integer> uniCols;
    private boolean validTpl = true;
    private final Map<Integer, String> errors = new TreeMap<>();
    private final Map<String, Integer> signRows = new LinkedHashMap<>();
    private final Map<String, Map<Integer, CellContent>> signCells = new HashMap<>();
    private final Set<String> matchedSigns = new HashSet<>();

    public SheetContent(String sheetNumber, List<Integer> uniCols) {
        this.sheetNumber = sheetNumber;
        this.uniCols = uniCols;
    }

    public boolean isValidTpl() {
        return validTpl;
    }

    public void setValidTpl(boolean validTpl) {
        this.validTpl = validTpl;
    }

    /** Excel row number to error message. */
    public Map<Integer, String> getErrors() {
        return errors;
    }

    public void addError(int excelRow, String msg) {
        errors.put(excelRow, msg);
    }

    public void addRowContent(int excelRow, String uniSign, CellContent cell) {
        signRows.put(uniSign, excelRow);
        signCells.computeIfAbsent(uniSign, sign -> new HashMap<>()).put(cell.getCol(), cell);
    }

    /** The unique signs that no CSV line has matched, with their Excel row numbers. */
    public Map<String, Integer> getNomatchUnisignRowMap() {
        Map<String, Integer> result = new LinkedHashMap<>(signRows);
        result.keySet().removeAll(matchedSigns);
        return result;
    }

    List<Integer> getUniCols() {
        return uniCols;
    }

    /** The cells to write on the line with this sign, marking the sign matched; null when the sheet has none. */
    Map<Integer, CellContent> matchRow(String uniSign) {
        Map<Integer, CellContent> cells = signCells.get(uniSign);
        if (cells != null) {
            matchedSigns.add(uniSign);
        }
        return cells;
    }
}
