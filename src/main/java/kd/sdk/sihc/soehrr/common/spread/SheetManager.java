package kd.sdk.sihc.soehrr.common.spread;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * The sheets of a workbook with their caches, and which sheet is active.
 */
public class SheetManager {
    private final Map<String, DataTableManager> sheets = new LinkedHashMap<>();
    private final String activeSheet;

    /**
     * @param sheetNum   the active sheet
     * @param spreadJson the workbook JSON ({sheets: {name: sheet}})
     * @param allSheets  true for every sheet of the workbook, false for the active sheet alone
     */
    public SheetManager(String sheetNum, JSONObject spreadJson, boolean allSheets) {
        this.activeSheet = sheetNum;
        JSONObject jsonSheets = spreadJson.getJSONObject("sheets");
        for (String name : jsonSheets.keySet()) {
            if (allSheets || name.equals(sheetNum)) {
                sheets.put(name, new DataTableManager(name, jsonSheets.getJSONObject(name), new CacheObjInvoker()));
            }
        }
    }

    public DataTableManager getSheet(String sheetNum) {
        return sheets.get(sheetNum);
    }

    public List<DataTableManager> getDataTableManagers() {
        return new ArrayList<>(sheets.values());
    }

    /** The active sheet's cache. */
    public CacheObjInvoker getInvoker() {
        return getInvokerByName(activeSheet);
    }

    public CacheObjInvoker getInvokerByName(String sheetName) {
        DataTableManager sheet = sheets.get(sheetName);
        return sheet == null ? null : sheet.getInvoker();
    }

    /** The enabled records of one entity over all sheets. */
    public <T> List<T> getAllSheetRuleByEntity(String entityId) {
        List<T> result = new ArrayList<>();
        for (DataTableManager sheet : sheets.values()) {
            result.addAll(sheet.getInvoker().<T>getAllEnableByEntityId(entityId));
        }
        return result;
    }

    /** Writes every sheet's cache into the view's page cache, under {@link #cacheKey(String)}. */
    public void setSheetCache(IFormView view) {
        for (DataTableManager sheet : sheets.values()) {
            view.getPageCache().put(cacheKey(sheet.getSheetName()), GzipTools.toByteSerialized(sheet.getInvoker()));
        }
    }

    public static String cacheKey(String sheetName) {
        return CacheObjInvoker.class.getName() + "_" + sheetName;
    }
}
