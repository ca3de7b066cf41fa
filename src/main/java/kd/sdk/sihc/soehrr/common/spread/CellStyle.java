/*
 * Wraps a cell's style JSON and maps each border's colour to an Excel palette index string.
 * borderColor reads the border object and rgb parses its colour into red, green and blue. The loop
 * then picks the standard-palette colour at the smallest squared distance. The constructor keeps
 * the given JSON object itself, so later changes to that object show through.
 */
package kd.sdk.sihc.soehrr.common.spread;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * The style of a cell as the spread JSON holds it. A border colour is given as "idx" and the hex index of the
 * nearest colour of the Excel palette, or null when the border is not set.
 */
public class CellStyle {
    private final JSONObject style;

    public CellStyle(JSONObject style) {
        this.style = style;
    }

    public JSONObject getStyleJsonObject() {
        return style;
    }

    public String getBBorderColor() {
        return borderColor("borderBottom");
    }

    public String getTBorderColor() {
        return borderColor("borderTop");
    }

    public String getLBorderColor() {
        return borderColor("borderLeft");
    }

    public String getRBorderColor() {
        return borderColor("borderRight");
    }

    private String borderColor(String key) {
        JSONObject border = style.getJSONObject(key);
        // A missing border object gives null. A border with no colour is parsed as black by rgb
        // and maps to the nearest palette colour to black.
        if (border == null) {
            return null;
        }
        int[] rgb = rgb(border.getString("color"));
        int best = HSSFColor.HSSFColorPredefined.BLACK.getIndex();
        // Starts at black with the largest possible distance, so any palette entry in range
        // replaces it. The TreeMap walks indices in ascending order and only a strictly smaller
        // distance wins, so ties keep the lower index.
        long bestDistance = Long.MAX_VALUE;
        for (Map.Entry<Integer, HSSFColor> entry : new TreeMap<>(HSSFColor.getIndexHash()).entrySet()) {
            // Only indices from PaletteRecord.FIRST_COLOR_INDEX to the end of the standard palette
            // count.
            if (entry.getKey() < PaletteRecord.FIRST_COLOR_INDEX || entry.getKey() >= PaletteRecord.FIRST_COLOR_INDEX + PaletteRecord.STANDARD_PALETTE_SIZE) {
                continue;
            }
            short[] triplet = entry.getValue().getTriplet();
            long distance = 0;
            for (int i = 0; i < 3; i++) {
                // Squared distance in RGB; for example #ff0000 against a (255,0,0) entry gives 0,
                // an exact match.
                distance += (long) (triplet[i] - rgb[i]) * (triplet[i] - rgb[i]);
            }
            if (distance < bestDistance) {
                best = entry.getKey();
                bestDistance = distance;
            }
        }
        // The hex is lowercase and unpadded, so index 10 becomes "idxa".
        return "idx" + Integer.toHexString(best);
    }

    /** "#rgb", "#rrggbb", "rgb(r,g,b)" or an Excel palette colour name; black when absent or another name. */
    private static int[] rgb(String color) {
        if (color == null || color.trim().isEmpty()) {
            return new int[3];
        }
        String c = color.trim().toLowerCase();
        if (c.startsWith("#")) {
            // "#f00" is doubled to "ff0000". Any other length takes the six characters after #, so
            // a shorter string throws StringIndexOutOfBoundsException.
            String hex = c.length() == 4 ? "" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3) : c.substring(1, 7);
            int v = Integer.parseInt(hex, 16);
            return new int[]{v >> 16 & 255, v >> 8 & 255, v & 255};
        }
        if (c.startsWith("rgb")) {
            // For "rgb(1, 2, 3)" the text between the brackets splits into 1, 2 and 3. Values are
            // not clamped to 0-255, and any parts past the third are ignored.
            String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
        }
        try {
            // Names match HSSFColorPredefined constants regardless of case, so "red" gives RED; an
            // unknown name falls back to black.
            short[] triplet = HSSFColor.HSSFColorPredefined.valueOf(c.toUpperCase()).getTriplet();
            return new int[]{triplet[0], triplet[1], triplet[2]};
        } catch (IllegalArgumentException e) {
            return new int[3];
        }
    }
}
