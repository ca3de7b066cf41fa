/*
 * Checks how AfterSelectValidatorListener turns a spread selection into the target formula of a
 * check rule. It reads the source area, the sheet names and the template from the form's custom
 * params and page cache. The source area is 1:1:2:2 (row, col, row count, col count) on S1.
 */
package kd.sihc.soehrr.business.listener.validator;

import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.datastore.MemoryStore;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

class AfterSelectValidatorListenerTest {

    @Test
    void aSelectionOfTheSourceSizeBecomesTheTargetFormula() {
        MemoryStore.get().clear();
        Object rptTplId = save("soehrr_rpttpl", "number", "S1").getPkValue();

        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("soehrr_rpttpl", String.valueOf(rptTplId));
        show.setCustomParam("spread_selector", GzipTools.toByteSerialized(new SpreadSelector("1:1:2:2")));
        show.setCustomParam("number", "S1");
        show.setCustomParam("newSheetName", "S1");
        show.setCustomParam("firstChoice", "1");
        // tarvalue starts empty, and the listener writes A1-style references into it.
        DynamicObject rule = row("soehrr_rpttplverrule", "tarreport", String.valueOf(rptTplId), "tarvalue", "");
        FormView view = new FormView("soehrr_rpttplverrule", new FormDataModel(rule), show);
        view.getPageCache().put("cacheTabTable", String.valueOf(rptTplId));
        AfterSelectValidatorListener listener = new AfterSelectValidatorListener(view);

        // The first notify changes nothing and shows no tip. The next two, an area identical to
        // the source and a 1-by-3 area, each add one tip, in the order asserted.
        listener.doNotify(new NotifyEvent(new SpreadSelector("1:1:2:2")));
        assertEquals("", rule.getString("tarvalue"));
        listener.doNotify(new NotifyEvent(new SpreadSelector("1:1:2:2")));
        listener.doNotify(new NotifyEvent(new SpreadSelector("0:0:1:3")));
        assertEquals(List.of("tip: “目标值区域”与“源区域”一致，请重新选择“目标值区域”。",
                "tip: “目标值区域”应和“源区域”行列数量相等，请重新选择“标值区域”。"), view.messages);

        // With a different new sheet name, the same 2-by-2 area at row 1, column 1 is accepted and
        // written as S1!B2:C3.
        show.setCustomParam("newSheetName", "S2");
        listener.doNotify(new NotifyEvent(new SpreadSelector("1:1:2:2")));
        assertEquals("S1!B2:C3", rule.getString("tarvalue"));
        // An existing tarvalue is extended. 3:0:2:2 covers rows 4 to 5 and columns A to B, so
        // S1!A4:B5 is appended after S1!A1+.
        rule.set("tarvalue", "S1!A1+");
        listener.doNotify(new NotifyEvent(new SpreadSelector("3:0:2:2")));
        assertEquals("S1!A1+S1!A4:B5", rule.getString("tarvalue"));
    }
}
