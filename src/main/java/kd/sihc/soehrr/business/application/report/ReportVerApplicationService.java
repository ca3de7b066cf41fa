/*
 * checkTask decompresses the task's content and runs every cached rule on it. checkCell runs only
 * the rules whose items name the edited cell of the active sheet, against a JSON the caller
 * supplies. Every rule goes through check, which builds a Parser. The Parser constructor tokenizes
 * the expression and replaces each sheet!ref item with its summed value at once, and holds() then
 * evaluates the tokens by recursive descent. A failed rule yields one error map per sheet it
 * names.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.Point;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

/**
 * Verifies the rules cached on the sheets (soehrr_rpttplverrule). A rule is an expression over "sheet!cell" items
 * (a range "sheet!B2:C3" gives the sum of its cells) with + - * / and brackets, and at most one comparison
 * (= == <> != > >= < <=); a rule without a comparison holds when its value is not 0. Empty or non-numeric
 * cells count as 0.
 */
public class ReportVerApplicationService {
    private static final String RULE_ENTITY = "soehrr_rpttplverrule";
    /**
     * Group 1 is the sheet, group 2 a cell or range with optional $ marks, group 3 an unsigned
     * number and group 4 an operator. The two-character comparisons are listed first, so ">=" is
     * not read as ">" then "=". Negative numbers come only through unary minus.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:([^\\s+\\-*/()=<>!,]+)!(\\$?[A-Za-z]+\\$?\\d+(?::\\$?[A-Za-z]+\\$?\\d+)?)"
            + "|(\\d+(?:\\.\\d+)?)|(>=|<=|<>|!=|==|[-+*/()=<>]))");

    /** Verifies every rule of the sheets on the task's content (trepcontent_tag). */
    public static ReportVerResult checkTask(DynamicObject fillTask, SpreadModelParam spreadModelParam) {
        JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(fillTask.getString("trepcontent_tag"));
        // A whole-task result has no edited cell, so its input param is null.
        ReportVerResult result = new ReportVerResult(null);
        for (RepValidatorDto rule : spreadModelParam.getSheetManager().<RepValidatorDto>getAllSheetRuleByEntity(RULE_ENTITY)) {
            check(rule, spreadJson, result);
        }
        return result;
    }

    /** One result per edited cell: the rules naming that cell of its sheet, verified on the given values. */
    public static List<ReportVerResult> checkCell(List<ReportVerParam> params, SpreadModelParam spreadModelParam, JSONObject modeSpreadJson) {
        List<RepValidatorDto> rules = spreadModelParam.getSheetManager().getAllSheetRuleByEntity(RULE_ENTITY);
        List<ReportVerResult> results = new ArrayList<>();
        for (ReportVerParam param : params) {
            ReportVerResult result = new ReportVerResult(param);
            for (RepValidatorDto rule : rules) {
                // cells expands range items, so an edit anywhere inside an item such as B2:C3 also
                // selects the rule.
                if (cellsBySheet(rule.getExpression()).getOrDefault(param.getActiveSheet(), new ArrayList<>()).stream()
                        .anyMatch(cell -> cell.getRow() == param.getR() && cell.getCol() == param.getC())) {
                    // All matching rules add to the same result, so one result can hold several
                    // errors and successes.
                    check(rule, modeSpreadJson, result);
                }
            }
            results.add(result);
        }
        return results;
    }

    private static void check(RepValidatorDto rule, JSONObject spreadJson, ReportVerResult result) {
        String expression = rule.getExpression();
        // An unparsable rule throws KDBizException out of check, which stops the remaining rules
        // and cells.
        if (new Parser(expression, spreadJson).holds()) {
            Map<String, Object> success = new HashMap<>();
            success.put(ReportVerResult.RULE, expression);
            result.getSuccess().add(success);
            return;
        }
        String message = HRStringUtils.isEmpty(rule.getDescription()) ? String.format(ResManager.loadKDString("校核公式“%s”不成立。",
                "ReportVerApplicationService_0", "sihc-soehrr-business"), expression) : rule.getDescription();
        // Sheets come in the order they first appear. For example, "S1!A1+S2!B1:B2=S1!C1" gives an
        // S1 error listing A1 and C1, and an S2 error listing both B cells.
        cellsBySheet(expression).forEach((sheet, cells) -> {
            Map<String, String> error = new HashMap<>();
            error.put(ReportVerResult.RULE, expression);
            error.put(ReportVerResult.ERROR_MESSAGE, message);
            error.put(ReportVerResult.ERROR_LEVEL, rule.getLevel());
            error.put(ReportVerResult.ERROR_SHEET_NUMBER, sheet);
            error.put(ReportVerResult.ERROR_CELLS, cells.stream().map(cell -> cell.getRow() + ":" + cell.getCol()).collect(Collectors.joining(",")));
            result.getErrors().add(error);
        });
    }

    /** The cells the rule's "sheet!cell" items name, by sheet. */
    private static Map<String, List<Cell>> cellsBySheet(String expression) {
        Map<String, List<Cell>> cellsBySheet = new LinkedHashMap<>();
        for (String item : ExpressionSplitor.splitItem(expression)) {
            if (!item.isEmpty()) {
                // The text before the first "!" is the sheet and the segment after it is the
                // reference. Repeated cells are kept, not merged.
                cellsBySheet.computeIfAbsent(item.split("!")[0].trim(), k -> new ArrayList<>()).addAll(cells(item.split("!")[1]));
            }
        }
        return cellsBySheet;
    }

    /** The cells of "B2" or "B2:C3". */
    private static List<Cell> cells(String ref) {
        // A single reference has one end, so from and to are then the same point.
        String[] ends = ref.trim().split(":");
        Point from = ExcelUtils.pos2Point(ends[0]);
        Point to = ExcelUtils.pos2Point(ends[ends.length - 1]);
        List<Cell> cells = new ArrayList<>();
        // Taking min and max makes C3:B2 give the same cells as B2:C3. Point.y is the row and x
        // the column, and cells are listed row by row.
        for (int r = Math.min(from.y, to.y); r <= Math.max(from.y, to.y); r++) {
            for (int c = Math.min(from.x, to.x); c <= Math.max(from.x, to.x); c++) {
                cells.add(new Cell().setRowAndCol(r, c));
            }
        }
        return cells;
    }

    private static BigDecimal value(JSONObject spreadJson, String sheetName, String ref) {
        // A missing sheets, sheet, data or dataTable node makes the item 0 instead of failing.
        JSONObject sheet = spreadJson.getJSONObject("sheets") == null ? null : spreadJson.getJSONObject("sheets").getJSONObject(sheetName);
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        BigDecimal sum = BigDecimal.ZERO;
        for (Cell cell : dataTable == null ? new ArrayList<Cell>() : cells(ref)) {
            JSONObject row = dataTable.getJSONObject(String.valueOf(cell.getRow()));
            JSONObject cellJson = row == null ? null : row.getJSONObject(String.valueOf(cell.getCol()));
            Object value = cellJson == null ? null : cellJson.get("value");
            try {
                // Values are trimmed before parsing, so " 12.50 " adds 12.50. "" and "abc" both
                // throw and add nothing.
                sum = sum.add(value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim()));
            } catch (NumberFormatException e) {
                // text counts as 0
            }
        }
        return sum;
    }

    /** Reads the tokens of a rule (values of its items and numbers as BigDecimal, operators as text) and evaluates it. */
    private static final class Parser {
        private final String expression;
        /**
         * Item values and numbers are stored as BigDecimal and operators as String. pos is the
         * index of the next unread token.
         */
        private final List<Object> tokens = new ArrayList<>();
        private int pos;

        Parser(String expression, JSONObject spreadJson) {
            this.expression = expression;
            String text = expression.trim();
            Matcher m = TOKEN.matcher(text);
            // Each match has to start exactly where the previous one ended. Any stray character,
            // such as "#", fails the match. Every alternative consumes at least one character, so
            // the loop always advances.
            for (int at = 0; at < text.length(); at = m.end()) {
                if (!m.region(at, text.length()).lookingAt()) {
                    throw bad();
                }
                // Cell values are read here, once, so holds() never touches the JSON.
                tokens.add(m.group(1) != null ? value(spreadJson, m.group(1), m.group(2))
                        : m.group(3) != null ? new BigDecimal(m.group(3)) : m.group(4));
            }
        }

        boolean holds() {
            // The grammar is sum [comparison sum]. With no comparison, "S!A1-S!A2" where both
            // cells are 5 evaluates to 0 and fails.
            BigDecimal left = sum();
            if (pos == tokens.size()) {
                return left.signum() != 0;
            }
            Object op = next();
            // The difference is rounded to 8 decimals before its sign is taken. For example, 1/3*3
            // gives 0.9999999999999999 under DECIMAL64, and its 1E-16 gap from 1 rounds to 0, so
            // "=" holds.
            int c = left.subtract(sum()).setScale(8, RoundingMode.HALF_UP).signum();
            // Leftover tokens fail, for example a second comparison in "A=B=C".
            if (pos != tokens.size()) {
                throw bad();
            }
            // A token in the operator place that is not a comparison, such as ")" in "1 ) 2",
            // reaches default.
            switch (String.valueOf(op)) {
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case "<>": case "!=": return c != 0;
                case "=": case "==": return c == 0;
                default: throw bad();
            }
        }

        /**
         * Addition and subtraction are left-associative, so 2-3-4 gives -5. term binds tighter
         * than sum.
         */
        private BigDecimal sum() {
            BigDecimal value = term();
            while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
                value = "+".equals(next()) ? value.add(term()) : value.subtract(term());
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = unary();
            while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
                // DECIMAL64 rounds to 16 significant digits, so a non-terminating quotient such as
                // 1/3 does not throw.
                value = "*".equals(next()) ? value.multiply(unary()) : value.divide(unary(), MathContext.DECIMAL64);
            }
            return value;
        }

        /**
         * Minus recurses, so "--2" is 2. There is no unary plus, so "+2" fails.
         */
        private BigDecimal unary() {
            Object token = next();
            if ("-".equals(token)) {
                return unary().negate();
            }
            if ("(".equals(token)) {
                BigDecimal value = sum();
                if (!")".equals(next())) {
                    throw bad();
                }
                return value;
            }
            if (token instanceof BigDecimal) {
                return (BigDecimal) token;
            }
            throw bad();
        }

        /**
         * Running out of tokens, as in "S!A1+", fails the parse here.
         */
        private Object next() {
            if (pos >= tokens.size()) {
                throw bad();
            }
            return tokens.get(pos++);
        }

        /**
         * The exception is returned rather than thrown, so callers can write throw bad() where the
         * compiler needs one.
         */
        private KDBizException bad() {
            return new KDBizException(String.format(ResManager.loadKDString("校核公式“%s”无法解析。",
                    "ReportVerApplicationService_1", "sihc-soehrr-business"), expression));
        }
    }
}
