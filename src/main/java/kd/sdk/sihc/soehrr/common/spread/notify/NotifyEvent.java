package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * A spreadsheet event and its parameter; a listener may cancel the default handling.
 */
public class NotifyEvent {
    private final Object param;
    private boolean cancel;

    public NotifyEvent(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
