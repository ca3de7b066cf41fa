/*
 * Error messages of the module, each a default text and a resource id that getName resolves
 * through ResManager in the sihc-soehrr-sdk project.
 */
package kd.sdk.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the module's errors.
 */
public enum CusExceptionEnum {
    CALLBACK_ERROR("电子表格回调方法不存在。", "CusExceptionEnum_0"),
    SAVE_ERROR("保存失败。", "CusExceptionEnum_1"),
    /**
     * getName returns this text with its %s placeholder still in it, so the caller must format it.
     */
    PARAM_ERROR("参数%s错误。", "CusExceptionEnum_2");

    private final String text;
    private final String resourceId;

    CusExceptionEnum(String text, String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(text, resourceId, "sihc-soehrr-sdk");
    }
}
