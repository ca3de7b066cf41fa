package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;

/**
 * Manual comments of a grid (each sheet's "comments", with their "text").
 */
public class AnnotationHelper {

    /** Marks each comment not yet marked by a comment type with the prefix of who is saving; gives the compressed grid. */
    public static String handManualComments(String spreadJson, String prefix) {
        if (HRStringUtils.isEmpty(spreadJson)) {
            return spreadJson;
        }
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        for (Object sheet : SpreadJsonHelper.getSheets(workbook).values()) {
            JSONArray comments = ((JSONObject) sheet).getJSONArray("comments");
            for (Object comment : comments == null ? new JSONArray() : comments) {
                String text = ((JSONObject) comment).getString("text");
                if (HRStringUtils.isNotEmpty(text) && Arrays.stream(CommentTypeEnum.values())
                        .noneMatch(type -> text.startsWith(type.getPrefix().getLocaleValue()))) {
                    ((JSONObject) comment).put("text", prefix + text);
                }
            }
        }
        return GzipTools.compressJson(workbook.toJSONString());
    }
}
