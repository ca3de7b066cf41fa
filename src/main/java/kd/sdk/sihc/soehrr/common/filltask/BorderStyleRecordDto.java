package kd.sdk.sihc.soehrr.common.filltask;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.report.dto.CacheDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.CellStyle;

/**
 * Cache record of cells of a sheet bordered because a verification rule failed on them, with the style each cell
 * had before, so that the border can be reset once the rule holds.
 */
public class BorderStyleRecordDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    public static final String ENTITY = "soehrr_borderstylerecord";
    private long fillTaskId;
    private String sheetNumber;
    private String rule;
    private final ArrayList<String> cells = new ArrayList<>();
    /** "row:col" to the cell's style JSON before it was bordered. */
    private String styles = "{}";

    public BorderStyleRecordDto() {
    }

    public BorderStyleRecordDto(long fillTaskId, String sheetNumber, String rule, List<Cell> cells) {
        this.fillTaskId = fillTaskId;
        this.sheetNumber = sheetNumber;
        this.rule = rule;
        JSONObject styleJson = new JSONObject();
        for (Cell cell : cells) {
            String point = cell.getRow() + ":" + cell.getCol();
            this.cells.add(point);
            if (cell.getCellStyle() != null) {
                styleJson.put(point, cell.getCellStyle().getStyleJsonObject());
            }
        }
        styles = styleJson.toJSONString();
    }

    @Override
    public String getEntityId() {
        return ENTITY;
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        fillTaskId = obj.getLong("filltask");
        sheetNumber = obj.getString("sheetnumber");
        rule = obj.getString("rule");
        cells.clear();
        for (String point : obj.getString("cells").split(",")) {
            cells.add(point.trim());
        }
    }

    public long getFillTaskId() {
        return fillTaskId;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public String getRule() {
        return rule;
    }

    /** The bordered cells with the style they had before. */
    public List<Cell> getCells() {
        JSONObject styleJson = JSONObject.parseObject(styles);
        return cells.stream().map(point -> {
            Cell cell = new Cell().setRowAndCol(point);
            JSONObject style = styleJson.getJSONObject(point);
            cell.setCellStyle(style == null ? null : new CellStyle(style));
            return cell;
        }).collect(Collectors.toList());
    }
}
