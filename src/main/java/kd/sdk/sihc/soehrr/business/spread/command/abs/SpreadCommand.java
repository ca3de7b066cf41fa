/*
 * Subclasses supply a method name and its arguments; invokeMethod asks for both on each call and
 * passes them to the control held by SpreadModelParam.
 */
package kd.sdk.sihc.soehrr.business.spread.command.abs;

import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * A client method of the spreadsheet control.
 */
public abstract class SpreadCommand {

    protected abstract String getMethod();

    protected abstract Object[] getArgs(SpreadModelParam spreadModelParam);

    public void invokeMethod(SpreadModelParam spreadModelParam) {
        spreadModelParam.getSpread().invokeMethod(getMethod(), getArgs(spreadModelParam));
    }
}
