/*
 * Checks that deleting training entry rows by id through GzReportService recomputes the ledger
 * record's derived training fields from the rows that remain and saves the record, using the
 * in-memory store that is cleared before each test.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import static kd.sihc.soehrr.business.TestRows.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class GzReportServiceTest {
    private final HRBaseServiceHelper ledger = new HRBaseServiceHelper("soehrr_gzreport");

    @BeforeEach
    void clearStore() {
        MemoryStore.get().clear();
    }

    /**
     * Appends one row to the record's trainentity collection. Days are stored as BigDecimal
     * because totaltraindays is read back as BigDecimal.
     */
    private static void train(DynamicObject record, String clazz, String channel, int days, boolean abroad) {
        entry(record, "trainentity", "trainclass", clazz, "trainchannel", channel, "trainday", BigDecimal.valueOf(days), "abroadtrain", abroad);
    }

    @Test
    void removingTrainingRowsRecomputesAndSavesTheLedgerRecord() {
        DynamicObject record = ledger.generateEmptyDynamicObject();
        train(record, "zzll", "dx", 5, false);
        train(record, "zyzs", "gxky", 3, true);
        train(record, "zzll", "xzxy", 2, false);
        // Saving first gives each entry row an id, and the deletion below selects rows by that id.
        ledger.saveOne(record);
        List<DynamicObject> rows = record.getDynamicObjectCollection("trainentity");

        // Removes the second and third rows, leaving only the zzll/dx 5-day domestic row. Every
        // value below comes from that one row: 5 days in total, one zzll and one dx, no abroad
        // flag, and the person still counts as in training.
        assertTrue(new GzReportService().deleteTrainEntityById(List.of(rows.get(1).getLong("id"), rows.get(2).getLong("id"))));

        DynamicObject saved = ledger.loadSingle(record.getPkValue());
        assertEquals(1, saved.getDynamicObjectCollection("trainentity").size());
        assertTrue(saved.getBoolean("isintrain"));
        assertFalse(saved.getBoolean("isabroadtrain"));
        // compareTo rather than equals, so the scale of the stored decimal does not affect the
        // check.
        assertEquals(0, BigDecimal.valueOf(5).compareTo(saved.getBigDecimal("totaltraindays")));
        assertEquals(1, saved.getInt("zzlltraintimes"));
        assertEquals(1, saved.getInt("dxtraintimes"));
        assertEquals(0, saved.getInt("zyzstraintimes"));
        assertEquals(0, saved.getInt("xzxytraintimes"));
        // An id that matches no entry row makes the service return false.
        assertFalse(new GzReportService().deleteTrainEntityById(Collections.singletonList(-1L)));
    }
}
