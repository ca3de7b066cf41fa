/*
 * Feeds cell-edit events to FillTaskUpdCellListener and DetailTaskUpdCellListener on a form view
 * for fill task 7. It reads back what the listeners stored in the page cache and what they asked
 * of the spread control. setUp caches sheet S1 with two areas and sheet S2 with a check rule that
 * reads S1!B2, so an edit can be told apart by whether it hits an area or a referenced cell.
 * Cached values are gzip-serialized bytes, so reads go through GzipTools.
 */
package kd.sihc.soehrr.business.listener.filltask;

import static kd.sihc.soehrr.business.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.datastore.MemoryStore;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.CacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportVerParam;

class FillTaskUpdCellListenerTest {
    private FormView view;
    private SheetManager sheets;
    private SpreadModelParam param;
    private final Spread spread = new Spread("spreadsheetap");

    @BeforeEach
    void openFillTask() {
        MemoryStore.get().clear();
        // The task starts in fastfillstatus D; the second test changes it to C.
        DynamicObject task = row("soehrr_filltask", "id", 7L, "sheetcombo", "S1", "fastfillstatus", "D");
        view = new FormView("soehrr_filltask", new FormDataModel(task), new FormShowParameter());
        view.addControl(spread);
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", "[\"S1\",\"S2\"]");
        sheets = new SheetManager("S1", JSON.parseObject("{\"sheets\":{\"S1\":{},\"S2\":{}}}"), true);
        // Area points are row:col:rowcount:colcount. S1 gets a 10-by-10 area of type 0 starting at
        // A1 and a one-cell area of type 1 at row 3, column 3.
        cache("S1", area("0", "0:0:10:10"), area("1", "3:3:1:1"));
        RepValidatorDto rule = new RepValidatorDto();
        // A rule on S2 whose expression reads S1!B2, which is row 1, column 1 of S1.
        rule.dyConvert2Dto(row("soehrr_rpttplverrule", "expression", "S1!B2>=S2!C3+1"));
        cache("S2", rule);
        param = new SpreadModelParam(view, "spreadsheetap", sheets, null);
    }

    /**
     * Builds an area DTO from a row of the area entity with the given type and point.
     */
    private static AreaSettingDto area(String type, String point) {
        AreaSettingDto dto = new AreaSettingDto();
        dto.dyConvert2Dto(row(AreaSettingDto.ENTITY, "areatype", type, "areapoint", point, "rpttype", "0"));
        return dto;
    }

    private void cache(String sheet, CacheDto... dtos) {
        for (CacheDto dto : dtos) {
            sheets.getInvokerByName(sheet).setCacheDto(dto);
        }
    }

    /**
     * Takes flat triples of row, column and value and wraps them as the posted data of one notify
     * event.
     */
    private static NotifyEvent edits(Object... rcv) {
        List<LinkedHashMap<String, Object>> values = new ArrayList<>();
        for (int i = 0; i < rcv.length; i += 3) {
            LinkedHashMap<String, Object> cell = new LinkedHashMap<>();
            cell.put("r", rcv[i]);
            cell.put("c", rcv[i + 1]);
            cell.put("v", rcv[i + 2]);
            values.add(cell);
        }
        return new NotifyEvent(new SpreadPostDataInfo(values));
    }

    /**
     * Decompresses the sheet's cached invoker and returns its enabled user-input records.
     */
    private List<UserInputRecordDto> cachedInput(String sheet) {
        CacheObjInvoker stored = (CacheObjInvoker) GzipTools.deSerializedBytes(view.getPageCache().get(SheetManager.cacheKey(sheet)));
        return stored.getAllEnableByEntityId("soehrr_fillbyuserinput");
    }

    @Test
    void recordsInputOutsideCalculationAreasAndQueuesChecksOfReferencedCells() {
        // Two edits: (1,1) is S1!B2, which the S2 rule references, and (3,3) is the one-cell
        // type-1 area. Only the first is recorded as input.
        NotifyEvent event = edits(1, 1, 5, 3, 3, 9);
        new FillTaskUpdCellListener(param).doNotify(event);

        List<UserInputRecordDto> input = cachedInput("S1");
        assertEquals(1, input.size());
        // Row 1, column 1, value 5, task 7 and sheet S1 joined into one string.
        assertEquals("1:1:5:7:S1", input.get(0).getRow() + ":" + input.get(0).getCol() + ":" + input.get(0).getValue()
                + ":" + input.get(0).getFillTaskId() + ":" + input.get(0).getSheetNumber());
        @SuppressWarnings("unchecked")
        List<ReportVerParam> queued = (List<ReportVerParam>) GzipTools.deSerializedBytes(view.getPageCache().get(ReportVerParam.class.getName()));
        assertEquals(1, queued.size());
        assertEquals(List.of("S1", "S2"), queued.get(0).getAllSheetNameList());
        assertEquals(List.of("S1"), queued.get(0).getNeedCheckSheets());
        // The first call the listener makes on the spread asks for the values of S1's type-0 area
        // at sheet index 0. The event is cancelled.
        Object[] call = spread.invoked.get(0);
        assertEquals("getRangeValues", call[0]);
        assertEquals(JSON.parse("[{\"si\":0,\"r\":0,\"c\":0,\"rc\":10,\"cc\":10}]"), call[1]);
        assertTrue(event.isCancel());
    }

    @Test
    void editsOfUnreferencedCellsOutsideDetailMaintenanceRecordNothing() {
        // Status C with an edit at (2,2), which no rule references. Nothing is cached or queued,
        // and the spread is not called.
        view.getModel().setValue("fastfillstatus", "C");
        new FillTaskUpdCellListener(param).doNotify(edits(2, 2, 5));
        assertNull(view.getPageCache().get(SheetManager.cacheKey("S1")));
        assertNull(view.getPageCache().get(ReportVerParam.class.getName()));
        assertTrue(spread.invoked.isEmpty());
    }

    @Test
    void detailListenerKeepsTheLatestInputOfACellUnlessModifiedAfterFill() {
        DetailTaskUpdCellListener listener = new DetailTaskUpdCellListener(param);
        // Two cells in one event, then a second value for (4,0). The later value c replaces a
        // while b stays, so the list holds b then c.
        listener.doNotify(edits(4, 0, "a", 5, 0, "b"));
        listener.doNotify(edits(4, 0, "c"));
        List<UserInputRecordDto> input = cachedInput("S1");
        assertEquals(List.of("b", "c"), input.stream().map(UserInputRecordDto::getValue).collect(Collectors.toList()));

        // With ismodifyafterfill set, a new edit at (6,0) adds no record.
        view.getModel().setValue("ismodifyafterfill", true);
        listener.doNotify(edits(6, 0, "d"));
        assertEquals(2, cachedInput("S1").size());
    }
}
