/*
 * Maps the stored rpttype code to a report type and back.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * Report type, stored as soehrr_rpttpl.rpttype.
 */
public enum RptTypeEnum {
    STATISTICS("0"), DETAIL("1");

    private final String type;

    RptTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * A linear search by code; an unknown code or null gives null, so of("1") is DETAIL and
     * of("2") is null.
     */
    public static RptTypeEnum of(String type) {
        for (RptTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
