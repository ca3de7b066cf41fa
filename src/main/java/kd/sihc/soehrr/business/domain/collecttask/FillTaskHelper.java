package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillWriteService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;

/**
 * Sheet state of an open fill task.
 */
public class FillTaskHelper {

    /** The number of the active sheet: the model's sheetcombo, which the handler keeps on the active sheet. */
    public static String getActiveSheetName(IFormView view) {
        Object sheet = view.getModel().getValue("sheetcombo");
        return sheet == null ? null : sheet.toString();
    }

    /** The task's sheet numbers in grid order, as cached in the page under getCollectRpttplNumberAndNames. */
    public static List<String> getOrderSheetNamesByCache(IFormView view) {
        String sheetNumbers = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        return HRStringUtils.isEmpty(sheetNumbers) ? new ArrayList<>() : JSONArray.parseArray(sheetNumbers, String.class);
    }

    /**
     * Fast auto-fill of the saved grid: each sheet with a quick-fill setting, a fill area and a report gets the values
     * computed from its data source written into its fill area (the sheet's data areas are left alone); the grid is
     * then stored on the task and shown. params receives the rows computed per sheet number.
     */
    public static void dispatchFastFill(Map<String, Object> params, IFormView view, IFormPlugin plugin, SpreadModelParam spreadParam) {
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        long fillTaskId = fillTask.getLong("id");
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(fillTask.getString("trepcontent_tag"));
        Map<String, DynamicObject> reports = new ReportQueryService().getRptTplNumberMapRep(fillTaskId);
        for (String sheet : getOrderSheetNamesByCache(view)) {
            CacheObjInvoker invoker = spreadParam.getSheetManager().getInvokerByName(sheet);
            RapidAccessDto rapidAccess = invoker == null ? null : AutoGetNumFormHelper.getRapidAccessByCache(invoker);
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(invoker);
            DynamicObject report = reports.get(sheet);
            if (rapidAccess == null || area == null || report == null) {
                continue;
            }
            String reportArea = report.getString("fillarea");
            RptInfoByFillTask info = new RptInfoByFillTask(fillTaskId, area.getAreaPoint(), HRStringUtils.isEmpty(reportArea) ? area.getAreaPoint() : reportArea);
            info.setRptTplNumber(sheet);
            info.setRptType(rapidAccess.getRptTypeEnum().getType());
            info.setSpreadJson(report.getString("json_tag"));
            List<List<String>> rows = FastAutoFillService.ins().fastFillQueryData(info, fillTaskId, rapidAccess);
            params.put(sheet, rows);
            FastAutoFillWriteService.ins().fillDataNumToMixTable(info, rows, workbook, RepCacheService.ins().getDataAreaBySetting(invoker)
                    .stream().map(AreaSettingDto::convert2Selector).collect(Collectors.toList()), !rapidAccess.getRowConditions().isEmpty());
        }
        String json = GzipTools.compressJson(workbook.toJSONString());
        view.getModel().setValue("trepcontent_tag", json);
        DynamicObject content = new DynamicObject(fillTask.getDataEntityType());
        content.set("id", fillTaskId);
        content.set("trepcontent_tag", json);
        FillTaskService.ins().updateOne(content);
        view.updateView();
    }
}
