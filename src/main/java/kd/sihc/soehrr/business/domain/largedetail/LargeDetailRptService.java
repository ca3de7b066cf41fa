package kd.sihc.soehrr.business.domain.largedetail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Services of large detail reports.
 */
public class LargeDetailRptService {
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?");

    /** Puts a cell's text under the key; a plain decimal number (no leading zero) as a number, so formulas compute. */
    public void putCellValue(JSONObject cell, String key, String value) {
        cell.put(key, value != null && NUMBER.matcher(value).matches() ? new BigDecimal(value) : value);
    }

    /**
     * Writes each sheet's rows as one more CSV detail file of the task's record of the entity (pk = the task id) and
     * lists it in the record's files (fileentryentity: sheet number, URL, first and end row, row count).
     */
    public void saveDetFileForParseExcel(long fillTaskId, Map<String, List<String[]>> sheetNumberToRows, String entityId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        DynamicObject record = helper.loadSingle(fillTaskId);
        if (record == null) {
            record = helper.generateEmptyDynamicObject();
            record.set("id", fillTaskId);
        }
        DynamicObjectCollection files = record.getDynamicObjectCollection("fileentryentity");
        for (Map.Entry<String, List<String[]>> sheet : sheetNumberToRows.entrySet()) {
            int start = files.stream().filter(f -> sheet.getKey().equals(f.getString("rpttplnum")))
                    .mapToInt(f -> f.getInt("endnum")).max().orElse(0);
            String url = DetailFileHelper.writeLinesToFileUp(sheet.getValue(), record, files.size());
            DynamicObject file = files.addNew();
            file.set("rpttplnum", sheet.getKey());
            file.set("url", url);
            file.set("startnum", start);
            file.set("endnum", start + sheet.getValue().size());
            file.set("totalnum", sheet.getValue().size());
        }
        helper.saveOne(record);
    }
}
