package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * Report contents of fill tasks.
 */
public class ReportApplicationService {

    /**
     * Variable retrieval: every "${path}" cell of the sheets takes the value of the path on the fill task, else on the
     * sheet's report (by template number); a variable neither holds stays.
     */
    public static void variableRetrive(DynamicObject fillTask, DynamicObject[] reports, JSONObject sheets) {
        RptTplVarService vars = RptTplVarService.getInstance();
        for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
            DynamicObject report = Arrays.stream(reports).filter(r -> sheet.getKey().equals(r.getString("rpttpl.number")))
                    .findFirst().orElse(null);
            JSONObject data = ((JSONObject) sheet.getValue()).getJSONObject("data");
            JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
            if (dataTable == null) {
                continue;
            }
            for (Object row : dataTable.values()) {
                for (Object cell : ((JSONObject) row).values()) {
                    JSONObject cellObj = (JSONObject) cell;
                    String text = cellObj.getString("value");
                    if (!vars.isMatchVar(text)) {
                        continue;
                    }
                    String path = vars.getVarPath(text);
                    Object value = fillTask.get(path);
                    value = (value == null || "".equals(value)) && report != null ? report.get(path) : value;
                    if (value != null && !"".equals(value)) {
                        cellObj.put("value", value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value.toString());
                    }
                }
            }
        }
    }
}
