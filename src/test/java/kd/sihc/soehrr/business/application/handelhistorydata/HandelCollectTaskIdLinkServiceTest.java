/*
 * Checks that one run of the collect-task link service fills each collect task's idlinks field and
 * fills in submit times that are empty. Fill tasks link their solution to a hatch solution. A
 * solution on such a chain gets the comma-separated ids from the head of its chain up to itself. A
 * solution outside any chain gets an empty link.
 */
package kd.sihc.soehrr.business.application.handelhistorydata;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.datastore.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HandelCollectTaskIdLinkServiceTest {
    private final HRBaseServiceHelper collectTasks = new HRBaseServiceHelper("soehrr_collecttask");
    private final HRBaseServiceHelper fillTasks = new HRBaseServiceHelper("soehrr_filltask");

    @BeforeEach
    void clearStore() {
        MemoryStore.get().clear();
    }

    /**
     * Each fill task also gets a collect task whose id is its solution, so every solution loaded
     * below has a row; hatchsolution names the solution that follows it.
     */
    private static void fillTask(long id, long solution, long hatchSolution, Date submitTime) {
        save("soehrr_filltask", "id", id, "solution", solution, "hatchsolution", hatchSolution, "submittime", submitTime);
        save("soehrr_collecttask", "id", solution);
    }

    @Test
    void linksEachSolutionToItsAncestorsAndSetsMissingSubmitTimes() {
        Date submitted = new Date(0L);
        // Solutions 11, 12 and 13 form one chain through the hatch links, while 20 has hatch 0 and
        // stands alone; only task 2 starts with a submit time.
        fillTask(1, 11, 12, null);
        fillTask(2, 12, 13, submitted);
        fillTask(3, 13, 14, null);
        fillTask(4, 20, 0, null);

        new HandelCollectTaskIdLinkService().execute(RequestContext.get(), new HashMap<>());

        assertEquals("11", collectTasks.loadSingle(11L).getString("idlinks"));
        assertEquals("11,12", collectTasks.loadSingle(12L).getString("idlinks"));
        assertEquals("11,12,13", collectTasks.loadSingle(13L).getString("idlinks"));
        // The lone solution 20 gets an empty link, not its own id.
        assertEquals("", collectTasks.loadSingle(20L).getString("idlinks"));
        // Task 1 had no submit time and now has one, while task 2 keeps the time it already had.
        assertNotNull(fillTasks.loadSingle(1L).getDate("submittime"));
        assertEquals(submitted, fillTasks.loadSingle(2L).getDate("submittime"));
        // Task 4, whose solution is outside any chain, keeps a null submit time.
        assertNull(fillTasks.loadSingle(4L).getDate("submittime"));
    }
}
