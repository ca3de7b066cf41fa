package kd.sdk.sihc.soehrr.business.spread.command;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;

/**
 * Asks the client for the values of one area per sheet (key: sheet index). The client answers once per sheet;
 * the pending request stays in the page cache until every sheet has answered.
 */
public class GetRangeValuesCommand extends SpreadCommand {
    private final Map<Integer, SpreadSelector> ranges;

    public GetRangeValuesCommand(Map<Integer, SpreadSelector> ranges) {
        this.ranges = ranges;
    }

    @Override
    protected String getMethod() {
        return SpreadProperties.GetRangeValues.GETRANGEVALUES.k();
    }

    @Override
    protected Object[] getArgs(SpreadModelParam spreadModelParam) {
        JSONArray args = new JSONArray();
        ranges.forEach((si, area) -> args.add(new JSONObject().fluentPut(SpreadProperties.SetColumnsVisible.SI.k(), si)
                .fluentPut("r", area.getStartRow()).fluentPut("c", area.getStartCol())
                .fluentPut("rc", area.getSpanRow()).fluentPut("cc", area.getSpanCol())));
        spreadModelParam.getView().getPageCache().put(getMethod(), args.toJSONString());
        return new Object[]{args};
    }
}
