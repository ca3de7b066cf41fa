/*
 * Each constant holds one call-back name. There is no lookup from name to constant, so matching a
 * received name means comparing it with getM() of each constant.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * Call-back methods the fill-task spreadsheet sends; getM() is the method name.
 */
public enum CallBackEnum {
    SAVE_FILL_TASK_SPREAD_DATA("saveFillTaskSpreadData"),
    SAVE_And_SUBMIT_SPREAD_DATA("saveAndSubmitSpreadData"),
    FILLTASK_AUDIT_REPORT("fillTaskAuditReport"),
    AFTER_GETJSON_TOREPULSE("afterGetJsonToRepulse"),
    FILLTASK_IMPORT_DATA("fillTaskImportData"),
    FILL_CHECKRULE_BUTTON("fillCheckRuleButton"),
    LINK_CALL_BACK("linkCallBack"),
    GZWDATACHECK("gzwDataCheck"),
    INVOKE_EXTSERVICE("invokeExtService");

    private final String method;

    CallBackEnum(String method) {
        this.method = method;
    }

    public String getM() {
        return method;
    }
}
