/*
 * Cached record of one sheet area. dyConvert2Dto reads the area's kind, area point and report type
 * from a soehrr_rpttplarea row. convert2Selector turns the area point into a SpreadSelector, which
 * SpreadSelector.getListInArea uses to test containment.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * An area of a report sheet (soehrr_rpttplarea): its kind, its area point and the report type.
 */
public class AreaSettingDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    public static final String ENTITY = "soehrr_rpttplarea";
    private AreaSettingEnum areaSetting;
    private String areaPoint;
    private RptTypeEnum rptTplType;

    @Override
    public String getEntityId() {
        return ENTITY;
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        areaSetting = AreaSettingEnum.of(obj.getString("areatype"));
        areaPoint = obj.getString("areapoint");
        // RptTypeEnum.of returns null for an unknown code, so getRptTplType may be null.
        rptTplType = RptTypeEnum.of(obj.getString("rpttype"));
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    public RptTypeEnum getRptTplType() {
        return rptTplType;
    }

    /**
     * Parses the current area point on each call, so a point changed through setAreaPoint shows
     * here; a null or malformed point throws in the SpreadSelector constructor.
     */
    public SpreadSelector convert2Selector() {
        return new SpreadSelector(areaPoint);
    }
}
