package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A cell edit that verification rules must check: the edited cell of the active sheet, the sheets whose rules
 * reference it, and the task's sheets in grid order.
 */
public class ReportVerParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String activeSheet;
    private final String allSheetNames;
    private final List<String> needCheckSheets;
    private final Integer r;
    private final Integer c;
    private transient JSONObject spreadJsonObject;

    public ReportVerParam(String activeSheet, String allSheetNames, List<String> needCheckSheets, Integer r, Integer c, Object v) {
        this.activeSheet = activeSheet;
        this.allSheetNames = allSheetNames;
        this.needCheckSheets = new ArrayList<>(needCheckSheets);
        this.r = r;
        this.c = c;
    }

    public String getActiveSheet() {
        return activeSheet;
    }

    /** The sheet numbers joined by ",". */
    public String getAllSheetNames() {
        return allSheetNames;
    }

    /** The sheet numbers in grid order: index = sheet index. */
    public List<String> getAllSheetNameList() {
        return allSheetNames == null || allSheetNames.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(allSheetNames.split(",")));
    }

    public List<String> getNeedCheckSheets() {
        return needCheckSheets;
    }

    public Integer getR() {
        return r;
    }

    public Integer getC() {
        return c;
    }

    public JSONObject getSpreadJsonObject() {
        return spreadJsonObject;
    }

    public void setSpreadJsonObject(JSONObject spreadJsonObject) {
        this.spreadJsonObject = spreadJsonObject;
    }
}
