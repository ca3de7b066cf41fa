/*
 * Runs a list of SpreadCommand objects against one SpreadModelParam, calling invokeMethod on each
 * in list order.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * Sends a list of commands to the grid, in order.
 */
public class SpreadBatchInvoker {
    private final SpreadModelParam spreadModelParam;
    private final List<SpreadCommand> commands;

    private SpreadBatchInvoker(SpreadModelParam spreadModelParam, List<SpreadCommand> commands) {
        this.spreadModelParam = spreadModelParam;
        this.commands = commands;
    }

    public static SpreadBatchInvoker getInstance(SpreadModelParam spreadModelParam, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(spreadModelParam, commands);
    }

    public void call() {
        // If one command throws, the loop stops and the commands after it are not sent; the list
        // is held by reference, so changes made before call() take effect.
        commands.forEach(command -> command.invokeMethod(spreadModelParam));
    }
}
