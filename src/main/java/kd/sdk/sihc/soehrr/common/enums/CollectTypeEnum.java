package kd.sdk.sihc.soehrr.common.enums;

/**
 * Statistics type of a report (collecttype): by group or by head count.
 */
public enum CollectTypeEnum {
    GROUP("0"), HEADCOUNT("1");

    private final String type;

    CollectTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static CollectTypeEnum of(String type) {
        for (CollectTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
