package kd.sihc.soehrr.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a rule or formula expression into its operands, e.g. "S1!B13+S2!C4:C6" into "S1!B13" and "S2!C4:C6".
 */
public class ExpressionSplitor {
    private static final String SEPARATORS = "[+\\-*/()=<>,&^%\\s]+";

    /** One item per operand, in order; an operand that is no "sheet!cell" reference gives an empty item. */
    public static List<String> splitItem(String expression) {
        List<String> items = new ArrayList<>();
        for (String token : expression.trim().split(SEPARATORS)) {
            items.add(token.contains("!") ? token : "");
        }
        return items;
    }
}
