package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.datastore.MemoryStore;

class RptTplQueryServiceTest {
    private static void tpl(long id, String number, long org, boolean published, String rptType, String collectType) {
        save("soehrr_rpttpl", "id", id, "number", number, "name", "T" + number, "reportclassify", 9L,
                "ispublish", published, "enable", "1", "createorg", org, "rpttype", rptType, "collecttype", collectType);
    }

    @Test
    void templatesOfAClassVisibleToTheOrgAndImportableTemplates() {
        MemoryStore.get().clear();
        save("soehrr_reportclassify", "id", 9L);
        tpl(1, "a", 7, true, "1", "1");
        tpl(2, "b", 100000, true, "0", "0");
        tpl(3, "c", 8, true, "0", "1");
        tpl(4, "d", 7, false, "0", "0");
        RptTplQueryService service = new RptTplQueryService();

        assertEquals(Set.of(1L, 2L), Arrays.stream(service.queryRptTplByClass(9L, 7L))
                .map(t -> t.getLong("id")).collect(Collectors.toSet()));
        assertEquals(Map.of("a", "Ta", "b", "Tb", "d", "Td"),
                service.queryImportDataNameByNumber(List.of("a", "b", "c", "d")));
    }
}
