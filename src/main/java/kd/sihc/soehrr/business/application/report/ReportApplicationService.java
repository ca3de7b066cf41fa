package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sdk.sihc.soehrr.extpoint.filltask.IRptAreaActionServcie;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;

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

    /** Variable retrieval on the content (trepcontent_tag) of the task, from the task and its reports. */
    public static void dataRetrival4VariableRetrive(DynamicObject fillTask) {
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(fillTask.getString("trepcontent_tag"));
        variableRetrive(fillTask, new ReportQueryService().queryReportByFillTask(fillTask.getLong("id")), SpreadJsonHelper.getSheets(workbook));
        fillTask.set("trepcontent_tag", GzipTools.compressJson(workbook.toJSONString()));
    }

    /**
     * The cell values the extension services of the task's report areas compute for the task (whose trepcontent_tag
     * holds the grid); a service is the action plug-in class of an area configuration.
     */
    public static List<FTReportCellValue> receiveCellValueFromExtService(DynamicObject fillTask) {
        List<FTReportCellValue> values = new ArrayList<>();
        for (String path : new ReportQueryService().getRptTplNumberAndExtPlugin(Collections.singletonList(fillTask.getLong("id")))) {
            IRptAreaActionServcie service;
            try {
                service = (IRptAreaActionServcie) Class.forName(path).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException("Cannot build the extension service " + path + ": " + e);
            }
            List<FTReportCellValue> serviceValues = service.calculateData(fillTask);
            if (serviceValues != null) {
                values.addAll(serviceValues);
            }
        }
        return values;
    }

    /**
     * Writes the extension services' values into the given sheets, or when null into the sheets of the task's
     * content, and gives those sheets; values of sheets not there are dropped.
     */
    public static JSONObject receiveCellValueFromExtService(DynamicObject fillTask, JSONObject sheets) {
        if (sheets == null) {
            String content = fillTask.getString("trepcontent_tag");
            sheets = HRStringUtils.isEmpty(content) ? new JSONObject(true) : SpreadJsonHelper.getSheets(SpreadJsonHelper.getSpreadJsonByUncompress(content));
        }
        for (FTReportCellValue value : receiveCellValueFromExtService(fillTask)) {
            JSONObject sheet = sheets.getJSONObject(value.getReportNumber());
            if (sheet != null) {
                JSONObject row = child(child(child(sheet, "data"), "dataTable"), String.valueOf(value.getRowNum()));
                child(row, String.valueOf(value.getColNum())).put("value", value.getValue());
            }
        }
        return sheets;
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject child = parent.getJSONObject(key);
        if (child == null) {
            child = new JSONObject(true);
            parent.put(key, child);
        }
        return child;
    }
}
