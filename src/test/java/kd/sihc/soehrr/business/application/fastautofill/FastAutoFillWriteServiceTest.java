/*
 * Tests FastAutoFillWriteService writing query results into a fill task's workbook JSON. It covers
 * statistics values placed in a fill area around blocked cells, and detail rows that grow or
 * shrink a sheet while moving what lies below, including spans, validations and the saved
 * fillarea. It also covers large detail results written as row-limited files. Each test starts
 * from fill task 7, templates R1 and D1 with their reports 11 and 12, and one user-input row.
 */
package kd.sihc.soehrr.business.application.fastautofill;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;

class FastAutoFillWriteServiceTest {
    private final FastAutoFillWriteService writer = FastAutoFillWriteService.ins();
    private final HRBaseServiceHelper userInput = new HRBaseServiceHelper("soehrr_fillbyuserinput");

    @BeforeEach
    void taskAndReports() {
        MemoryStore.get().clear();
        save("soehrr_filltask", "id", 7L, "name", "East 2024");
        save("soehrr_rpttpl", "id", 1L, "number", "R1");
        save("soehrr_rpttpl", "id", 2L, "number", "D1");
        save("soehrr_report", "id", 11L, "filltask", 7L, "rpttpl", 1L, "fillarea", "1:1:2:2");
        save("soehrr_report", "id", 12L, "filltask", 7L, "rpttpl", 2L, "fillarea", "1:0:1:3");
        // This user-input row for task 7 on R1 is expected to be gone after the statistics write.
        save("soehrr_fillbyuserinput", "filltaskid", 7L, "r", 1, "c", 1, "v", "9", "sheetcombo", "R1");
    }

    /**
     * The area is used for both of the sheet's areas. The template JSON is compressed with
     * GzipTools, and a null template stays null.
     */
    private static RptInfoByFillTask sheet(String number, String type, String area, String template) {
        RptInfoByFillTask sheet = new RptInfoByFillTask(7L, area, area);
        sheet.setRptTplNumber(number);
        sheet.setRptType(type);
        sheet.setSpreadJson(template == null ? null : GzipTools.compressJson(template));
        return sheet;
    }

    /**
     * Returns the sheet's dataTable as JSON text, so each case can compare it as one string.
     */
    private static String cells(JSONObject workbook, String sheet) {
        return workbook.getJSONObject("sheets").getJSONObject(sheet).getJSONObject("data").getJSONObject("dataTable").toJSONString();
    }

    @Test
    void statisticsValuesGoIntoTheFillAreaOutsideBlockedCells() {
        // Row 0 holds a header. Cells (1,1), (1,2) and (2,1) carry a style but no value, and (2,2)
        // already holds "x".
        JSONObject task = JSON.parseObject("{\"sheets\":{\"R1\":{\"data\":{\"dataTable\":{\"0\":{\"1\":{\"value\":\"h\"}},"
                + "\"1\":{\"1\":{\"s\":1},\"2\":{\"s\":1}},\"2\":{\"1\":{\"s\":1},\"2\":{\"value\":\"x\"}}}}}}}");
        // Area 1:1:2:2 covers rows 1 and 2, columns 1 and 2. Selector 2:2:1:1 blocks cell (2,2),
        // which keeps "x" instead of 8.
        writer.fillDataNumToMixTable(sheet("R1", "0", "1:1:2:2", null), List.of(List.of("5", "06"), List.of("7", "8")), task,
                List.of(new SpreadSelector("2:2:1:1")), true);
        // 5 and 7 are stored as numbers, while "06" stays text with its leading zero. The header
        // row is untouched.
        assertEquals("{\"0\":{\"1\":{\"value\":\"h\"}},\"1\":{\"1\":{\"s\":1,\"value\":5},\"2\":{\"s\":1,\"value\":\"06\"}},\"2\":{\"1\":{\"s\":1,\"value\":7},\"2\":{\"value\":\"x\"}}}",
                cells(task, "R1"));
        // With the last argument true, the write also removed task 7's user-input rows.
        assertFalse(userInput.isExists(new QFilter("filltaskid", "=", 7L)));
    }

