package kd.sdk.sihc.soehrr.business.service.collecttask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A request to reissue the reminder of a fill task, with the notifier employees to remind.
 */
public class ReissueTaskReq {
    private List<DynamicObject> msgNotifiersList;

    public List<DynamicObject> getMsgNotifiersList() {
        return msgNotifiersList;
    }

    public void setMsgNotifiersList(List<DynamicObject> msgNotifiersList) {
        this.msgNotifiersList = msgNotifiersList;
    }
}
