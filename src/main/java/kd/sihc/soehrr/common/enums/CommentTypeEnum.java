package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Who wrote a manual comment of a grid: the publisher (audit, trace, send back) or the filler. The prefix marks
 * the comment's text when the grid is saved.
 */
public enum CommentTypeEnum {
    PUBLISH("【下发方】"),
    FILLING("【填报方】");

    private final String prefix;

    CommentTypeEnum(String prefix) {
        this.prefix = prefix;
    }

    public LocaleString getPrefix() {
        return new LocaleString(ResManager.loadKDString(prefix, "CommentTypeEnum_" + ordinal(), "sihc-soehrr-common"));
    }
}