    @Test
    void detailRowsGrowTheSheetMovingSpansValidationsAndFollowingRows() {
        // Row 0 holds the ${name} variable, row 1 is the one-row fill area with formula B2*2 in
        // column 2, and row 2 holds "total" with a span. A validation covers A2.
        String template = "{\"sheets\":{\"D1\":{\"index\":0,\"rowCount\":3,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"${name}\"}},"
                + "\"1\":{\"0\":{\"s\":1},\"1\":{\"s\":1},\"2\":{\"formula\":\"B2*2\"}},\"2\":{\"0\":{\"value\":\"total\"}}}},"
                + "\"spans\":[{\"row\":2,\"col\":0,\"rowCount\":1,\"colCount\":2}],"
                + "\"validations\":[{\"ranges\":\"A2\",\"condition\":{\"ranges\":[{\"rowCount\":1}]}}]}}}";
        JSONObject task = JSON.parseObject(template.replace("${name}", "East 2024"));
        // Three rows go into the one-row area. Rows 2 and 3 are inserted, copying row 1's styles
        // and its formula shifted to B3*2 and B4*2, and "total" moves from row 2 to row 4.
        writer.fillDataNumToMixTable(sheet("D1", "1", "1:0:1:3", template), List.of(List.of("a", "1"), List.of("b", "2"), List.of("c", "3")),
                task, null, false);
        JSONObject d1 = task.getJSONObject("sheets").getJSONObject("D1");
        assertEquals("{\"0\":{\"0\":{\"value\":\"East 2024\"}},\"1\":{\"0\":{\"s\":1,\"value\":\"a\"},\"1\":{\"s\":1,\"value\":1},\"2\":{\"formula\":\"B2*2\"}},"
                + "\"2\":{\"0\":{\"s\":1,\"value\":\"b\"},\"1\":{\"s\":1,\"value\":2},\"2\":{\"formula\":\"B3*2\"}},"
                + "\"3\":{\"0\":{\"s\":1,\"value\":\"c\"},\"1\":{\"s\":1,\"value\":3},\"2\":{\"formula\":\"B4*2\"}},\"4\":{\"0\":{\"value\":\"total\"}}}", cells(task, "D1"));
        // rowCount grows from 3 to 5, the span moves to row 4, the validation widens to A2:A4 with
        // condition rowCount 3, and report 12's fillarea becomes 1:0:3:3.
        assertEquals(5, d1.getIntValue("rowCount"));
        assertEquals(JSON.parseArray("[{\"colCount\":2,\"col\":0,\"row\":4,\"rowCount\":1}]"), d1.getJSONArray("spans"));
        assertEquals(JSON.parseArray("[{\"condition\":{\"ranges\":[{\"rowCount\":3}]},\"ranges\":\"A2:A4\"}]"), d1.getJSONArray("validations"));
        assertEquals("1:0:3:3", new HRBaseServiceHelper("soehrr_report").loadSingle(12L).getString("fillarea"));

        // clearing restores the template sheet, its variable cells retrieved again from the task
        writer.fillDataNumToMixTable(sheet("D1", "1", "1:0:1:3", template), List.of(), task, null, false);
        assertEquals("{\"0\":{\"0\":{\"value\":\"East 2024\"}},\"1\":{\"0\":{\"s\":1},\"1\":{\"s\":1},\"2\":{\"formula\":\"B2*2\"}},\"2\":{\"0\":{\"value\":\"total\"}}}",
                cells(task, "D1"));
        // An empty result also resets report 12's fillarea to the template's 1:0:1:3.
        assertEquals("1:0:1:3", new HRBaseServiceHelper("soehrr_report").loadSingle(12L).getString("fillarea"));

        // below a title and a header row, validations end on the grown area's last row
        save("soehrr_rpttpl", "id", 4L, "number", "D2");
        // D2's area starts at row 3, which is spreadsheet row 4, where both validations sit.
        save("soehrr_report", "id", 14L, "filltask", 7L, "rpttpl", 4L, "fillarea", "3:0:1:3");
        String lower = "{\"sheets\":{\"D2\":{\"rowCount\":4,\"data\":{\"dataTable\":{\"3\":{\"0\":{\"s\":1},\"1\":{\"s\":1},\"2\":{\"s\":1}}}},"
                + "\"validations\":[{\"ranges\":\"A4:B4\",\"condition\":{\"ranges\":[{}]}},{\"ranges\":\"A4\",\"condition\":{\"ranges\":[{}]}}]}}}";
        task = JSON.parseObject(lower);
        // Three rows fill zero-based rows 3 to 5, so each validation ends on spreadsheet row 6
        // with condition rowCount 3.
        writer.fillDataNumToMixTable(sheet("D2", "1", "3:0:1:3", lower), List.of(List.of("a"), List.of("b"), List.of("c")), task, null, false);
        assertEquals(JSON.parseArray("[{\"condition\":{\"ranges\":[{\"rowCount\":3}]},\"ranges\":\"A4:B6\"},"
                + "{\"condition\":{\"ranges\":[{\"rowCount\":3}]},\"ranges\":\"A4:A6\"}]"), task.getJSONObject("sheets").getJSONObject("D2").getJSONArray("validations"));

        // refilling an area grown to three rows with two: what follows moves up one row, a skipped row kept
        save("soehrr_rpttpl", "id", 5L, "number", "D3");
        // Report 15's area has already grown to three rows, while the template passed in has only
        // the one fill row.
        save("soehrr_report", "id", 15L, "filltask", 7L, "rpttpl", 5L, "fillarea", "1:0:3:3");
        String cell = "{\"0\":{\"s\":1},\"1\":{\"s\":1},\"2\":{\"s\":1}}";
        // Rows 1 to 3 are filled. Row 4 holds "total" with a span, row 5 is empty, row 6 holds
        // "note", and the validation covers A2:C2 and A2.
        task = JSON.parseObject("{\"sheets\":{\"D3\":{\"rowCount\":7,\"data\":{\"dataTable\":{\"1\":" + cell + ",\"2\":" + cell
                + ",\"3\":" + cell + ",\"4\":{\"0\":{\"value\":\"total\"}},\"6\":{\"0\":{\"value\":\"note\"}}}},"
                + "\"spans\":[{\"row\":4,\"col\":0,\"rowCount\":1,\"colCount\":2}],"
                + "\"validations\":[{\"ranges\":\"A2:C2, A2\",\"condition\":{\"ranges\":[{}]}}]}}}");
        // Two rows go into three. Row 3 is dropped, and everything below moves up one row: "total"
        // to row 3, the empty row to 4, "note" to 5.
        writer.fillDataNumToMixTable(sheet("D3", "1", "1:0:3:3", "{\"sheets\":{\"D3\":{\"data\":{\"dataTable\":{\"1\":" + cell + "}}}}}"),
                List.of(List.of("x", "1", "p"), List.of("y", "2", "q")), task, null, false);
        JSONObject d3 = task.getJSONObject("sheets").getJSONObject("D3");
        assertEquals("{\"1\":{\"0\":{\"s\":1,\"value\":\"x\"},\"1\":{\"s\":1,\"value\":1},\"2\":{\"s\":1,\"value\":\"p\"}},"
                + "\"2\":{\"0\":{\"s\":1,\"value\":\"y\"},\"1\":{\"s\":1,\"value\":2},\"2\":{\"s\":1,\"value\":\"q\"}},"
                + "\"3\":{\"0\":{\"value\":\"total\"}},\"5\":{\"0\":{\"value\":\"note\"}}}", cells(task, "D3"));
        // rowCount drops from 7 to 6 and the span moves up to row 3. The multi-column range A2:C2
        // is split into one range per column, and every range now ends on row 3.
        assertEquals(6, d3.getIntValue("rowCount"));
        assertEquals(3, d3.getJSONArray("spans").getJSONObject(0).getIntValue("row"));
        assertEquals("A2:A3, B2:B3, C2:C3, A2:A3", d3.getJSONArray("validations").getJSONObject(0).getString("ranges"));
    }

