/*
 * Checks FillTaskQueryService's organisation-tree queries. Admin orgs carry their tree position in
 * structlongnumber (01, 01!01, and so on), and fill tasks link collection solutions to executing
 * units.
 */
package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;

class FillTaskQueryServiceTest {
    private final FillTaskQueryService service = new FillTaskQueryService();

    @BeforeEach
    void clearStore() {
        MemoryStore.get().clear();
    }

    /**
     * Saves a current admin org in status C. enable 0 marks the closed unit.
     */
    private static void org(long id, String name, String longNumber, String sortCode, String enable) {
        save("haos_adminorghr", "id", id, "name", name, "structlongnumber", longNumber, "sortcode", sortCode,
                "iscurrentversion", "1", "status", "C", "enable", enable);
    }

    /**
     * Saves a fill task of a solution with an optional hatch solution, an executing unit, a
     * substitute flag and a status.
     */
    private static void task(long id, long solution, long hatch, long exeunit, boolean instead, String status) {
        save("soehrr_filltask", "id", id, "solution", solution, "hatchsolution", hatch, "exeunit", exeunit,
                "isinsteadtask", instead, "taskstatus", status);
    }

    @Test
    void summaryScopeTakesTheSubtreeLessOtherTasksSubtreesAndKeepsTheSummaryUnit() {
        org(1, "HQ", "01", "1", "1");
        org(2, "East", "01!01", "2", "1");
        org(3, "East-1", "01!01!01", "3", "1");
        org(4, "West", "01!02", "4", "1");
        org(5, "Closed", "01!03", "5", "0");
        org(6, "Other", "02", "6", "1");
        task(10, 100, 0, 1, false, "A");
        task(11, 100, 0, 2, false, "A");
        task(12, 100, 0, 4, true, "A");

        // Task 10 sits at HQ (01). Its subtree is 01, 01!01, 01!01!01, 01!02 and 01!03. Removing
        // the subtree of task 11's unit East and the closed unit leaves HQ and West. West stays
        // even though substitute task 12 sits on it, and Other (02) lies outside the tree.
        assertEquals(Set.of(1L, 4L), new HashSet<>(service.queryHaschSolutionIds(1L, 10L)));
        // Task 11 at East gets East and East-1, in that order.
        assertEquals(List.of(2L, 3L), service.queryHaschSolutionIds(2L, 11L));
    }

    @Test
    void unsubmittedUnitsOfTheHatchSolutionAreListedBySortCode() {
        org(1, "HQ", "01", "001", "1");
        org(2, "East", "01!01", "002", "1");
        org(3, "West", "01!02", "003", "1");
        org(4, "North", "01!04", "004", "1");
        task(10, 100, 200, 1, false, "A");
        task(20, 200, 0, 3, false, "A");
        task(21, 200, 0, 4, false, "B");
        save("soehrr_filltask", "id", 22L, "solution", 200L, "exeunit", 2L, "insteadunit", 1L, "isinsteadtask", true,
                "taskstatus", "C");

        // Task 10's hatch solution is 200. Of solution 200's tasks, North's status-B task is left
        // out. West is listed, and the substitute task appears under the unit it fills for, with
        // the filling unit in brackets. The order follows sort code: 001, then 003.
        assertEquals(List.of("“HQ（East代填）”", "“West”"), service.queryNoSummitOfHatchSolution(10L));
        // Task 20 has no hatch solution, so nothing is listed.
        assertTrue(service.queryNoSummitOfHatchSolution(20L).isEmpty());
    }
}
