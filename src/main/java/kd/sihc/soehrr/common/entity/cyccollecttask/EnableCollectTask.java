package kd.sihc.soehrr.common.entity.cyccollecttask;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A periodic collect task whose collect task was generated, with the error of notifying its fill units.
 */
public class EnableCollectTask {
    private final DynamicObject cycCollectTask;
    private String errorMsg;

    public EnableCollectTask(DynamicObject cycCollectTask) {
        this.cycCollectTask = cycCollectTask;
    }

    public DynamicObject getCycCollectTask() {
        return cycCollectTask;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
