package kd.sdk.sihc.soehrr.common.report;

/**
 * The outcome of a check: success, or the tip to show.
 */
public class TipContent {
    private final boolean success;
    private final String tip;

    public TipContent(boolean success, String tip) {
        this.success = success;
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTip() {
        return tip;
    }
}
