package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;

class ReportQueryServiceTest {
    @Test
    void extensionPluginsComeFromTheCustomAreasOfTheTasksReports() {
        MemoryStore.get().clear();
        save("soehrr_rpttpl", "id", 1L, "number", "T1");
        save("soehrr_report", "filltask", 40L, "rpttpl", 1L, "repentryid", 10L);
        save("soehrr_report", "filltask", 41L, "rpttpl", 1L, "repentryid", 11L);
        save("soehrr_rpttplarea", "repentryid", 10L, "areatype", "9");
        save("soehrr_rpttplarea", "repentryid", 10L, "areatype", "3");
        save("soehrr_rpttplarea", "repentryid", 11L, "areatype", "12");
        save("soehrr_areaactionplugin", "id", 1L, "extsrvpath", "ext.AreaA");
        save("soehrr_areaactionplugin", "id", 2L, "extsrvpath", "ext.AreaB");
        save("soehrr_rptareaconf", "id", 9L, "actionplugin", 1L);
        save("soehrr_rptareaconf", "id", 3L, "actionplugin", 2L);
        save("soehrr_rptareaconf", "id", 12L, "actionplugin", 2L);

        assertEquals(List.of("ext.AreaA"), new ReportQueryService().getRptTplNumberAndExtPlugin(List.of(40L)));
    }
}
