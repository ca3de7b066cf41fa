/*
 * Tests how a detail fill-in form turns the per-sheet range values it receives into CSV attachment
 * files and hands them to the form plug-in. Each call to writeFillTaskContent reports one sheet by
 * index. Only sheets flagged with a "modify:" page-cache key produce a file. The collected list
 * stays in the page cache until every sheet named in the cached sheet list has reported. The last
 * report passes the list to the plug-in's returnFileData and clears that round's page-cache keys.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.common.entity.DetailFileData;

class DetailFileHelperTest {

    /** The host's form plug-in of a detail fill-in form, as far as the helper calls it. */
    public static class DetailPlugin implements IFormPlugin {
        /**
         * Each returnFileData call is appended, so the tests can check how many times a round
         * delivered a list and what it held.
         */
        final List<List<DetailFileData>> received = new ArrayList<>();

        public void returnFileData(List<DetailFileData> files) {
            received.add(files);
        }
    }

    /**
     * Builds a fill-task view whose data row has the given pk and whose page cache lists the
     * sheets the round waits for; the pending range-values marker is set so the tests can see it
     * cleared when a round ends.
     */
    private static FormView form(long pk, String... sheets) {
        DynamicObject task = new DynamicObject("soehrr_detailfilltask");
        task.set("id", pk);
        FormView view = new FormView("soehrr_detailfilltask", new FormDataModel(task), new FormShowParameter());
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", JSON.toJSONString(sheets));
        view.getPageCache().put(SpreadProperties.GetRangeValues.GETRANGEVALUES.k(), "pending");
        return view;
    }

    /**
     * Encodes one sheet's range values in the shape the helper reads: the cell values row by row,
     * then a trailing object with start row, start column, row count and column count, all in a
     * one-element list, gzip-compressed. The row count is values.length / cols, so 6 values over 3
     * columns give rc 2.
     */
    private static String rangeValues(int startRow, int cols, Object... values) {
        List<Object> cells = new ArrayList<>(Arrays.asList(values));
        cells.add(JSON.parseObject("{\"r\":" + startRow + ",\"c\":0,\"rc\":" + values.length / cols + ",\"cc\":" + cols + "}"));
        return GzipTools.compressJson(JSON.toJSONString(Collections.singletonList(cells)));
    }

    /**
     * A missing file surfaces here as UncheckedIOException, which the tests use to prove a file
     * was never written or was deleted.
     */
    private static String read(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    void editedSheetBecomesCsvFileAndPluginGetsTheListOnceBothSheetsReported() throws IOException {
        // A fresh pk per run keeps this test's files in their own folder.
        long pk = System.nanoTime();
        FormView view = form(pk, "S1", "S2");
        view.getPageCache().put("modify:soehrr_detailfilltask_1", "1");
        DetailPlugin plugin = new DetailPlugin();

        // Sheet 0 has no modify flag, so it writes nothing, and sheet 1 has not reported yet, so
        // the plug-in still gets nothing.
        DetailFileHelper.writeFillTaskContent(view, plugin, rangeValues(2, 3, "x", "y", "z"), 0, null);
        assertTrue(plugin.received.isEmpty());

        // Rows passed as remain follow the range rows in the file, which is why the total is the 2
        // range rows plus 1, giving 3.
        LinkedList<String[]> remain = new LinkedList<>();
        remain.add(new String[]{"E03", "Tail", "7"});
        DetailFileHelper.writeFillTaskContent(view, plugin,
                rangeValues(2, 3, "E01", "Lee, Jr", 100, "E02", "Bob", null), 1, remain);

        assertEquals(1, plugin.received.size());
        List<DetailFileData> files = plugin.received.get(0);
        assertEquals(1, files.size());
        DetailFileData file = files.get(0);
        assertEquals(1, file.getSheetOrder());
        assertEquals(3, file.getTotalNum());
        assertEquals(0, file.getStartRow());
        assertEquals(3, file.getEndRow());
        assertTrue(file.getFilePath().endsWith("/" + pk + "/soehrr_detailfilltask_1.csv"));
        // A value holding a comma is quoted and a null cell becomes an empty field.
        assertEquals("E01,\"Lee, Jr\",100\nE02,Bob,\nE03,Tail,7\n", read(file.getFilePath()));
        assertThrows(UncheckedIOException.class, () -> read(file.getFilePath().replace("_1.csv", "_0.csv")));
        // Finishing the round removes every modify flag, the stored partial list and the pending
        // marker.
        assertTrue(view.getPageCache().getAll().keySet().stream().noneMatch(k -> k.startsWith("modify:")));
        assertNull(view.getPageCache().get(DetailFileData.class.getName()));
        assertNull(view.getPageCache().get(SpreadProperties.GetRangeValues.GETRANGEVALUES.k()));

        DetailFileHelper.deleteFileByPath(List.of(file.getFilePath()));
        assertThrows(UncheckedIOException.class, () -> read(file.getFilePath()));
    }

    @Test
    void whenEverySheetIsEditedTheListWaitsForAllOfThem() {
        FormView view = form(System.nanoTime(), "S1", "S2");
        view.getPageCache().put("modify:soehrr_detailfilltask_0", "1");
        view.getPageCache().put("modify:soehrr_detailfilltask_1", "1");
        DetailPlugin plugin = new DetailPlugin();

        // Sheet 1 reports first; its file data waits in the page cache under the DetailFileData
        // class name until sheet 0 reports.
        DetailFileHelper.writeFillTaskContent(view, plugin, rangeValues(0, 1, "a"), 1, null);
        assertTrue(plugin.received.isEmpty());
        assertFalse(view.getPageCache().get(DetailFileData.class.getName()).isEmpty());
        DetailFileHelper.writeFillTaskContent(view, plugin, rangeValues(0, 1, "b", "c"), 0, null);

        assertEquals(1, plugin.received.size());
        // The list follows reporting order, not sheet order.
        assertEquals(List.of(1, 0), plugin.received.get(0).stream().map(DetailFileData::getSheetOrder).toList());
        assertEquals(List.of(1, 2), plugin.received.get(0).stream().map(DetailFileData::getTotalNum).toList());
        DetailFileHelper.deleteFileByPath(plugin.received.get(0).stream().map(DetailFileData::getFilePath).toList());
    }

    @Test
    void anUneditedSheetReportingLastEndsTheRoundOnceAsDoesARoundWithoutEdits() {
        FormView view = form(System.nanoTime(), "S1", "S2");
        view.getPageCache().put("modify:soehrr_detailfilltask_0", "1");
        DetailPlugin plugin = new DetailPlugin();

        // The first round ends when unedited sheet 1 reports with no values; the second round
        // finds no modify flags left, so it ends with an empty list.
        DetailFileHelper.writeFillTaskContent(view, plugin, rangeValues(0, 1, "a"), 0, null);
        DetailFileHelper.writeFillTaskContent(view, plugin, null, 1, null);
        DetailFileHelper.writeFillTaskContent(view, plugin, null, 0, null);
        DetailFileHelper.writeFillTaskContent(view, plugin, null, 1, null);

        assertEquals(List.of(1, 0), plugin.received.stream().map(List::size).toList());
        DetailFileHelper.deleteFileByPath(List.of(plugin.received.get(0).get(0).getFilePath()));
    }

    @Test
    void aPluginWithoutReturnFileDataFailsTheSave() {
        FormView view = form(System.nanoTime(), "S1");
        // A plug-in without returnFileData cannot take the list, and the helper turns that into a
        // business exception carrying the failed-save message.
        KDBizException error = assertThrows(KDBizException.class,
                () -> DetailFileHelper.writeFillTaskContent(view, new IFormPlugin() { }, null, 0, null));
        assertEquals("保存失败。", error.getMessage());
    }
}
