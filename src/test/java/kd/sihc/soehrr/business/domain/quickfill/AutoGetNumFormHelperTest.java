/*
 * Tests the quick-fill flow of a report template form. The dialog is refused until a fill area is
 * cached for the sheet. The dialog result is cached as a RapidAccessDto whose data source comes
 * from the data strategy, and opening the dialog again passes the template's settings and that
 * cached setting. It also checks that a newer result replaces the cached one and that a report
 * classification without system data fetch blocks the dialog.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.datastore.MemoryStore;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

class AutoGetNumFormHelperTest {

    @Test
    void opensTheQuickFillDialogWithTheSheetSettingsAndCachesWhatItReturns() {
        MemoryStore.get().clear();
        // Classification 9 fetches data through strategy 3, whose person business object becomes
        // the data source; classification 8 does not fetch system data.
        save("soehrr_datastrategy", "id", 3L, "personbizobj", "soehrr_gzreport");
        save(entry(row("soehrr_reportclassify", "id", 9L, "status", "C", "issysgetdata", true), "datastrategys", "fbasedataid", 3L));
        save("soehrr_reportclassify", "id", 8L, "status", "C", "issysgetdata", false);
        // Of the two entry rows, 22 is the one marked as being edited, and it is the one passed as
        // repentryid.
        DynamicObject tpl = save(entry(entry(row("soehrr_rpttpl", "id", 1L, "reportclassify", 9L, "rpttype", "0", "collecttype", "1"),
                "entryentity", "id", 21L, "isnowedit", false), "entryentity", "id", 22L, "isnowedit", true));
        FormView view = new FormView("soehrr_rpttpl", new FormDataModel(tpl), new FormShowParameter());
        SheetManager sheets = new SheetManager("S1", JSON.parseObject("{\"sheets\":{\"S1\":{}}}"), true);
        SpreadModelParam param = new SpreadModelParam(view, "spreadsheetap", sheets, null);

        // No fill area has been cached for the sheet yet, so only a tip is shown.
        AutoGetNumFormHelper.showRapidAccessPage(null, param);
        assertEquals(List.of("tip: 请先设置填报区。"), view.messages);

        AreaSettingDto fill = new AreaSettingDto();
        // Area type 0 with its point string, which reaches the dialog unchanged as fillarea.
        fill.dyConvert2Dto(row(AreaSettingDto.ENTITY, "areatype", "0", "areapoint", "2:1:4:3"));
        sheets.getInvoker().setCacheDto(fill);
        Map<String, Object> returned = new HashMap<>();
        returned.put("data", row("soehrr_rapidaccess", "datastrategy", 3L, "rpttype", "0", "collecttype", "1"));
        AutoGetNumFormHelper.setRapidAccess(returned, param);
        RapidAccessDto first = AutoGetNumFormHelper.getRapidAccessByCache(sheets.getInvoker());
        assertEquals("soehrr_gzreport", first.getDataSource());

        AutoGetNumFormHelper.showRapidAccessPage(null, param);
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("soehrr_rapidaccess", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The dialog gets the template id, the edited entry, the template's report and collect
        // types, the fill area and the classification, and its close callback carries the dialog's
        // form id as action id.
        assertEquals("1|22|0|1|2:1:4:3|9|soehrr_rapidaccess", shown.getCustomParam("id") + "|" + shown.getCustomParam("repentryid") + "|"
                + shown.getCustomParam("rpttype") + "|" + shown.getCustomParam("collecttype") + "|" + shown.getCustomParam("fillarea") + "|"
                + shown.getCustomParam("reportclassify") + "|" + shown.getCloseCallBack().getActionId());
        RapidAccessDto passed = (RapidAccessDto) GzipTools.deSerializedBytes(shown.getCustomParam(RapidAccessDto.class.getName()));
        assertEquals("soehrr_gzreport", passed.getDataSource());

        // a new setting replaces the cached one; a changed data strategy also drops the reverse-check setting
        sheets.getInvoker().setCacheDto(new ReverseCheckDto());
        returned.put("data", row("soehrr_rapidaccess", "datastrategy", 3L, "rpttype", "1", "collecttype", "1"));
        // The new result also switches the report type to 1, which the stored setting must show.
        returned.put("cache_UpdateDatastrategy", true);
        AutoGetNumFormHelper.setRapidAccess(returned, param);
        // The sheet's invoker is stored serialized in the page cache, so reading it back shows
        // what setRapidAccess persisted.
        CacheObjInvoker stored = (CacheObjInvoker) GzipTools.deSerializedBytes(view.getPageCache().get(SheetManager.cacheKey("S1")));
        List<RapidAccessDto> settings = stored.getAllEnableByEntityId("soehrr_rapidaccess");
        assertEquals("1", settings.get(0).getRptTypeEnum().getType());
        assertEquals(1, settings.size());
        assertNull(AutoGetNumFormHelper.getReverseCheckByCache(sheets.getInvoker()));

        // Switching to classification 8 leaves no backend data source, so the dialog is refused
        // with a tip.
        tpl.set("reportclassify", 8L);
        MemoryStore.get().save(tpl);
        AutoGetNumFormHelper.showRapidAccessPage(null, param);
        assertEquals("tip: 未检测到“后台数据源”，请检查“报表分类”配置及状态是否正确。", view.messages.get(1));
    }
}
