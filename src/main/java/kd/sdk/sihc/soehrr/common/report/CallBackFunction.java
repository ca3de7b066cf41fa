package kd.sdk.sihc.soehrr.common.report;

/**
 * A spreadsheet call-back: the payload, the spreadsheet model and the plug-in.
 */
@FunctionalInterface
public interface CallBackFunction<A, B, C> {
    void accept(A a, B b, C c);
}
