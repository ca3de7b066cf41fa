package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

class SummaryReportQueryHelperTest {
    @Test
    void summaryReportsByCollectTaskAndTheirFileRows() {
        MemoryStore.get().clear();
        save("soehrr_collecttask", "id", 3L);
        save(entry(entry(row("soehrr_sumreports", "id", 1L, "collecttask", 3L, "sumstatus", "B"),
                "fileentryentity", "rpttplnum", "T1", "url", "/f/1.csv", "totalnum", 20), "entryentity", "filltask", 40L));
        save("soehrr_sumreports", "id", 2L);
        SummaryReportQueryHelper helper = new SummaryReportQueryHelper();

        DynamicObject[] byTask = helper.querySummaryReportByCollectTask(3L);
        assertEquals(1, byTask.length);
        assertEquals("B", byTask[0].getString("sumstatus"));
        DynamicObject files = helper.querySumLargeDetailById(1L);
        assertEquals("/f/1.csv", files.getDynamicObjectCollection("fileentryentity").get(0).getString("url"));
        assertEquals(40L, files.getDynamicObjectCollection("entryentity").get(0).getLong("filltask"));
    }
}
