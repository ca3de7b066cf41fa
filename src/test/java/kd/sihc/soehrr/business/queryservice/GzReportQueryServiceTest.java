package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;

class GzReportQueryServiceTest {
    @Test
    void ledgerRowsTheirTasksTrainingEntriesAndOutsidePersons() {
        MemoryStore.get().clear();
        save(entry(entry(row("soehrr_gzreport", "id", 1L, "name", "Li", "companystr", "ACME", "persource", "1",
                "filltask", 40L), "trainentity", "trainproject", "P1"), "trainentity", "trainproject", "P2"));
        save("soehrr_gzreport", "id", 2L, "name", "Wu", "companystr", "ACME", "persource", "0", "filltask", 41L);
        GzReportQueryService service = new GzReportQueryService();

        assertEquals(List.of(40L, 41L), service.query(new Object[]{1L, 2L, 3L}));
        assertEquals(List.of("P1", "P2"), service.queryTrainEntityById(1L).stream()
                .map(r -> r.getString("trainentity.trainproject")).toList());
        assertTrue(service.isExistOutsidePerson("Li", "ACME"));
        assertFalse(service.isExistOutsidePerson("Wu", "ACME"));
    }
}
