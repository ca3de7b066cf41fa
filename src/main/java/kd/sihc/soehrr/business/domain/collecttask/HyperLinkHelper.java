package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * Hyperlinks of a grid's cells ("hyperlink": {url, ...}).
 */
public class HyperLinkHelper {

    /**
     * Drops the links without a url: the call-back links the page puts on fast-fill cells when it opens, which are
     * not stored. Gives the compressed grid.
     */
    public static String handHyperLink(String spreadJson) {
        if (HRStringUtils.isEmpty(spreadJson)) {
            return spreadJson;
        }
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        for (Object sheet : SpreadJsonHelper.getSheets(workbook).values()) {
            JSONObject data = ((JSONObject) sheet).getJSONObject("data");
            JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
            for (Object row : dataTable == null ? new JSONObject().values() : dataTable.values()) {
                for (Object cell : ((JSONObject) row).values()) {
                    JSONObject link = ((JSONObject) cell).getJSONObject("hyperlink");
                    if (link != null && HRStringUtils.isEmpty(link.getString("url"))) {
                        ((JSONObject) cell).remove("hyperlink");
                    }
                }
            }
        }
        return GzipTools.compressJson(workbook.toJSONString());
    }
}
