package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cache record of the reverse-check setting of a report sheet (soehrr_reversecheck).
 */
public class ReverseCheckDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    private long id;

    @Override
    public String getEntityId() {
        return "soehrr_reversecheck";
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        id = obj.getLong("id");
    }

    public long getId() {
        return id;
    }
}
