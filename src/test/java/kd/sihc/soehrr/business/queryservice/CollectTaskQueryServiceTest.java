package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;

class CollectTaskQueryServiceTest {
    @Test
    void strategyAndClassifyCountOnlyForFastAutoFillTasks() {
        MemoryStore.get().clear();
        save("soehrr_reportclassify", "id", 5L);
        save("soehrr_reportclassify", "id", 6L);
        for (long id = 1; id <= 3; id++) {
            save("soehrr_datastrategy", "id", id);
        }
        save(entry(entry(row("soehrr_collecttask", "id", 50L, "isfastautofill", true, "reportclassify", 5L),
                "taskfillobjs", "repentryid", 7L), "taskfillobjs", "repentryid", 8L));
        save(entry(row("soehrr_collecttask", "id", 51L, "isfastautofill", false, "reportclassify", 6L),
                "taskfillobjs", "repentryid", 9L));
        save("soehrr_rapidaccess", "repentryid", 8L, "datastrategy", 1L);
        save("soehrr_rapidaccess", "repentryid", 9L, "datastrategy", 2L);
        save("soehrr_rapidaccess", "repentryid", 10L, "datastrategy", 3L);

        assertTrue(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(1L));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(2L));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(3L));
        assertTrue(CollectTaskQueryService.isCollectTaskExistsByReportClassify(5L));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByReportClassify(6L));
    }
}
