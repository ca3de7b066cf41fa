package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cache record of the pinyin-abbreviation cells of a report sheet (soehrr_rptabbreviation).
 */
public class CellAbbreviationDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    private long id;

    @Override
    public String getEntityId() {
        return "soehrr_rptabbreviation";
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        id = obj.getLong("id");
    }

    public long getId() {
        return id;
    }
}
