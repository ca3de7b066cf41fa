package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * What a summary report (soehrr_sumreports) recorded of its sheets when it was summed: recordjson_tag holds, per
 * sheet number, {"fillArea": "row:col:rowCount:colCount", "collecttype": ..., "rpttype": ...}.
 */
public class SumReportHelper {

    public static Map<String, Map<String, String>> getFillAreaBySum(DynamicObject sumReport) {
        Map<String, Map<String, String>> areas = new LinkedHashMap<>();
        String record = sumReport.getString("recordjson_tag");
        if (HRStringUtils.isNotEmpty(record)) {
            JSON.parseObject(record).forEach((sheet, value) -> {
                Map<String, String> area = new LinkedHashMap<>();
                ((JSONObject) value).forEach((key, v) -> area.put(key, v == null ? null : v.toString()));
                areas.put(sheet, area);
            });
        }
        return areas;
    }
}
