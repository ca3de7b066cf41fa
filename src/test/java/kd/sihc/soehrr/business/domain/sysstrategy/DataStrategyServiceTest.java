/*
 * Checks that queryDataStrategy maps each fill task id to the strategies reached through its
 * report rows' repentryid and the rapid-access rows for those entries.
 */
package kd.sihc.soehrr.business.domain.sysstrategy;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

class DataStrategyServiceTest {
    @Test
    void eachTaskGetsTheStrategiesReachedThroughItsOwnReports() {
        MemoryStore.get().clear();
        DynamicObject[] tasks = {save("soehrr_filltask", "id", 1L), save("soehrr_filltask", "id", 2L),
                save("soehrr_filltask", "id", 3L)};
        for (long id = 1; id <= 3; id++) {
            save("soehrr_datastrategy", "id", 10 + id);
        }
        // Task 1 has two reports, task 2 has one and task 3 has none. Entry 300 belongs to no
        // report.
        save("soehrr_report", "filltask", 1L, "repentryid", 100L);
        save("soehrr_report", "filltask", 1L, "repentryid", 101L);
        save("soehrr_report", "filltask", 2L, "repentryid", 200L);
        save("soehrr_rapidaccess", "repentryid", 100L, "datastrategy", 11L);
        save("soehrr_rapidaccess", "repentryid", 101L, "datastrategy", 12L);
        save("soehrr_rapidaccess", "repentryid", 200L, "datastrategy", 12L);
        save("soehrr_rapidaccess", "repentryid", 300L, "datastrategy", 13L);

        // Expected: task 1 gets 11 and 12 through entries 100 and 101, task 2 gets 12, and task 3
        // gets an empty list. Strategy 13 appears nowhere. Ids are sorted because the returned
        // order is not asserted.
        Map<Long, List<DynamicObject>> strategies = DataStrategyService.ins().queryDataStrategy(tasks);
        Map<Long, List<Long>> ids = strategies.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(s -> s.getLong("id")).sorted().toList()));
        assertEquals(Map.of(1L, List.of(11L, 12L), 2L, List.of(12L), 3L, List.of()), ids);
    }
}
