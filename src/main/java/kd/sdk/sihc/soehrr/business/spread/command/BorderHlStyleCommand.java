/*
 * Builds the setBorderHlStyle call for one sheet from an area setting and its cell groups. The
 * groups are flattened in order into a single list of row/column entries.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Highlights the listed cells of one sheet with the verification border, or gives them back their own style.
 */
public class BorderHlStyleCommand extends SpreadCommand {
    private final Pair<RptAreaConf, List<List<Cell>>> area;

    public BorderHlStyleCommand(Pair<RptAreaConf, List<List<Cell>>> area) {
        this.area = area;
    }

    @Override
    protected String getMethod() {
        return "setBorderHlStyle";
    }

    @Override
    protected Object[] getArgs(SpreadModelParam spreadModelParam) {
        RptAreaConf conf = area.getLeft();
        JSONArray cells = new JSONArray();
        // The style is sent as null when the area is highlighted or the cell has no style of its
        // own; only when highlight is off does a cell carry its saved style JSON.
        area.getRight().forEach(group -> group.forEach(cell -> cells.add(new JSONObject(true).fluentPut("r", cell.getRow())
                .fluentPut("c", cell.getCol()).fluentPut("style", conf.isHighlight() || cell.getCellStyle() == null
                        ? null : cell.getCellStyle().getStyleJsonObject()))));
        // JSONObject(true) keeps insertion order, so the sheet index, the highlight flag and the
        // cells are serialized in that order.
        return new Object[]{new JSONObject(true).fluentPut(SpreadProperties.SetColumnsVisible.SI.k(), conf.getSheetIndex())
                .fluentPut("highlight", conf.isHighlight()).fluentPut("cells", cells)};
    }
}
