package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The operations that notify fill units; the title ends the system message title "<name>的<title>".
 */
public enum MsgSendNameEnum {
    PUBLISH("publish", "填报任务通知"),
    REPULSE("repulse", "填报任务退回通知");

    private final String key;
    private final String title;

    MsgSendNameEnum(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return ResManager.loadKDString(title, "MsgSendNameEnum_" + ordinal(), "sihc-soehrr-common");
    }

    /** The operation of the key, or null. */
    public static MsgSendNameEnum valueByKey(String key) {
        for (MsgSendNameEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
