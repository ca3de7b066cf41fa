package kd.sihc.soehrr.business.domain.report;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * The report sheets of fill tasks (soehrr_report).
 */
public class ReportService extends HRBaseServiceHelper {
    private static final ReportService INSTANCE = new ReportService();

    public ReportService() {
        super("soehrr_report");
    }

    public static ReportService ins() {
        return INSTANCE;
    }

    /** Stores the fill area ("row:col:rowCount:colCount") of the task's report of the template. */
    public void updateFillAreaWhenFillTask(String areaPoint, long fillTaskId, String rptTplNumber) {
        DynamicObject[] reports = loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId)
                .and("rpttpl.number", "=", rptTplNumber).toArray());
        for (DynamicObject report : reports) {
            report.set("fillarea", areaPoint);
        }
        update(reports);
    }

    /** Stores the fill (or total) area each sheet's cache holds as the fill area of the task's report of that template. */
    public void updateFillAreaWhenFillTask(List<DataTableManager> dataTableManagers, long fillTaskId) {
        for (DataTableManager table : dataTableManagers) {
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(table.getInvoker());
            if (area != null) {
                updateFillAreaWhenFillTask(area.getAreaPoint(), fillTaskId, table.getSheetName());
            }
        }
    }

    /** Stores each sheet of the task's grid, as a workbook of that sheet alone, in json_tag of the task's report of its template. */
    public void splitSpreadJson2Rpt(long fillTaskId, String spreadJson) {
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        DynamicObject[] reports = loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId).toArray());
        for (DynamicObject report : reports) {
            String number = report.getString("rpttpl.number");
            JSONObject sheet = SpreadJsonHelper.getSheetDataBySheetName(workbook, number);
            if (sheet != null) {
                JSONObject single = new JSONObject(true);
                single.putAll(workbook);
                single.put("sheetCount", 1);
                single.put("sheets", new JSONObject(true).fluentPut(number, sheet));
                report.set("json_tag", GzipTools.compressJson(single.toJSONString()));
            }
        }
        update(reports);
    }
}
