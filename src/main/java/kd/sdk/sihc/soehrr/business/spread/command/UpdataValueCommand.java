/*
 * Builds one updataValue call that carries, for each sheet index, that sheet's list of cell maps
 * as its data.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;

/**
 * Sets cell values on several sheets: sheet index to {r, c, v} of each cell.
 */
public class UpdataValueCommand extends SpreadCommand {
    private final Map<Integer, List<Map<String, Object>>> values;

    public UpdataValueCommand(Map<Integer, List<Map<String, Object>>> values) {
        this.values = values;
    }

    @Override
    protected String getMethod() {
        return "updataValue";
    }

    @Override
    protected Object[] getArgs(SpreadModelParam spreadModelParam) {
        JSONArray args = new JSONArray();
        // Each sheet becomes one ordered object holding the sheet index key and the data; entries
        // follow the map's iteration order, and the cell maps go out as given, with no check of
        // their keys.
        values.forEach((si, cells) -> args.add(new JSONObject(true).fluentPut(SpreadProperties.SetColumnsVisible.SI.k(), si)
                .fluentPut("data", cells)));
        return new Object[]{args};
    }
}
