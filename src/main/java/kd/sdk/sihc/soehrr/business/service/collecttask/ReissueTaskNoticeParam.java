/*
 * Holds the message template and the per-channel switches and texts for reissued reminders as a
 * mutable bean with no checks. Email has both a subject (emailTheme) and a body; SMS and the
 * system channel have a single text each. The texts and the template stay null until set.
 */
package kd.sdk.sihc.soehrr.business.service.collecttask;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The notice settings of reissued reminders: the message template, and the channels with their texts.
 */
public class ReissueTaskNoticeParam {
    private DynamicObject msgTemplate;
    /**
     * The three channel flags are primitives, so a new instance has every channel off until its
     * setter is called, whatever texts are filled in.
     */
    private boolean useEmail;
    private boolean useSms;
    private boolean useSys;
    private String emailTheme;
    private String emailContent;
    private String smsContent;
    private String sysContent;

    public DynamicObject getMsgTemplate() {
        return msgTemplate;
    }

    public void setMsgTemplate(DynamicObject msgTemplate) {
        this.msgTemplate = msgTemplate;
    }

    public boolean isUseEmail() {
        return useEmail;
    }

    public void setUseEmail(boolean useEmail) {
        this.useEmail = useEmail;
    }

    public boolean isUseSms() {
        return useSms;
    }

    public void setUseSms(boolean useSms) {
        this.useSms = useSms;
    }

    public boolean isUseSys() {
        return useSys;
    }

    public void setUseSys(boolean useSys) {
        this.useSys = useSys;
    }

    public String getEmailTheme() {
        return emailTheme;
    }

    public void setEmailTheme(String emailTheme) {
        this.emailTheme = emailTheme;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSysContent() {
        return sysContent;
    }

    public void setSysContent(String sysContent) {
        this.sysContent = sysContent;
    }
}