    @Test
    void largeDetailRowsGoToFilesOfAtMostTheRowLimitFormattedForTheDataSource() throws Exception {
        save("soehrr_rpttpl", "id", 3L, "number", "B1");
        save("soehrr_report", "id", 13L, "filltask", 7L, "rpttpl", 3L, "fillarea", "1:0:1:2");
        // A detail setting (rpttype "1") whose columns 0 and 1 read the fields name and suretime.
        DynamicObject access = row("soehrr_rapidaccess", "rpttype", "1");
        entry(access, "colentry", "colindex", 0, "colvalue", "name");
        entry(access, "colentry", "colindex", 1, "colvalue", "suretime");
        List<List<String>> rows = new ArrayList<>();
        // The third row has an empty suretime.
        for (String[] r : new String[][]{{"Li", "2024-05-01 08:00:00"}, {"Wu", "2024-06-02 09:00:00"}, {"Xu", ""}}) {
            rows.add(new ArrayList<>(Arrays.asList(r)));
        }
        // Sets the row limit per file to 2 as a system property, cleared in finally so that it
        // does not reach other tests.
        System.setProperty("appparam.soehrr.filemaxnum", "2");
        try {
            writer.fillDataToBigDetailTable("B1", rows, sheet("B1", "1", "1:0:1:2", null), new RapidAccessDto(access));
        } finally {
            System.clearProperty("appparam.soehrr.filemaxnum");
        }
        // Report 13's fillarea still grows to three rows (1:0:3:2), although the rows are written
        // to files.
        assertEquals("1:0:3:2", new HRBaseServiceHelper("soehrr_report").loadSingle(13L).getString("fillarea"));
        List<String> files = new ArrayList<>();
        // The files hang under task 7's soehrr_detailfilltask row. Each one carries its template
        // number, its start and end rows, and a url read through the attachment file service.
        for (DynamicObject file : new HRBaseServiceHelper("soehrr_detailfilltask").loadSingle(7L).getDynamicObjectCollection("fileentryentity")) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("url"))) {
                files.add(file.getString("rpttplnum") + " " + file.getInt("startnum") + "-" + file.getInt("endnum") + ": "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().replace("\r", "").replace("\n", "|"));
            }
        }
        // With a limit of 2, the three rows split into files 0-2 and 2-3, the end number one past
        // the last row. suretime keeps only its date part, and the empty value stays empty.
        assertEquals(List.of("B1 0-2: Li,2024-05-01|Wu,2024-06-02", "B1 2-3: Xu,"), files);
    }
}
