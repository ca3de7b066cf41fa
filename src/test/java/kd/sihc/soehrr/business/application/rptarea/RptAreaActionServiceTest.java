/*
 * Exercises the area checks of the fill, last-period, lock and total-summary area services on
 * sheet S1. A selection and each cached area are given as row:column:rowCount:columnCount. A
 * rejected check returns false and leaves a tip on the view, while passing the wrong area kind to
 * a service throws. In these cases area type 0 is the fill area, 1 a calculation area and 2 a lock
 * area.
 */
package kd.sihc.soehrr.business.application.rptarea;

import static kd.sihc.soehrr.business.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

class RptAreaActionServiceTest {
    /**
     * One view serves every check in a test, so its messages list grows and the assertions read it
     * by index; JUnit creates a fresh instance, and so a fresh view, for each test.
     */
    private final FormView view = new FormView("soehrr_rpttpl", new FormDataModel(new DynamicObject("soehrr_rpttpl")), new FormShowParameter());

    /** The selection on sheet S1, whose cached areas are given as "type@row:col:rowCount:colCount". */
    private SpreadModelParam selecting(String selection, String... areas) {
        SheetManager sheets = new SheetManager("S1", JSON.parseObject("{\"sheets\":{\"S1\":{\"name\":\"S1\"}}}"), true);
        for (String area : areas) {
            AreaSettingDto dto = new AreaSettingDto();
            // The area text is split at the @ into the area type and the area point.
            dto.dyConvert2Dto(row(AreaSettingDto.ENTITY, "areatype", area.split("@")[0], "areapoint", area.split("@")[1]));
            sheets.getInvoker().setCacheDto(dto);
        }
        return new SpreadModelParam(view, "spreadsheetap", sheets, new SpreadSelector(selection));
    }

    @Test
    void fillAreaMustContainEveryCalculationArea() {
        FillAreaActionService service = new FillAreaActionService();
        // Selection rows 1 to 6 by columns 0 to 3 contain both calculation areas: row 2, columns 1
        // to 2, and row 5, column 1.
        assertTrue(service.checkArea(selecting("1:0:6:4", "1@2:1:1:2", "1@5:1:1:1"), AreaSettingEnum.FILL));
        assertTrue(view.messages.isEmpty());

        // Shrinking the selection to rows 1 to 3 leaves the row 5 area outside, so the check
        // fails.
        assertFalse(service.checkArea(selecting("1:0:3:4", "1@2:1:1:2", "1@5:1:1:1"), AreaSettingEnum.FILL));
        assertEquals("tip: 设置的填报区应包含所有计算区，请重新选择区域。", view.messages.get(0));

        // a lock area inside the stored fill area blocks setting the fill area again
        assertFalse(service.checkArea(selecting("0:0:9:9", "0@0:0:8:8", "2@1:1:1:1"), AreaSettingEnum.FILL));
        assertTrue(view.messages.get(1).startsWith("tip: 填报区已设置过其他区域"));
    }

    @Test
    void lastPeriodAreaIsOneRowOrColumnInsideTheFillArea() {
        LastGetNumAreaActionService service = new LastGetNumAreaActionService();
        // Three rows by four columns is neither a single row nor a single column.
        assertFalse(service.checkArea(selecting("2:1:3:4", "0@0:0:10:10"), AreaSettingEnum.LAST_GET_NUM));
        assertEquals("tip: 请选择单行或单列设为上期取数区。", view.messages.get(0));
        // One row at row 2, columns 1 to 4, lies inside fill area rows 0 to 9.
        assertTrue(service.checkArea(selecting("2:1:1:4", "0@0:0:10:10"), AreaSettingEnum.LAST_GET_NUM));

        // Row 10 is just past the fill area of ten rows starting at 0; the same service also
        // checks the last-year area.
        assertFalse(service.checkArea(selecting("10:1:1:4", "0@0:0:10:10"), AreaSettingEnum.LYEAR_GET_NUM));
        assertEquals("tip: 上年取数区应设置在填报区内，请重新选择区域。", view.messages.get(1));
        // Lock rows 2 to 3, columns 1 to 2, include row 3, column 2, the cell of the calculation
        // area.
        assertFalse(new LockAreaActionService().checkArea(selecting("2:1:2:2", "0@0:0:10:10", "1@3:2:1:1"), AreaSettingEnum.LOCK));
        assertEquals("tip: 锁定区与已设置的计算区重叠，请重新选择区域。", view.messages.get(2));
    }

    @Test
    void aWrongAreaTypeIsACallerError() {
        assertThrows(KDException.class, () -> new LastGetNumAreaActionService().checkArea(selecting("2:1:1:4"), AreaSettingEnum.LOCK));
        // The total-summary service rejects the calculation kind with this message and accepts its
        // own kind even with no cached areas.
        KDException e = assertThrows(KDException.class, () -> new TotalSumAreaActionService().checkArea(selecting("2:1:1:4"), AreaSettingEnum.CAL));
        assertEquals("参数areaSetting错误。", e.getMessage());
        assertTrue(new TotalSumAreaActionService().checkArea(selecting("0:0:3:3"), AreaSettingEnum.TOTAL_SUMMARY));
    }
}
