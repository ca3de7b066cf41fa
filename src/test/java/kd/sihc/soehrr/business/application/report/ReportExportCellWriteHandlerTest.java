/*
 * Writes rows through EasyExcel with ReportExportCellWriteHandler registered and reads the file
 * back with POI. The checks confirm that written cells take the style of the matching template
 * cell. Header cells follow the template's first row, every data row follows one template data
 * row, and the footer follows the template row after it. A second write covers a template whose
 * rows have a gap and a footer whose styled cell is not its first.
 */
package kd.sihc.soehrr.business.application.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

class ReportExportCellWriteHandlerTest {

    @Test
    void exportedCellsTakeTheTemplateStylesOfHeaderDataAndFooter() throws Exception {
        // Template rows 0, 1 and 2 act as header, data and footer; the border colors are given as
        // a name, a hex code and an rgb() string, and each must map to its indexed color.
        JSONObject template = JSON.parseObject("{\"sheets\":{\"T1\":{\"data\":{\"dataTable\":{"
                + "\"0\":{\"0\":{\"value\":\"name\",\"style\":{\"font\":\"Arial\",\"hAlign\":1,\"borderTop\":{\"color\":\"black\",\"style\":1}}},\"1\":{\"value\":\"age\"}},"
                + "\"1\":{\"0\":{\"style\":{\"borderBottom\":{\"color\":\"#FF0000\",\"style\":1},\"locked\":true}},\"1\":{\"style\":{\"hAlign\":2}}},"
                + "\"2\":{\"0\":{\"value\":\"total\",\"style\":{\"borderLeft\":{\"color\":\"rgb(0,0,255)\"},\"hAlign\":1}},\"1\":{\"value\":6}}}}}}}");
        // One temporary file holds both exports in turn; the second write replaces the first.
        File file = Files.createTempFile("export", ".xlsx").toFile();
        file.deleteOnExit();
        // Five rows: header, three data rows and a footer, so template row 1 must be repeated over
        // sheet rows 1 to 3 and template row 2 lands on sheet row 4.
        List<List<Object>> rows = Arrays.asList(Arrays.asList("name", "age"), Arrays.asList("a", 1), Arrays.asList("b", 2),
                Arrays.asList("c", 3), Arrays.asList("total", 6));
        // needHead(false) writes the header as an ordinary first row, keeping sheet row numbers
        // aligned with the template rows.
        EasyExcel.write(file).needHead(false).registerWriteHandler(new ReportExportCellWriteHandler(1, 1, template, 3, "T1", false))
                .sheet("T1").doWrite(rows);

        try (Workbook book = WorkbookFactory.create(file)) {
            Sheet sheet = book.getSheetAt(0);
            CellStyle head = sheet.getRow(0).getCell(0).getCellStyle();
            assertEquals(BorderStyle.THIN, head.getBorderTop());
            assertEquals(IndexedColors.BLACK.getIndex(), head.getTopBorderColor());
            assertEquals("Arial", book.getFontAt(head.getFontIndexAsInt()).getFontName());
            // hAlign 1 in the template becomes centered alignment, and border style 1 becomes a
            // thin border.
            assertEquals(HorizontalAlignment.CENTER, head.getAlignment());
            for (int row = 1; row <= 3; row++) {
                CellStyle data = sheet.getRow(row).getCell(0).getCellStyle();
                assertEquals(BorderStyle.THIN, data.getBorderBottom());
                assertEquals(IndexedColors.RED.getIndex(), data.getBottomBorderColor());
                // Column 1 of the data rows has hAlign 2, which must not come out centered.
                assertFalse(sheet.getRow(row).getCell(1).getCellStyle().getAlignment() == HorizontalAlignment.CENTER);
            }
            CellStyle foot = sheet.getRow(4).getCell(0).getCellStyle();
            // The footer's left border has no style value yet still comes out thin.
            assertEquals(BorderStyle.THIN, foot.getBorderLeft());
            assertEquals(IndexedColors.BLUE.getIndex(), foot.getLeftBorderColor());
            assertEquals(HorizontalAlignment.CENTER, foot.getAlignment());
        }

        // a blank row the data table skips, and a footer whose first cell is empty
        template = JSON.parseObject("{\"sheets\":{\"T1\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"name\"}},"
                + "\"2\":{\"0\":{}},\"3\":{\"1\":{\"value\":6,\"style\":{\"hAlign\":1}}}}}}}}");
        // Here the template has rows 0, 2 and 3 but no row 1, and the written rows include a blank
        // second row and a footer with an empty first cell.
        EasyExcel.write(file).needHead(false).registerWriteHandler(new ReportExportCellWriteHandler(2, 2, template, 2, "T1", false))
                .sheet("T1").doWrite(Arrays.asList(List.of("name"), Arrays.asList(null, ""), List.of("a"), List.of("b"), Arrays.asList(null, 6)));
        try (Workbook book = WorkbookFactory.create(file)) {
            // The footer's second cell, on sheet row 4, takes the centered alignment of template
            // row 3, column 1.
            assertEquals(HorizontalAlignment.CENTER, book.getSheetAt(0).getRow(4).getCell(1).getCellStyle().getAlignment());
        }
    }
}
