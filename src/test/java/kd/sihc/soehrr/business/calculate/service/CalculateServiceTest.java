/*
 * Runs CalculateService over in-memory ledger rows of soehrr_gzreport, limited to fill task 7, and
 * checks the result data set in three report shapes. These are a list summary, a summary grouped
 * by row conditions, and a detail listing. Row 4 has business status A and row 5 belongs to task
 * 8, so the expected figures show that only status B rows of task 7 are counted. Rows 1 and 2
 * carry trainentity entries, row 1 two of class A, to test counting through a joined entry.
 */
package kd.sihc.soehrr.business.calculate.service;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

class CalculateServiceTest {

    @BeforeEach
    void ledgerRows() {
        MemoryStore.get().clear();
        // Row 1 has two class A entries and row 2 one A and one B; rows 1 and 3 share employee
        // 932.
        save(entry(entry(row("soehrr_gzreport", "id", 1L, "number", "E3", "name", "Li", "filltask", 7L, "fillbusinessstatus", "B",
                "persource", "1", "age", 30, "employee", 932L), "trainentity", "trainclass", "A"), "trainentity", "trainclass", "A"));
        save(entry(entry(row("soehrr_gzreport", "id", 2L, "number", "E1", "name", "Wu", "filltask", 7L, "fillbusinessstatus", "B",
                "persource", "2", "age", 40, "employee", 931L), "trainentity", "trainclass", "A"), "trainentity", "trainclass", "B"));
        save("soehrr_gzreport", "id", 3L, "number", "E2", "name", "Xu", "filltask", 7L, "fillbusinessstatus", "B", "persource", "1", "age", 50, "employee", 932L);
        save("soehrr_gzreport", "id", 4L, "number", "E4", "name", "Ma", "filltask", 7L, "fillbusinessstatus", "A", "persource", "1", "age", 99);
        save("soehrr_gzreport", "id", 5L, "number", "E5", "name", "Qi", "filltask", 8L, "fillbusinessstatus", "B", "persource", "1", "age", 9);
    }

    /**
     * Builds a headcount request against soehrr_gzreport filtered to fill task 7; column
     * conditions keep the given order.
     */
    private static CalculateInfo info(RptTypeEnum rptType, List<RowConditionDto> rows, ColConditionDto... cols) {
        CalculateInfo info = new CalculateInfo();
        info.setPageNumber("soehrr_gzreport");
        info.setCollectTypeEnum(CollectTypeEnum.HEADCOUNT);
        info.setRptTypeEnum(rptType);
        info.setQueryFilter(new QFilter("filltask", "=", 7L));
        info.setRowList(rows);
        info.setColList(Arrays.asList(cols));
        return info;
    }

    /**
     * Flattens each result row into the text of a list of all its fields by position, so a whole
     * row is compared as one string.
     */
    private static List<String> rows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < dataSet.getRowMeta().getFields().length; i++) {
                values.add(row.get(i));
            }
            rows.add(values.toString());
        }
        return rows;
    }

    @Test
    void listSummaryCountsMatchingRowsAndSumsValueColumns() {
        // Column type 0 counts rows matching its filter and type 1 sums the named field: persource
        // 1 matches rows 1 and 3, a count of 2, and the ages of rows 1 to 3 give 30 + 40 + 50 =
        // 120.
        CalculateInfo info = info(RptTypeEnum.STATISTICS, Collections.emptyList(),
                new ColConditionDto(1, "c1", "0", null, new QFilter("persource", "=", "1")), new ColConditionDto(2, "c2", "1", "age", null));
        assertEquals(List.of("[2, 120]"), rows(new CalculateService(info).calculate()));
    }

    @Test
    void groupedSummaryGivesOneResultPerRowConditionCountingJoinedDuplicatesOnce() {
        CalculateInfo info = info(RptTypeEnum.STATISTICS,
                Arrays.asList(new RowConditionDto(5, new QFilter("persource", "=", "1")), new RowConditionDto(6, new QFilter("persource", "=", "2"))),
                new ColConditionDto(1, "c1", "0", null, new QFilter("trainentity.trainclass", "=", "A")));
        // Each result row starts with the row condition index. Condition 5 matches rows 1 and 3,
        // and only row 1 has class A, counted once despite its two A entries. Condition 6 matches
        // row 2 with its one A entry.
        assertEquals(List.of("[5, 1]", "[6, 1]"), rows(new CalculateService(info).calculate()));
        // Reverse check returns the ids behind the condition: rows 1 and 3, with row 4 left out
        // for its status.
        assertEquals(List.of(1L, 3L), new CalculateService(info(RptTypeEnum.STATISTICS,
                Collections.singletonList(new RowConditionDto(5, new QFilter("persource", "=", "1"))),
                new ColConditionDto(1, "c1", "0", null, null))).getReverseCheckDataIds());
    }

    @Test
    void detailListsTheChosenColumnsOfStatusBRowsInOrder() {
        CalculateInfo info = info(RptTypeEnum.DETAIL, Collections.emptyList(),
                new ColConditionDto(1, "c1", null, "number", null), new ColConditionDto(2, "c2", null, "name", null),
                new ColConditionDto(3, "c3", null, "employee", null));
        // Sorting on number puts E1, E2 and E3 in order, though their ids are 2, 3 and 1.
        info.setOrderBy(new String[]{"number asc"});
        save("hrpi_employee", "id", 931L, "name", "Kong Wu");
        save("hrpi_employee", "id", 932L, "name", "Lu Li");
        // The employee column shows the name of the referenced hrpi_employee row, so rows 1 and 3
        // both show Lu Li.
        assertEquals(List.of("[E1, Wu, Kong Wu]", "[E2, Xu, Lu Li]", "[E3, Li, Lu Li]"), rows(new CalculateService(info).calculate()));
    }
}
