/*
 * Converts between 0-based column and row numbers and A1 references, in both directions.
 */
package kd.sdk.sihc.soehrr.common.util;

import kd.sdk.sihc.soehrr.common.spread.Point;

/**
 * A1-style cell references and 0-based points (x = column, y = row).
 */
public final class ExcelUtils {

    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        // Bijective base 26: x 0 is A, 25 is Z and 26 is AA, so xy2Pos(26, 0) gives "AA1".
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.append(y + 1).toString();
    }

    public static Point pos2Point(String pos) {
        String ref = pos.trim().replace("$", "").toUpperCase();
        int i = 0;
        int col = 0;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            col = col * 26 + ref.charAt(i++) - 'A' + 1;
        }
        // Dollar signs are stripped first, so "$B$3" gives x 1, y 2. A reference without letters
        // or without digits throws.
        if (i == 0 || i == ref.length()) {
            throw new IllegalArgumentException("not a cell reference: " + pos);
        }
        return new Point(col - 1, Integer.parseInt(ref.substring(i)) - 1);
    }

    private ExcelUtils() {
    }
}
