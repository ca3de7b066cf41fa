package kd.sdk.sihc.soehrr.common.report.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;

/**
 * The quick-fill setting of a report sheet (soehrr_rapidaccess): the data source (the business entity of its data
 * strategy), the report and statistics types, the report filter and the row and column conditions. Filters are
 * JSON arrays of {field, cp, value}, all of which must hold.
 */
public class RapidAccessDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    public static final String ENTITY = "soehrr_rapidaccess";
    private String dataSource;
    private RptTypeEnum rptTypeEnum;
    private CollectTypeEnum collectTypeEnum;
    private String reportFilter;
    /** {rowindex, rowfilter} per row condition; rowindex is the sheet row. */
    private final JSONArray rowConditions = new JSONArray();
    /** {colindex, caltype, colvalue, colfilter} per column condition; colindex is the sheet column. */
    private final JSONArray colConditions = new JSONArray();

    public RapidAccessDto() {
    }

    public RapidAccessDto(DynamicObject rapidAccessDy) {
        dyConvert2Dto(rapidAccessDy);
    }

    @Override
    public String getEntityId() {
        return ENTITY;
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        dataSource = obj.getString("datastrategy.personbizobj");
        rptTypeEnum = RptTypeEnum.of(obj.getString("rpttype"));
        collectTypeEnum = CollectTypeEnum.of(obj.getString("collecttype"));
        reportFilter = obj.getString("reportfilter");
        rowConditions.clear();
        colConditions.clear();
        for (DynamicObject row : obj.getDynamicObjectCollection("rowentry")) {
            rowConditions.add(new JSONObject().fluentPut("rowindex", row.getInt("rowindex")).fluentPut("rowfilter", row.getString("rowfilter")));
        }
        for (DynamicObject col : obj.getDynamicObjectCollection("colentry")) {
            colConditions.add(new JSONObject().fluentPut("colindex", col.getInt("colindex")).fluentPut("caltype", col.getString("caltype"))
                    .fluentPut("colvalue", col.getString("colvalue")).fluentPut("colfilter", col.getString("colfilter")));
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public RptTypeEnum getRptTypeEnum() {
        return rptTypeEnum;
    }

    public CollectTypeEnum getCollectTypeEnum() {
        return collectTypeEnum;
    }

    public String getReportFilter() {
        return reportFilter;
    }

    public JSONArray getRowConditions() {
        return rowConditions;
    }

    public JSONArray getColConditions() {
        return colConditions;
    }
}
