package kd.sdk.sihc.soehrr.common.enums;

/**
 * Change state of a cached DTO, applied when the cache is saved.
 */
public enum OperateEnum {
    ADD, DELETE
}
