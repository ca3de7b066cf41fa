/*
 * Keeps a default text and resource id and resolves them through ResManager on each call to
 * getDescription or loadKDString, rather than once when constructed.
 */
package kd.sdk.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * A localized name of an enum constant.
 */
public class LangName {
    private final String description;
    private final String resourceId;

    public LangName(String description, String resourceId) {
        this.description = description;
        this.resourceId = resourceId;
    }

    public String getDescription() {
        return loadKDString();
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, "sihc-soehrr-sdk");
    }
}
