package kd.sdk.sihc.soehrr.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves a formula to another row as copying it down a column does: relative row references shift by the rows
 * moved, absolute ones ($1), sheet names, function names and quoted text stay.
 */
public final class ExcelRowFormulaUpdater {
    private static final Pattern REF = Pattern.compile("(\"[^\"]*\")|(?<![A-Za-z0-9_.$])(\\$?[A-Za-z]{1,3})(\\$?)(\\d+)(?![A-Za-z0-9_(!])");

    public static String updateFormulaForRow(String formula, int fromRow, int toRow) {
        Matcher m = REF.matcher(formula);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1) != null || !m.group(3).isEmpty() ? m.group()
                    : m.group(2) + (Integer.parseInt(m.group(4)) + toRow - fromRow);
            m.appendReplacement(out, Matcher.quoteReplacement(ref));
        }
        return m.appendTail(out).toString();
    }

    private ExcelRowFormulaUpdater() {
    }
}
