package kd.sdk.sihc.soehrr.business.spread.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * Reads the workbook JSON ({sheets: {name: sheet}}).
 */
public class SpreadJsonHelper {

    /** The workbook of compressed content, with its sheets in grid order. */
    public static JSONObject getSpreadJsonByUncompress(String compressed) {
        return JSON.parseObject(GzipTools.uncompressJson(compressed), Feature.OrderedField);
    }

    public static JSONObject getSheets(JSONObject spreadJson) {
        return spreadJson.getJSONObject("sheets");
    }

    /** The sheet names in the order of the workbook's keys (parse with Feature.OrderedField to keep the grid order). */
    public static List<String> getOrderSheetNames(JSONObject spreadJson) {
        return new ArrayList<>(getSheets(spreadJson).keySet());
    }

    public static JSONObject getSheetDataBySheetName(JSONObject spreadJson, String sheetName) {
        return getSheets(spreadJson).getJSONObject(sheetName);
    }
}
