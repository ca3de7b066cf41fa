/*
 * Tests FastAutoFillService on soehrr_gzreport rows. The statistics setting has a report filter of
 * age > 20, rows 5 and 6 grouped by persource "1" and "2", column 2 counting rows and column 3
 * summing age. Fill task 9 quotes tasks 7 and 8 through a summary link. The cases cover a task's
 * own grid, a single cell computed over the quoted tasks, and the rows or filters behind a cell.
 */
package kd.sihc.soehrr.business.application.fastautofill;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;

class FastAutoFillServiceTest {
    private final FastAutoFillService service = FastAutoFillService.ins();
    /**
     * Area 5:2:2:2 matches the setting's rows 5 and 6 and its columns 2 and 3.
     */
    private final RptInfoByFillTask sheet = new RptInfoByFillTask(7L, "5:2:2:2", "5:2:2:2");
    private RapidAccessDto setting;

    @BeforeEach
    void ledgerAndSetting() {
        MemoryStore.get().clear();
        long id = 1;
        // Ids 1 to 3 belong to task 7 and ids 4 and 5 to task 8. Each row holds filltask,
        // fillbusinessstatus, persource and age in that order.
        for (Object[] p : new Object[][]{{7L, "B", "1", 30}, {7L, "B", "2", 40}, {7L, "A", "1", 50}, {8L, "B", "1", 25}, {8L, "B", "1", 10}}) {
            save("soehrr_gzreport", "id", id++, "filltask", p[0], "fillbusinessstatus", p[1], "persource", p[2], "age", p[3]);
        }
        save("soehrr_datastrategy", "id", 3L, "personbizobj", "soehrr_gzreport");
        DynamicObject access = row("soehrr_rapidaccess", "datastrategy", 3L, "rpttype", "0", "collecttype", "1",
                "reportfilter", "[{\"field\":\"age\",\"cp\":\">\",\"value\":20}]");
        entry(access, "rowentry", "rowindex", 5, "rowfilter", "[{\"field\":\"persource\",\"cp\":\"=\",\"value\":\"1\"}]");
        entry(access, "rowentry", "rowindex", 6, "rowfilter", "[{\"field\":\"persource\",\"cp\":\"=\",\"value\":\"2\"}]");
        // Column 2 counts the matching rows (caltype "0"), and column 3 sums the age field
        // (caltype "1").
        entry(access, "colentry", "colindex", 2, "caltype", "0");
        entry(access, "colentry", "colindex", 3, "caltype", "1", "colvalue", "age");
        setting = new RapidAccessDto(access);
        // task 9 imported the summary of tasks 7 and 8
        FillTaskLinkTableHelper.saveFillTaskQuoteLink(9L, entry(entry(row("soehrr_sumreports", "id", 40L), "entryentity", "filltask", 7L),
                "entryentity", "filltask", 8L));
    }

    @Test
    void quickFillGivesTheGridOfTheTasksOwnRows() {
        // Row 5 counts only id 1 (age 30), and row 6 only id 2 (age 40). Id 3, also persource "1",
        // is left out; its fillbusinessstatus is "A" rather than "B".
        assertEquals(List.of(List.of("1", "30"), List.of("1", "40")), service.fastFillQueryData(sheet, 7L, setting));
    }

    @Test
    void aCellIsComputedFromTheQuotedTasksAndItsRowsAreFoundAgain() {
        // Task 9 covers tasks 7 and 8. Row 5, column 3 sums id 1's age 30 and id 4's age 25 to
        // give 55, while id 5's age 10 fails the age > 20 filter.
        assertEquals("55", service.fastFillCellQueryData(setting, sheet, 9L, new int[]{5}, new int[]{3}));
        // When more than one row is selected, the cell gives null instead of a combined value.
        assertNull(service.fastFillCellQueryData(setting, sheet, 9L, new int[]{5, 6}, new int[]{3}));
        // The ids behind the count cell (row 5, column 2) are 1 and 4, whether one task id or a
        // list of them is passed.
        assertEquals(List.of(1L, 4L), service.getReverseCheckDataIds(9L, setting, new int[]{5}, new int[]{2}));
        assertEquals(List.of(1L, 4L), service.getReverseCheckDataIds(List.of(9L), setting, new int[]{5}, new int[]{2}));
        DynamicObject[] behind = new HRBaseServiceHelper("soehrr_gzreport").query("id",
                service.getReverseCheckDataFilters(List.of(9L), setting, new int[]{5}, new int[]{2}).toArray());
        // Run as a plain query, the filters also match id 3, which the id lookups above leave out.
        assertEquals(List.of(1L, 3L, 4L), Arrays.stream(behind).map(o -> o.getLong("id")).collect(Collectors.toList()));
    }
}
