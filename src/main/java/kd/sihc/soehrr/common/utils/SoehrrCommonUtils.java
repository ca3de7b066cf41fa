package kd.sihc.soehrr.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Helpers on spreadsheet JSON cells ({value, formula, style}).
 */
public class SoehrrCommonUtils {
    private SoehrrCommonUtils() {
    }

    /** The cell's value as text; empty when it has none. */
    public static String getCellValStr(JSONObject cell) {
        Object value = cell.get("value");
        return value == null ? "" : String.valueOf(value);
    }

    public static void putCellValue(JSONObject cell, String value) {
        cell.put("value", value);
    }
}
