/*
 * Drives FillTaskCallBackHandler and its cell-change listener for fill task 7. It runs against an
 * in-memory store and a form view and spread that record messages, operations, shown forms and
 * spread commands. Templates S1 and S2 reach reports 61 and 62 through entry ids 51 and 52. A
 * sheet manager holds a fill area and a check rule per sheet. A callback is dispatched by its
 * enum's method name with a compressed grid as argument, and results are read from stored rows,
 * the model, the page cache and recorded commands.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.CacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sdk.sihc.soehrr.extpoint.filltask.IRptAreaActionServcie;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.listener.filltask.FillTaskUpdCellListener;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

class FillTaskCallBackHandlerTest {
    /**
     * Page-cache key of the task's sheet number list; the extension test removes it to see it
     * rebuilt.
     */
    private static final String SHEETS = "getCollectRpttplNumberAndNames";
    private FormView view;
    private SheetManager sheets;
    private SpreadModelParam param;
    private final Spread spread = new Spread("spreadsheetap");

    /** A grid of two sheets: S1 with B2 (bordered), C2 and C3, S2 with B2 = 3. */
    private static String grid(Object b2, Object c2, Object c3) {
        // Values are spliced in unquoted, so they must be numbers; dataTable keys are zero-based,
        // making row 1, column 1 cell B2. The S1 comment text is what save and send-back prefix
        // with their markers.
        return GzipTools.compressJson("{\"sheets\":{\"S1\":{\"name\":\"S1\",\"comments\":[{\"text\":\"check\"}],\"data\":{\"dataTable\":{"
                + "\"1\":{\"1\":{\"value\":" + b2 + ",\"style\":{\"borderLeft\":{\"color\":\"#000000\"}}},\"2\":{\"value\":" + c2 + "}},"
                + "\"2\":{\"2\":{\"value\":" + c3 + "}}}}},\"S2\":{\"name\":\"S2\",\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":3}}}}}}}");
    }

    private static Object cell(String grid, String sheet, int r, int c) {
        // Walks down to one cell's value; fastjson's getJSONObject gives null for a missing key,
        // so asking for an absent cell throws NullPointerException.
        return JSON.parseObject(GzipTools.uncompressJson(grid)).getJSONObject("sheets").getJSONObject(sheet).getJSONObject("data")
                .getJSONObject("dataTable").getJSONObject(String.valueOf(r)).getJSONObject(String.valueOf(c)).get("value");
    }

    private static <T extends CacheDto> T dto(T dto, Object... fieldsAndValues) {
        // The DTO is filled from a row whose entity name plays no part, so only the given fields
        // matter.
        dto.dyConvert2Dto(row("soehrr_any", fieldsAndValues));
        return dto;
    }

    @BeforeEach
    void openFillTask() {
        MemoryStore.get().clear();
        save("haos_adminorghr", "id", 11L, "name", "Unit A");
        save("soehrr_reportclassify", "id", 21L);
        save("soehrr_rpttpl", "id", 31L, "number", "S1", "name", "Table A", "rpttype", "0", "collecttype", "0");
        save("soehrr_rpttpl", "id", 32L, "number", "S2", "name", "Table B", "rpttype", "1");
        // Collect task 41 lists entry ids 51 and 52, the same ids the two reports carry.
        save(entry(entry(row("soehrr_collecttask", "id", 41L), "taskfillobjs", "repentryid", 51L), "taskfillobjs", "repentryid", 52L));
        // Report 62 is stored before 61, so picking reports in storage order rather than by
        // template would send S1 data to the wrong one.
        save("soehrr_report", "id", 62L, "filltask", 7L, "rpttpl", 32L, "reportclassify", 21L, "repentryid", 52L, "exeunit", 11L);
        save("soehrr_report", "id", 61L, "filltask", 7L, "rpttpl", 31L, "reportclassify", 21L, "repentryid", 51L, "exeunit", 11L);
        // The stored grid has B2 = 5, C2 = 0 and C3 = 0.
        save("soehrr_filltask", "id", 7L, "name", "Task 7", "solution", 41L, "exeunit", 11L, "taskstatus", "B",
                "billstatus", "A", "trepcontent_tag", grid(5, 0, 0));
        DynamicObject task = stored("soehrr_filltask", 7L);
        // sheetcombo holds the current sheet, which the step tests move.
        task.set("sheetcombo", "S1");
        view = new FormView("soehrr_filltask", new FormDataModel(task), new FormShowParameter());
        view.addControl(spread);
        view.getPageCache().putBigObject(SHEETS, "[\"S1\",\"S2\"]");
        sheets = new SheetManager("S1", JSON.parseObject(GzipTools.uncompressJson(grid(5, 0, 0))), true);
        for (String sheet : new String[]{"S1", "S2"}) {
            // Both sheets get fill area 1:1:2:2, rows 1 to 2 and columns 1 to 2, that is B2 to C3.
            sheets.getInvokerByName(sheet).setCacheDto(dto(new AreaSettingDto(), "areatype", "0", "areapoint", "1:1:2:2", "rpttype", "0"));
        }
        // With level 1 a broken rule only asks for confirmation on submit, while the S2 rule has
        // no level and blocks the submit. Under the starting grid 5 + 0 >= 3 holds, and it breaks
        // once B2 is 1.
        sheets.getInvokerByName("S1").setCacheDto(dto(new RepValidatorDto(), "expression", "S1!B2+S1!C2>=S2!B2", "level", "1"));
        sheets.getInvokerByName("S2").setCacheDto(dto(new RepValidatorDto(), "expression", "S1!C3<>99", "description", "C3 is 99"));
        param = new SpreadModelParam(view, "spreadsheetap", sheets, null);
    }

    private void call(CallBackEnum callBack, String args) {
        // Looks the handler method up by the name the enum gives.
        FillTaskCallBackHandler.ins().invokeMethod(callBack.getM(), args, param, null);
    }

    private static DynamicObject stored(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    private List<JSONObject> commands(String method) {
        // Each recorded call is a method name and an argument; the argument is turned into JSON so
        // it can be compared as text.
        return spread.invoked.stream().filter(c -> method.equals(c[0])).map(c -> (JSONObject) JSON.toJSON(c[1])).collect(Collectors.toList());
    }

    @Test
    void saveStoresTheCompressedGridWithMarkedCommentsAndCopiesAttachmentsToTheReportOfTheirTemplate() {
        // Attachment descriptions name a template: Table A is the name of S1's template, so a.pdf
        // should go to report 61, and misc matches no template.
        save("bos_attachment", "formid", "soehrr_filltask", "pkid", "7", "panel", "attachmentpanelap", "name", "a.pdf", "description", "Table A");
        save("bos_attachment", "formid", "soehrr_filltask", "pkid", "7", "panel", "attachmentpanelap", "name", "b.pdf", "description", "misc");
        // A recorded user input on S1, row 2, column 2, which save should persist to
        // soehrr_fillbyuserinput.
        sheets.getInvokerByName("S1").setCacheDto(dto(new UserInputRecordDto(), "r", 2, "c", 2, "v", "8", "filltaskid", 7L, "sheetcombo", "S1"));
        call(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, grid(6, 0, 8));

        DynamicObject task = stored("soehrr_filltask", 7L);
        assertEquals(6, cell(task.getString("trepcontent_tag"), "S1", 1, 1));
        // Save prefixes each S1 comment with the filler-side marker.
        assertEquals("【填报方】check", sheetsOf(task.getString("trepcontent_tag")).getJSONObject("S1").getJSONArray("comments").getJSONObject(0).get("text"));
        assertEquals(11L, task.getLong("exeunit_id"));
        assertEquals(task.getString("trepcontent_tag"), view.getModel().getValue("trepcontent_tag"));
        assertEquals("[a.pdf]", AttachmentServiceHelper.getAttachments("soehrr_report", 61L, "attachmentpanelap").stream().map(a -> a.get("name")).collect(Collectors.toList()).toString());
        // Report 62, of template Table B, gets neither attachment.
        assertEquals(0, AttachmentServiceHelper.getAttachments("soehrr_report", 62L, "attachmentpanelap").size());
        assertEquals("8", new HRBaseServiceHelper("soehrr_fillbyuserinput").query("v", new QFilter[0])[0].getString("v"));
    }

    private static JSONObject sheetsOf(String grid) {
        return JSON.parseObject(GzipTools.uncompressJson(grid)).getJSONObject("sheets");
    }

    @Test
    void saveAndSubmitSubmitsWhenRulesHoldConfirmsSoftFailuresAndShowsHardOnes() {
        // Grid 5, 0, 0 meets both rules, so the submit goes through and a submit time is stored.
        call(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, grid(5, 0, 0));
        assertEquals(List.of("submit"), view.operations);
        assertNotNull(stored("soehrr_filltask", 7L).getDate("submittime"));

        // B2 = 1 breaks only the level 1 rule, so the user is asked to confirm and no second
        // submit is run.
        call(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, grid(1, 0, 0));
        assertEquals(List.of("confirm: 表中存在校验未通过的数据，确认继续操作？"), view.messages);
        assertEquals("submit_confirm_callback", view.confirms.get(0).getCallBackId());

        // C3 = 99 also breaks the S2 rule, which has no level, so the results form opens with
        // isValid 0 and the operations list still holds only the first submit.
        call(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, grid(1, 0, 99));
        FormShowParameter results = view.shownForms.get(0);
        assertEquals("soehrr_validatorresults", results.getFormId());
        ReportVerResult result = (ReportVerResult) SerializationUtils.deSerializeFromBase64(results.getCustomParam("checkresult"));
        assertEquals(0, result.isValid());
        assertEquals(List.of("submit"), view.operations);
    }

    @Test
    void checkRuleButtonPassesOrShowsTheErrorsWithTheFailingCellsBordered() {
        // Passing rules give only a success message.
        call(CallBackEnum.FILL_CHECKRULE_BUTTON, grid(5, 0, 0));
        assertEquals(List.of("success: 校核通过。"), view.messages);

        call(CallBackEnum.FILL_CHECKRULE_BUTTON, grid(1, 0, 99));
        ReportVerResult result = (ReportVerResult) SerializationUtils.deSerializeFromBase64(view.shownForms.get(0).getCustomParam("checkresult"));
        // distinct and sorted make the check independent of how many entries per rule the result
        // holds and in what order.
        assertEquals("[C3 is 99, 校核公式“S1!B2+S1!C2>=S2!B2”不成立。]", result.getErrors().stream()
                .map(e -> e.get(ReportVerResult.ERROR_MESSAGE)).distinct().sorted().collect(Collectors.toList()).toString());
        // The first rule yields one command per sheet it reads: S1 B2 and C2 under si 0, and S2 B2
        // under si 1. The second rule yields S1 C3, row 2, column 2.
        assertEquals("[{\"si\":0,\"highlight\":true,\"cells\":[{\"r\":1,\"c\":1},{\"r\":1,\"c\":2}]}, {\"si\":1,\"highlight\":true,\"cells\":"
                + "[{\"r\":1,\"c\":1}]}, {\"si\":0,\"highlight\":true,\"cells\":[{\"r\":2,\"c\":2}]}]", commands("setBorderHlStyle").toString());
    }

    @Test
    void cellCheckWaitsForEverySheetThenBordersTheFailingCellsAndResetsThemOnceTheRuleHolds() {
        // B2 becomes 1, so 1 + 0 >= 3 fails: a tip, one highlight command for the S1 cells and one
        // for the S2 cell.
        edit(1, 1, 1, "[1,0,0,0,{\"r\":1,\"c\":1,\"rc\":2,\"cc\":2}]");
        assertEquals("tip: 校核公式“S1!B2+S1!C2>=S2!B2”不成立。", view.messages.get(0));
        assertEquals(2, commands("setBorderHlStyle").size());

        // C2 becomes 5, so 1 + 5 >= 3 holds and both highlights are reset.
        edit(1, 2, 5, "[1,5,0,0,{\"r\":1,\"c\":1,\"rc\":2,\"cc\":2}]");
        List<JSONObject> borders = commands("setBorderHlStyle");
        assertEquals(4, borders.size());
        // The reset puts back each cell's own stored style, B2's left border, while C2, which had
        // none, gets no style.
        assertEquals("{\"si\":0,\"highlight\":false,\"cells\":[{\"r\":1,\"c\":1,\"style\":{\"borderLeft\":{\"color\":\"#000000\"}}},{\"r\":1,\"c\":2}]}",
                borders.get(2).toJSONString());
        assertEquals(false, borders.get(3).get("highlight"));
    }

    /** The user edits a cell of S1; the grid then answers the range request of each sheet. */
    private void edit(int r, int c, Object v, String s1Values) {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>(Map.of("r", r, "c", c, "v", v));
        new FillTaskUpdCellListener(param).doNotify(new NotifyEvent(new SpreadPostDataInfo(List.of(value))));
        // Each answer is the range's values in row order, B2, C2, B3, C3, followed by the range;
        // S2 answers with B2 = 3.
        String[] answers = {s1Values, "[3,null,null,null,{\"r\":1,\"c\":1,\"rc\":2,\"cc\":2}]"};
        for (int si = 0; si < 2; si++) {
            int before = spread.invoked.size();
            // The answer is sent compressed and wrapped in an array.
            LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>(Map.of("si", si, "data", GzipTools.compressJson("[" + answers[si] + "]")));
            FillTaskCallBackHandler.fillTaskCheckCell(new SpreadCBackParam(invokeParams), param, null);
            // No spread command follows S1's answer; the check runs only once the S2 answer
            // arrives.
            assertEquals(si == 0, spread.invoked.size() == before);
        }
    }

    @Test
    void splitWritesEachSheetIntoTheReportOfItsTemplate() {
        // Auditing writes each sheet alone into the json_tag of the report whose template it
        // belongs to.
        call(CallBackEnum.FILLTASK_AUDIT_REPORT, grid(9, 0, 0));
        JSONObject s1 = sheetsOf(stored("soehrr_report", 61L).getString("json_tag"));
        assertEquals(List.of("S1"), new ArrayList<>(s1.keySet()));
        // The stored report JSON is compressed again only so that cell can read it.
        assertEquals(9, cell(GzipTools.compressJson(new JSONObject().fluentPut("sheets", s1).toJSONString()), "S1", 1, 1));
        assertEquals(List.of("S2"), new ArrayList<>(sheetsOf(stored("soehrr_report", 62L).getString("json_tag")).keySet()));
    }

    @Test
    void sendBackOpensTheMessagePageWithTheTaskAndThePublisherMarkedGrid() {
        // Send-back opens the message page on this task, with repulsebox as the close action.
        call(CallBackEnum.AFTER_GETJSON_TOREPULSE, grid(5, 0, 0));
        FormShowParameter page = view.shownForms.get(0);
        assertEquals("soehrr_msgsendview", page.getFormId());
        assertEquals("repulse|7|repulsebox", page.getCustomParam("parameteroptype") + "|" + page.getCustomParam("id") + "|" + page.getCloseCallBack().getActionId());
        // The grid put into reportcontent_tag carries the publisher-side marker on the comment,
        // not the filler-side one.
        assertEquals("【下发方】check", sheetsOf((String) view.getModel().getValue("reportcontent_tag")).getJSONObject("S1")
                .getJSONArray("comments").getJSONObject(0).get("text"));
    }

    @Test
    void importCopiesTheSummaryReportsImportableSheetsAndRefreshesAreasVariablesAndQuotes() {
        // Summary sheet S1 has a ${name} variable in A1, B2 = 100 and nine rows; S9 matches no
        // sheet of the task.
        String sum = GzipTools.compressJson("{\"sheets\":{\"S1\":{\"rowCount\":9,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"${name}\"}},"
                + "\"1\":{\"1\":{\"value\":100}}}}},\"S9\":{}}}");
        // The summary's record JSON gives S1 a new fill area, and its entry ties it to fill task
        // 5.
        save(entry(row("soehrr_sumreports", "id", 71L, "trepcontent_tag", sum, "recordjson_tag",
                "{\"S1\":{\"fillArea\":\"1:1:4:2\",\"collecttype\":\"0\",\"rpttype\":\"0\"}}"), "entryentity", "filltask", 5L));
        view.getFormShowParameter().setCustomParam("soehrr_sumreports", 71L);
        call(CallBackEnum.FILLTASK_IMPORT_DATA, grid(5, 0, 0));

        String content = (String) view.getModel().getValue("trepcontent_tag");
        // A1 is filled with the task name, while B2 and the row count come from the summary.
        assertEquals(List.of("Task 7", 100, 9), List.of(cell(content, "S1", 0, 0), cell(content, "S1", 1, 1), sheetsOf(content).getJSONObject("S1").get("rowCount")));
        // S2 is missing from the summary and keeps its own B2 = 3.
        assertEquals(3, cell(content, "S2", 1, 1));
        assertEquals(true, view.getModel().getValue("isimportdata"));
        assertEquals("1:1:4:2", stored("soehrr_report", 61L).getString("fillarea"));
        // The import records that task 7 quotes task 5, the fill task of the summary's entry.
        assertEquals(List.of(5L), FillTaskLinkTableHelper.lastStageQuotedFillTask(7L));
    }

    @Test
    void linkClickOnAnEditedCellShowsTheTipOtherwiseOpensTheRecordsBehindTheCell() {
        save("soehrr_gzreport", "id", 1L, "filltask", 5L, "fillbusinessstatus", "B", "persource", "1");
        save("soehrr_gzreport", "id", 2L, "filltask", 5L, "fillbusinessstatus", "B", "persource", "2");
        // Task 7 quotes task 5, whose ledger rows are the ones looked up.
        FillTaskLinkTableHelper.saveFillTaskQuoteLink(7L, entry(row("soehrr_sumreports", "id", 71L), "entryentity", "filltask", 5L));
        save("soehrr_datastrategy", "id", 3L, "personbizobj", "soehrr_gzreport");
        // Row 1 of the sheet filters on persource 1, and column 1 uses caltype 0.
        DynamicObject access = entry(entry(row("soehrr_rapidaccess", "datastrategy", 3L, "rpttype", "0", "collecttype", "1"),
                "rowentry", "rowindex", 1, "rowfilter", "[{\"field\":\"persource\",\"cp\":\"=\",\"value\":\"1\"}]"), "colentry", "colindex", 1, "caltype", "0");
        sheets.getInvokerByName("S1").setCacheDto(new RapidAccessDto(access));
        // Cell row 2, column 1 is marked as edited by the user.
        sheets.getInvokerByName("S1").setCacheDto(dto(new UserInputRecordDto(), "r", 2, "c", 1));

        // Link arguments are row:column.
        call(CallBackEnum.LINK_CALL_BACK, "2:1");
        assertEquals(List.of("tip: 数据已经被修改，不支持反查明细数据。"), view.messages);
        call(CallBackEnum.LINK_CALL_BACK, "1:1");
        ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
        assertEquals("soehrr_gzreport", list.getFormId());
        // The list filter finds only ledger row 1, the persource 1 row.
        assertEquals(List.of(1L), Arrays.stream(new HRBaseServiceHelper("soehrr_gzreport").query("id", list.getListFilterParameter()
                .getQFilters().toArray(new QFilter[0]))).map(o -> o.getLong("id")).collect(Collectors.toList()));
        // The template name shows with its number in brackets, and the cell value is 1.
        assertEquals("Unit A|Table A(S1)|1", list.getCustomParam("exeunitname") + "|" + list.getCustomParam("rpttplname") + "|" + list.getCustomParam("cellvalue"));
    }

    @Test
    void saveWithFastFillOnWritesTheComputedValuesIntoTheFillArea() {
        save("soehrr_gzreport", "id", 1L, "filltask", 7L, "fillbusinessstatus", "B", "persource", "1");
        save("soehrr_datastrategy", "id", 3L, "personbizobj", "soehrr_gzreport");
        // Row 1 with an empty filter and column 2 with caltype 0 yield 1 for the one status B row
        // of task 7.
        sheets.getInvokerByName("S1").setCacheDto(new RapidAccessDto(entry(entry(row("soehrr_rapidaccess", "datastrategy", 3L, "rpttype", "0",
                "collecttype", "1"), "rowentry", "rowindex", 1, "rowfilter", "[]"), "colentry", "colindex", 2, "caltype", "0")));
        // Fast fill is read from the page cache as the text true.
        view.getPageCache().put("fastautofill", "true");
        call(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, grid(5, 0, 0));
        String content = stored("soehrr_filltask", 7L).getString("trepcontent_tag");
        // C2 gets the computed 1 while B2 keeps the saved 5.
        assertEquals(List.of(5, 1), List.of(cell(content, "S1", 1, 1), cell(content, "S1", 1, 2)));
    }

    /**
     * Found through the extpluginpath system property; it reads B2 of the stored task, so its
     * first message shows what was saved before it ran.
     */
    public static class Validator implements IDataValiService {
        @Override
        public List<ReportXcDataValiResult> dataVali(long fillTaskId) {
            Object b2 = cell(stored("soehrr_filltask", fillTaskId).getString("trepcontent_tag"), "S1", 1, 1);
            // The last result is valid and carries no message.
            return List.of(new ReportXcDataValiResult("S2", 3, false, "1", "x"), new ReportXcDataValiResult("S1", 9, false, "1", "y"),
                    new ReportXcDataValiResult("S1", 2, false, "1", "B2 is " + b2), new ReportXcDataValiResult("S1", 1, true, null, null));
        }
    }

    @Test
    void validationSavesAnOpenTaskAndRunsTheConfiguredValidator() {
        // With taskstatus A the task counts as open, and it is saved before validation.
        view.getModel().setValue("taskstatus", "A");
        System.setProperty("appparam.soehrr.datavali", "true");
        System.setProperty("appparam.soehrr.extpluginpath", Validator.class.getName());
        try {
            call(CallBackEnum.GZWDATACHECK, grid(4, 0, 0));
        } finally {
            System.clearProperty("appparam.soehrr.datavali");
            System.clearProperty("appparam.soehrr.extpluginpath");
        }
        assertEquals("soehrr_gzwvalidatorresult", view.shownForms.get(0).getFormId());
        // Only the three failures appear, S1 rows 2 and 9 before the S2 row, and B2 is 4 shows the
        // grid was saved first.
        assertEquals("[B2 is 4, y, x]", JSONArray.parseArray(view.getPageCache().getBigObject("gzwcheckresult"))
                .stream().map(o -> ((JSONObject) o).getString("error")).collect(Collectors.toList()).toString());
    }

    /**
     * Registered as an area action plugin in the test below; it doubles B2 into S2, row 2, column
     * 2, and adds a value for S9, which no sheet of the task has.
     */
    public static class ExtService implements IRptAreaActionServcie {
        @Override
        public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
            Object b2 = cell(fillTask.getString("trepcontent_tag"), "S1", 1, 1);
            return List.of(new FTReportCellValue("S2", 2, 2, ((Integer) b2) * 2), new FTReportCellValue("S9", 0, 0, "x"));
        }

        @Override
        public void collectData(List<DynamicObject> filltaskList, Long reportId, JSONObject extendParam) {
        }

        @Override
        public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaEnum) {
            return true;
        }
    }

    @Test
    void extensionValuesReachTheGridInOneCommandAndRewriteTheSavedContentWhenTheClassificationAllows() {
        // A plugin row, an area configuration using it and an area of type 9 on template entry 51
        // register ExtService.
        save("soehrr_areaactionplugin", "id", 81L, "extsrvpath", ExtService.class.getName());
        save("soehrr_rptareaconf", "id", 9L, "actionplugin", 81L);
        save("soehrr_rpttplarea", "id", 91L, "repentryid", 51L, "areatype", "9");
        // Without the cached sheet list the handler has to rebuild it.
        view.getPageCache().remove(SHEETS);
        call(CallBackEnum.INVOKE_EXTSERVICE, grid(4, 0, 0));
        // The single command carries only 4 * 2 = 8 for S2 under si 1; the S9 value is dropped.
        assertEquals("[{\"si\":1,\"data\":[{\"r\":2,\"c\":2,\"v\":8}]}]", spread.invoked.get(0)[1].toString().replace(" ", ""));
        assertEquals("[\"S1\",\"S2\"]", view.getPageCache().getBigObject(SHEETS));

        // Saving the classification again with isallowextend lets save write the extension values
        // into the stored content.
        save("soehrr_reportclassify", "id", 21L, "isallowextend", true);
        call(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, grid(4, 0, 0));
        assertEquals(8, cell(stored("soehrr_filltask", 7L).getString("trepcontent_tag"), "S2", 2, 2));
        // Opened from trace, the model's reportcontent_tag must match the stored one after save.
        view.getFormShowParameter().setCustomParam("from", "trace");
        call(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, grid(6, 0, 0));
        assertEquals(stored("soehrr_filltask", 7L).getString("reportcontent_tag"), view.getModel().getValue("reportcontent_tag"));
    }

    @Test
    void nextAndPreviousMoveThroughTheSheetsAndSwitchTheButtons() {
        // From S1 the next step reaches S2, the last sheet, so next is disabled and previous
        // enabled.
        FillTaskCallBackHandler.nextStep(param);
        assertEquals("S2", view.getModel().getValue("sheetcombo"));
        assertEquals("{filltaskpreviousstep=true, filltasknextstep=false}", view.enabled.toString());
        FillTaskCallBackHandler.previousStep(param);
        // The second previous step at S1 changes nothing and sends no command, so only S2 and S1
        // were sent.
        FillTaskCallBackHandler.previousStep(param);
        assertEquals("S1", view.getModel().getValue("sheetcombo"));
        assertEquals("{filltaskpreviousstep=false, filltasknextstep=true}", view.enabled.toString());
        assertEquals("[S2, S1]", spread.invoked.stream().map(c -> c[1]).collect(Collectors.toList()).toString());
    }

    @Test
    void anUnknownCallBackThrows() {
        // A name with no matching handler method fails with a business exception.
        assertEquals("电子表格回调方法不存在。", assertThrows(KDBizException.class,
                () -> FillTaskCallBackHandler.ins().invokeMethod("nosuch", "", param, null)).getMessage());
    }
}
