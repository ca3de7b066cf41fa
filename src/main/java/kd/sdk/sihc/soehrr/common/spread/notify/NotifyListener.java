package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * Listens to a spreadsheet event (cells changed, a selection made).
 */
public interface NotifyListener {
    void doNotify(NotifyEvent event);
}
