/*
 * Checks that generateOne builds a filter record keyed by fill task and data strategy without
 * saving it, and that once a record for the pair is saved, generateOne reuses that record's id.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

class MtDetailReportFilterServiceTest {
    private final MtDetailReportFilterService service = new MtDetailReportFilterService();

    @BeforeEach
    void clearStore() {
        MemoryStore.get().clear();
    }

    @Test
    void generateOneReturnsTheTaskAndStrategyRecordWithoutSavingIt() {
        // A new record gets a non-zero id and the given values, but it is not stored until
        // saveOne.
        DynamicObject created = service.generateOne(1L, "c1", "q1", "r1", true, 2L);

        assertNull(service.queryByFillTaskId(1L, 2L));
        assertEquals(1L, created.getLong("filltaskid"));
        assertEquals(2L, created.getLong("datastrategyid"));
        assertTrue(created.getLong("id") != 0L);
        assertTrue(created.getBoolean("includeresign"));
        service.saveOne(created);

        // With a saved record for the same pair, the id is reused and the common filter is
        // replaced. includeresign and the resign filter keep the stored values, and the store
        // itself still holds c1.
        DynamicObject again = service.generateOne(1L, "c2", "q2", "r2", false, 2L);

        assertEquals(created.getLong("id"), again.getLong("id"));
        assertEquals("c2", again.getString("commonfilter_tag"));
        assertTrue(again.getBoolean("includeresign"));
        assertEquals("r1", again.getString("resignfilter_tag"));
        assertEquals("c1", service.queryByFillTaskId(1L, 2L).getString("commonfilter_tag"));
        // A different strategy id gives a record with a different id.
        assertFalse(service.generateOne(1L, "c", "q", "r", false, 3L).getLong("id") == created.getLong("id"));
    }
}
