/*
 * Sends setActiveSheet with the sheet name as its only argument, passed unchanged; the
 * SpreadModelParam is not used.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * Makes the named sheet the grid's active sheet.
 */
public class SetActiveSheetCommand extends SpreadCommand {
    private final String sheetName;

    public SetActiveSheetCommand(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    protected String getMethod() {
        return "setActiveSheet";
    }

    @Override
    protected Object[] getArgs(SpreadModelParam spreadModelParam) {
        return new Object[]{sheetName};
    }
}
