/*
 * Holds one message template's texts and channel flags together with its receivers, ready for
 * sending. Getters and setters only read and write the fields, with no checks, so a null list or a
 * null text stays null. The usescene id and the template number have setters but no getters here.
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A message template prepared for sending: the texts and channels of the template and the receivers of each fill
 * task (fill task, its notifier employees).
 */
public class MessageTemplateDO {
    /**
     * Each pair has a fill task on the left and, on the right, the notifier employees who receive
     * that task's message.
     */
    private List<Pair<DynamicObject, List<DynamicObject>>> receiverInfo;
    /**
     * The email flag goes with emailTitle and emailContent, sms with smsContent, and sys with
     * systemContent.
     */
    private boolean email;
    private boolean sms;
    private boolean sys;
    private String emailTitle;
    private String emailContent;
    private String smsContent;
    private String systemContent;
    private long usesceneId;
    private String tempNumber;

    public List<Pair<DynamicObject, List<DynamicObject>>> getReceiverInfo() {
        return receiverInfo;
    }

    public void setReceiverInfo(List<Pair<DynamicObject, List<DynamicObject>>> receiverInfo) {
        this.receiverInfo = receiverInfo;
    }

    public boolean getEMAIL() {
        return email;
    }

    public void setEMAIL(boolean email) {
        this.email = email;
    }

    public boolean getSMS() {
        return sms;
    }

    public void setSMS(boolean sms) {
        this.sms = sms;
    }

    public boolean getSYS() {
        return sys;
    }

    public void setSYS(boolean sys) {
        this.sys = sys;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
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

    public String getSystemContent() {
        return systemContent;
    }

    public void setSystemContent(String systemContent) {
        this.systemContent = systemContent;
    }

    public void setUsesceneId(long usesceneId) {
        this.usesceneId = usesceneId;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }
}
