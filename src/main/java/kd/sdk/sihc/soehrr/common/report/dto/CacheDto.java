package kd.sdk.sihc.soehrr.common.report.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;

/**
 * A record of one entity held in a sheet's cache; the operate flag says how the cache save applies it.
 */
public abstract class CacheDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private OperateEnum operate;

    /** The entity the record belongs to. */
    public abstract String getEntityId();

    public abstract void dyConvert2Dto(DynamicObject obj);

    public OperateEnum getOperate() {
        return operate;
    }

    public void setOperate(OperateEnum operate) {
        this.operate = operate;
    }
}
