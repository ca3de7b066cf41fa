/*
 * Tests the large-detail summary report service end to end against an in-memory store and file
 * service. genEmpRepTplJson turns a spreadsheet template into an export JSON that keeps only the
 * sheets the report has detail files for, with the key columns starred and a hidden marker column
 * added. readExcel parses a workbook built from that JSON into one SheetContent per sheet.
 * updateDetailFiles then merges the edited rows into each sheet's CSV by key column, writes a new
 * file and points the report at it. The fixture is one sheet S1 keyed on column 0 with a three-row
 * CSV.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.service.attachment.FileItemExt;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.service.sumreport.SheetContent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

class LargeDetailRptUpdateServiceTest {
    private final HRBaseServiceHelper reports = new HRBaseServiceHelper("soehrr_sumlargedetail");
    private final LargeDetailRptUpdateService service = new LargeDetailRptUpdateService();
    private DynamicObject report;
    private String csvUrl;

    /**
     * Sheet S1's key settings are one head row, key column 0 and the area string the service reads
     * for the sheet. The report is saved once empty and again after the file entry carrying the
     * CSV URL is added.
     */
    @BeforeEach
    void summaryReportWithDetailFile() {
        MemoryStore.get().clear();
        save("soehrr_rpttplunisign", "rpttplnum", "S1", "headrownum", 1, "colnums", "0", "tplarea", "2:0:3:3");
        report = reports.generateEmptyDynamicObject();
        reports.saveOne(report);
        csvUrl = DetailFileHelper.writeLinesToFileUp(List.of(new String[]{"E01", "Ann", "100"},
                new String[]{"E02", "Bob", "200"}, new String[]{"E03", "Cid", "300"}), report, 0);
        report.getDynamicObjectCollection("fileentryentity").addNew().set("rpttplnum", "S1");
        report.getDynamicObjectCollection("fileentryentity").get(0).set("url", csvUrl);
        reports.saveOne(report);
    }

    private static JSONObject cell(Object value) {
        JSONObject cell = new JSONObject();
        cell.put("value", value);
        return cell;
    }

    /**
     * Lays rows out as spreadsheet JSON: dataTable maps row index, then column index, to a cell
     * object; the column count is fixed at 3.
     */
    private static JSONObject sheet(Object[]... rows) {
        JSONObject dataTable = new JSONObject();
        for (int r = 0; r < rows.length; r++) {
            JSONObject row = new JSONObject();
            for (int c = 0; c < rows[r].length; c++) {
                row.put(String.valueOf(c), cell(rows[r][c]));
            }
            dataTable.put(String.valueOf(r), row);
        }
        JSONObject sheet = new JSONObject();
        sheet.put("columnCount", 3);
        sheet.put("data", new JSONObject(Map.of("dataTable", dataTable)));
        return sheet;
    }

    /** The workbook the client exports from the template JSON: sheet name and the cell values of each row. */
    private static String workbook(JSONObject template, int editRow, Object... extraRow) throws IOException {
        // Reads four columns per row so the hidden marker column 3 goes into the workbook too.
        // Every row from editRow on gets 5 added to its Amount, which must be an Integer, so
        // editRow must be at least 2; with 3, E02 and E03 become 205 and 305 while E01 stays 100.
        // An extra row lands at index 5, which the service reports as row 6.
        File file = File.createTempFile("upload", ".xlsx");
        JSONObject dataTable = template.getJSONObject("sheets").getJSONObject("S1").getJSONObject("data").getJSONObject("dataTable");
        List<List<Object>> rows = new ArrayList<>();
        for (int r = 0; r < dataTable.size(); r++) {
            List<Object> row = new ArrayList<>();
            JSONObject cells = dataTable.getJSONObject(String.valueOf(r));
            for (int c = 0; c < 4; c++) {
                row.add(cells.containsKey(String.valueOf(c)) ? cells.getJSONObject(String.valueOf(c)).get("value") : null);
            }
            if (r >= editRow) {
                row.set(2, (Integer) row.get(2) + 5);
            }
            rows.add(row);
        }
        if (extraRow.length > 0) {
            rows.add(Arrays.asList(extraRow));
        }
        EasyExcel.write(file).sheet("S1").doWrite(rows);
        String url = "/uploads/" + file.getName();
        try (InputStream in = new FileInputStream(file)) {
            // The upload goes to the temp file service under /uploads/, where readExcel fetches it
            // by URL.
            FileServiceFactory.getTempFileService().upload(new FileItemExt(file.getName(), url, in));
        }
        file.delete();
        return url;
    }

    private static String read(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * S1 carries a title row, a head row and three data rows matching the CSV; S2 has no file
     * entry on the report.
     */
    private String template(JSONObject... validations) {
        JSONObject sheets = new JSONObject();
        sheets.put("S1", sheet(new Object[]{"Detail"}, new Object[]{"No", "Name", "Amount"},
                new Object[]{"E01", "Ann", 100}, new Object[]{"E02", "Bob", 200}, new Object[]{"E03", "Cid", 300}));
        sheets.getJSONObject("S1").put("validations", new JSONArray(Arrays.asList(validations)));
        sheets.getJSONObject("S1").put("columns", JSON.parseArray("[{\"size\":60}]"));
        sheets.put("S2", sheet(new Object[]{"Other"}));
        String json = GzipTools.compressJson(JSON.toJSONString(new JSONObject(Map.of("sheets", sheets))));
        String result = service.genEmpRepTplJson(String.valueOf(report.getPkValue()), json, "detail.xlsx");
        JSONObject export = JSON.parseObject(result);
        assertEquals("detail.xlsx", export.getString("fileName"));
        // The template text for the client is the json of the first exported data entry.
        return export.getJSONArray("data").getJSONObject(0).getString("json");
    }

    @Test
    void templateWorkbookRoundTripUpdatesExactlyTheEditedRowsOfTheDetailFile() throws IOException {
        JSONObject template = JSON.parseObject(template());
        // S2 is dropped because the report holds no detail file for it.
        assertEquals(List.of("S1"), new ArrayList<>(template.getJSONObject("sheets").keySet()));
        JSONObject s1 = template.getJSONObject("sheets").getJSONObject("S1");
        JSONObject head = s1.getJSONObject("data").getJSONObject("dataTable").getJSONObject("1");
        // The key column head gets a star and red text; column 3 gains the marker value, raising
        // the column count to 4, and is hidden.
        assertEquals("*No", head.getJSONObject("0").getString("value"));
        assertEquals("#ff0000", head.getJSONObject("0").getJSONObject("style").getString("foreColor"));
        assertEquals("Name", head.getJSONObject("1").getString("value"));
        assertEquals("SRIUBS", head.getJSONObject("3").getString("value"));
        assertEquals(4, s1.getIntValue("columnCount"));
        assertEquals("[{\"size\":60},null,null,{\"visible\":false}]", s1.getJSONArray("columns").toJSONString());

        String id = String.valueOf(report.getPkValue());
        Map<String, SheetContent> content = service.readExcel(true, workbook(template, 3, "E09", "New", 1), id);
        assertTrue(content.get("S1").isValidTpl());
        // The formatter turns each cell into the text written to the CSV.
        Map<String, Map<String, Integer>> unmatched = service.updateDetailFiles(id, content, cell -> String.valueOf(cell.getValue()));

        // E09 matches no key in the file, so it is returned with its row number instead of being
        // added.
        assertEquals(Map.of("S1", Map.of("E09", 6)), unmatched);
        String newUrl = reports.loadSingle(report.getPkValue()).getDynamicObjectCollection("fileentryentity").get(0).getString("url");
        assertNotEquals(csvUrl, newUrl);
        // The merged file is written to a new path under the report's folder and the old file is
        // removed.
        assertTrue(newUrl.contains("/" + report.getPkValue() + "/report/"));
        assertEquals("E01,Ann,100\nE02,Bob,205\nE03,Cid,305\n", read(newUrl));
        assertThrows(UncheckedIOException.class, () -> read(csvUrl));
    }

    @Test
    void aWorkbookWithoutTheTemplateMarkerIsNoTemplateSheet() throws IOException {
        JSONObject template = JSON.parseObject(template());
        // Without the marker in the head row the sheet is not read as a template, and no rows are
        // matched.
        template.getJSONObject("sheets").getJSONObject("S1").getJSONObject("data").getJSONObject("dataTable")
                .getJSONObject("1").remove("3");
        Map<String, SheetContent> content = service.readExcel(true, workbook(template, 3), String.valueOf(report.getPkValue()));
        assertFalse(content.get("S1").isValidTpl());
        assertTrue(content.get("S1").getNomatchUnisignRowMap().isEmpty());
    }

    @Test
    void rowsWithoutTheUniqueKeyAreErrorsAndUpdateNothing() throws IOException {
        JSONObject template = JSON.parseObject(template());
        String id = String.valueOf(report.getPkValue());
        // editRow 5 edits none of the data rows; the only change is an added row with no key.
        Map<String, SheetContent> content = service.readExcel(true, workbook(template, 5, null, "Nobody", 9), id);
        // Row 6 is flagged because its starred key is empty.
        assertEquals(Map.of(6, "带星号（*）的字段为必录字段"), content.get("S1").getErrors());
        assertTrue(service.updateDetailFiles(id, content, cell -> String.valueOf(cell.getValue())).isEmpty());
    }

    @Test
    void aSheetWithoutKeyColumnsIsReadAndAFailedDownloadIsNoEmptyImport() throws IOException {
        String id = String.valueOf(report.getPkValue());
        String url = workbook(JSON.parseObject(template()), 3);
        // S2 has no key columns and its file entry has no URL, yet readExcel still returns a
        // content entry for it.
        save("soehrr_rpttplunisign", "rpttplnum", "S2", "headrownum", 0, "colnums", "", "tplarea", "1:0:1:1");
        report.getDynamicObjectCollection("fileentryentity").addNew().set("rpttplnum", "S2");
        reports.saveOne(report);
        assertEquals(Set.of("S1", "S2"), service.readExcel(true, url, id).keySet());
        // A workbook URL that cannot be downloaded fails instead of reading as an empty import.
        assertThrows(KDBizException.class, () -> service.readExcel(true, url + ".gone", id));
    }

    @Test
    void aFileThatFailsToUpdateRollsTheReportBackAndKeepsItsStoredFiles() throws IOException {
        String id = String.valueOf(report.getPkValue());
        Map<String, SheetContent> content = service.readExcel(true, workbook(JSON.parseObject(template()), 3), id);
        report.getDynamicObjectCollection("fileentryentity").addNew().set("rpttplnum", "S1");
        // The second S1 entry points at a missing file, so updating that entry fails.
        report.getDynamicObjectCollection("fileentryentity").get(1).set("url", csvUrl + ".gone");
        reports.saveOne(report);
        assertThrows(KDBizException.class, () -> service.updateDetailFiles(id, content, cell -> String.valueOf(cell.getValue())));
        // The failure rolls the whole update back: the first entry keeps its old URL and the old
        // CSV is still readable unchanged.
        assertEquals(csvUrl, reports.loadSingle(report.getPkValue()).getDynamicObjectCollection("fileentryentity").get(0).getString("url"));
        assertEquals("E01,Ann,100\nE02,Bob,200\nE03,Cid,300\n", read(csvUrl));
    }

    @Test
    void aLongDropdownListMovesOntoAHiddenSheet() {
        // Sixty items make the list long enough to be moved out of the validation.
        String items = String.join(",", Collections.nCopies(60, "Dept"));
        JSONObject template = JSON.parseObject(template(JSON.parseObject(
                "{\"type\":3,\"ranges\":\"B3:B5\",\"condition\":{\"conType\":12,\"expected\":\"" + items + "\"}}")));
        // The list goes to a hidden sheet named after the sheet and the range, one item per row,
        // and the validation's expected text is replaced by a formula pointing at that column.
        JSONObject list = template.getJSONObject("sheets").getJSONObject("S1_B3_B5");
        assertEquals(2, template.getIntValue("sheetCount"));
        assertFalse(list.getBooleanValue("visible"));
        assertEquals(60, list.getJSONObject("data").getJSONObject("dataTable").size());
        JSONObject condition = template.getJSONObject("sheets").getJSONObject("S1").getJSONArray("validations")
                .getJSONObject(0).getJSONObject("condition");
        assertEquals("", condition.getString("expected"));
        assertEquals("S1_B3_B5!$A$1:$A$60", condition.getString("formula"));
    }
}
