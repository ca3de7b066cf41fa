/*
 * Maps each stored area type code, "0" to "5", to its kind and a localised name.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * Kind of a report area (soehrr_rpttplarea.areatype).
 */
public enum AreaSettingEnum {
    FILL("0", new LangName("填报区", "AreaSettingEnum_0")),
    CAL("1", new LangName("计算区", "AreaSettingEnum_1")),
    LOCK("2", new LangName("锁定区", "AreaSettingEnum_2")),
    LAST_GET_NUM("3", new LangName("上期取数区", "AreaSettingEnum_3")),
    LYEAR_GET_NUM("4", new LangName("上年取数区", "AreaSettingEnum_4")),
    TOTAL_SUMMARY("5", new LangName("总计汇总区", "AreaSettingEnum_5"));

    private final String code;
    private final LangName name;

    AreaSettingEnum(String code, LangName name) {
        this.code = code;
        this.name = name;
    }

    public LangName getName() {
        return name;
    }

    /**
     * Scans values() for an exact code match; an unknown or null code gives null, so callers must
     * check the result. The code has no getter, so this is its only use.
     */
    public static AreaSettingEnum of(String code) {
        for (AreaSettingEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
