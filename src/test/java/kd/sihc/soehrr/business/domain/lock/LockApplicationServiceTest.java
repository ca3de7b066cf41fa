/*
 * Tests that checkHasMutex returns the data locks other users hold on the given objects of one
 * entity.
 */
package kd.sihc.soehrr.business.domain.lock;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;

class LockApplicationServiceTest {
    @Test
    void mutexesAreOtherUsersLocksOnTheGivenObjects() {
        MemoryStore.get().clear();
        save("bos_datalock", "entitykey", "soehrr_filltask", "objectid", "1001", "user", 2L, "client", "pc");
        save("bos_datalock", "entitykey", "soehrr_filltask", "objectid", "1002", "user", 1L, "client", "pc");
        save("bos_datalock", "entitykey", "soehrr_filltask", "objectid", "1003", "user", 3L, "client", "web");
        save("bos_datalock", "entitykey", "soehrr_report", "objectid", "1001", "user", 2L, "client", "pc");

        // Only user 2's lock on 1001 comes back: 1002's lock is left out as user 1's own, 1003 was
        // not asked for, and the soehrr_report row belongs to another entity. The rows store the
        // holder as user but it is read back as user_id.
        assertEquals(List.of(2L), Arrays.stream(LockApplicationService.checkHasMutex("soehrr_filltask",
                List.of(1001L, 1002L))).map(l -> l.getLong("user_id")).toList());
    }
}
