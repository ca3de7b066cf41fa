package kd.sihc.soehrr.common.entity;

/**
 * A report sheet of a fill task as quick fill sees it: the template's fill area, the report's current fill area
 * (grown by detail rows), the sheet (template) number, the report type and the template's compressed workbook.
 */
public class RptInfoByFillTask {
    private final Long fillTaskId;
    private final String rptTplFillArea;
    private final String fillArea;
    private String rptTplNumber;
    private String rptType;
    private String spreadJson;

    public RptInfoByFillTask(Long fillTaskId, String rptTplFillArea, String fillArea) {
        this.fillTaskId = fillTaskId;
        this.rptTplFillArea = rptTplFillArea;
        this.fillArea = fillArea;
    }

    public Long getFillTaskId() {
        return fillTaskId;
    }

    public String getRptTplFillArea() {
        return rptTplFillArea;
    }

    public String getFillArea() {
        return fillArea;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }
}
