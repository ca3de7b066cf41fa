/*
 * Exercises several query services over the in-memory store: collect-task checks, template
 * lookups, report extension plugins, summary reports, the ledger query service, quick-fill
 * configuration and fill-unit plan notifiers. Each test seeds only the rows its query joins, so
 * the expected sets show which join or which status or enable filter drops each row.
 */
package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datastore.MemoryStore;

class QueryServicesTest {
    private static final FillUnitPalnQueryService PLANS = new FillUnitPalnQueryService();

    @BeforeEach
    void clearStore() {
        MemoryStore.get().clear();
    }

    @Test
    void strategyAndClassifyCountOnlyForFastAutoFillTasks() {
        save("soehrr_reportclassify", "id", 5L);
        save("soehrr_reportclassify", "id", 6L);
        for (long id = 1; id <= 3; id++) {
            save("soehrr_datastrategy", "id", id);
        }
        // Task 50 is fast-autofill, with classify 5 and entries 7 and 8. Task 51 is not, with
        // classify 6 and entry 9. Entry 10 belongs to no task.
        save(entry(entry(row("soehrr_collecttask", "id", 50L, "isfastautofill", true, "reportclassify", 5L),
                "taskfillobjs", "repentryid", 7L), "taskfillobjs", "repentryid", 8L));
        save(entry(row("soehrr_collecttask", "id", 51L, "isfastautofill", false, "reportclassify", 6L),
                "taskfillobjs", "repentryid", 9L));
        save("soehrr_rapidaccess", "repentryid", 8L, "datastrategy", 1L);
        save("soehrr_rapidaccess", "repentryid", 9L, "datastrategy", 2L);
        save("soehrr_rapidaccess", "repentryid", 10L, "datastrategy", 3L);

        // Strategy 1 reaches task 50 through entry 8. Strategy 2 reaches only the non-autofill
        // task, and strategy 3 reaches no task.
        assertTrue(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(1L));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(2L));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(3L));
        // Classify 5 is on the autofill task, and 6 is only on the other task.
        assertTrue(CollectTaskQueryService.isCollectTaskExistsByReportClassify(5L));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByReportClassify(6L));
    }

    /**
     * Saves an enabled template of classify 9 whose createorg is the given org.
     */
    private static void tpl(long id, String number, long org, boolean published, String rptType, String collectType) {
        save("soehrr_rpttpl", "id", id, "number", number, "name", "T" + number, "reportclassify", 9L,
                "ispublish", published, "enable", "1", "createorg", org, "rpttype", rptType, "collecttype", collectType);
    }

    @Test
    void templatesOfAClassVisibleToTheOrgAndImportableTemplates() {
        save("soehrr_reportclassify", "id", 9L);
        // a belongs to org 7, b to org 100000 and c to org 8; d is unpublished.
        tpl(1, "a", 7, true, "1", "1");
        tpl(2, "b", 100000, true, "0", "0");
        tpl(3, "c", 8, true, "0", "1");
        tpl(4, "d", 7, false, "0", "0");
        RptTplQueryService service = new RptTplQueryService();

        // For org 7, a and b come back, while c of org 8 and unpublished d do not. For import, all
        // numbers but c map number to name; c is the only template with rpttype 0 and collecttype
        // 1.
        assertEquals(Set.of(1L, 2L), Arrays.stream(service.queryRptTplByClass(9L, 7L))
                .map(t -> t.getLong("id")).collect(Collectors.toSet()));
        assertEquals(Map.of("a", "Ta", "b", "Tb", "d", "Td"),
                service.queryImportDataNameByNumber(List.of("a", "b", "c", "d")));
    }

    @Test
    void extensionPluginsComeFromTheCustomAreasOfTheTasksReports() {
        // Task 40's report uses entry 10, with areas of type 9 and 3. Task 41's entry 11 has type
        // 12. Each type is the id of an area config whose action plugin holds a path.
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

        // Only ext.AreaA comes back for task 40, even though type 3 also leads to a plugin
        // (ext.AreaB).
        assertEquals(List.of("ext.AreaA"), new ReportQueryService().getRptTplNumberAndExtPlugin(List.of(40L)));
    }

    @Test
    void summaryReportsByCollectTaskAndTheirFileRows() {
        save("soehrr_collecttask", "id", 3L);
        // Summary 1 belongs to collect task 3 and carries one file row and one fill-task row.
        // Summary 2 has no collect task.
        save(entry(entry(row("soehrr_sumreports", "id", 1L, "collecttask", 3L, "sumstatus", "B"),
                "fileentryentity", "rpttplnum", "T1", "url", "/f/1.csv", "totalnum", 20), "entryentity", "filltask", 40L));
        save("soehrr_sumreports", "id", 2L);
        SummaryReportQueryHelper helper = new SummaryReportQueryHelper();

        // Only summary 1 matches task 3. querySumLargeDetailById loads both of its entry
        // collections.
        DynamicObject[] byTask = helper.querySummaryReportByCollectTask(3L);
        assertEquals(1, byTask.length);
        assertEquals("B", byTask[0].getString("sumstatus"));
        DynamicObject files = helper.querySumLargeDetailById(1L);
        assertEquals("/f/1.csv", files.getDynamicObjectCollection("fileentryentity").get(0).getString("url"));
        assertEquals(40L, files.getDynamicObjectCollection("entryentity").get(0).getLong("filltask"));
    }

    @Test
    void ledgerRowsTheirTasksTrainingEntriesAndOutsidePersons() {
        // Ledger row 1 (Li, persource 1) has two training entries. Row 2 (Wu, persource 0) has
        // none.
        save(entry(entry(row("soehrr_gzreport", "id", 1L, "name", "Li", "companystr", "ACME", "persource", "1",
                "filltask", 40L), "trainentity", "trainproject", "P1"), "trainentity", "trainproject", "P2"));
        save("soehrr_gzreport", "id", 2L, "name", "Wu", "companystr", "ACME", "persource", "0", "filltask", 41L);
        GzReportQueryService service = new GzReportQueryService();

        // Returns the fill tasks of ledger ids 1 and 2. Id 3 has no row and adds nothing.
        assertEquals(List.of(40L, 41L), service.query(new Object[]{1L, 2L, 3L}));
        // Training rows come back flattened, so the field is read with the trainentity. prefix.
        assertEquals(List.of("P1", "P2"), service.queryTrainEntityById(1L).stream()
                .map(r -> r.getString("trainentity.trainproject")).toList());
        // Li counts as an outside person and Wu does not; the two rows differ only in persource.
        assertTrue(service.isExistOutsidePerson("Li", "ACME"));
        assertFalse(service.isExistOutsidePerson("Wu", "ACME"));
    }

    @Test
    void classifiesFetchFromTheSystemWhenAuditedWithStrategiesAndMapTheirFields() {
        // Report fields a1 and a2 are mapped from query fields age and sex in strategy 7.
        save("soehrr_reportfield", "id", 1L, "number", "a1");
        save("soehrr_reportfield", "id", 2L, "number", "a2");
        save(entry(entry(row("soehrr_datastrategy", "id", 7L), "fieldsmapping", "queryfieldnumber", "age",
                "reportfield", 1L), "fieldsmapping", "queryfieldnumber", "sex", "reportfield", 2L));
        // Classify 1 is audited (C), enabled and linked to strategy 7. Classify 2 is in status A.
        // Classify 3 is disabled and has no strategies.
        save(entry(row("soehrr_reportclassify", "id", 1L, "status", "C", "enable", "1", "issysgetdata", true),
                "datastrategys", "fbasedataid", 7L));
        save(entry(row("soehrr_reportclassify", "id", 2L, "status", "A", "enable", "1", "issysgetdata", true),
                "datastrategys", "fbasedataid", 7L));
        save("soehrr_reportclassify", "id", 3L, "status", "C", "enable", "0", "issysgetdata", true);

        // Only the audited, enabled classify with a strategy is a quick-fill source.
        assertTrue(QuickFillConfigQueryService.isQuickFillDataSource(1L));
        assertFalse(QuickFillConfigQueryService.isQuickFillDataSource(2L));
        assertFalse(QuickFillConfigQueryService.isQuickFillDataSource(3L));
        assertNull(QuickFillConfigQueryService.getAuditEnableQuickFillConfigByReportClass(3L));
        // Classify 2 lists strategy 7 without the audit filter and nothing with it.
        assertEquals(List.of(7L), QuickFillConfigQueryService.getReportClassDataStrategys(2L));
        assertEquals(List.of(), QuickFillConfigQueryService.getAuditReportClassDataStrategys(2L));
        // The mapping goes from query field number to report field number.
        assertEquals(Map.of("age", "a1", "sex", "a2"), QuickFillConfigQueryService.getFieldsMapping(7L));
    }

    @Test
    void notifierEntriesOfTheTasksPlanAndNotifiersReachedThroughTheRole() {
        // Role R1 is held by user 501 in org 21, by 502 in org 22 and by 503 with no org. Each
        // user 500+n has person 600+n and employee 700+n.
        save("soebs_disunit", "id", 3L);
        save("soehrr_reportclassify", "id", 5L);
        save("haos_adminorghr", "id", 21L);
        save("haos_adminorghr", "id", 22L);
        save("perm_role", "id", "R1", "number", "notify");
        save("perm_userrole", "user", 501L, "role", "R1", "org", 21L);
        save("perm_userrole", "user", 502L, "role", "R1", "org", 22L);
        save("perm_userrole", "user", 503L, "role", "R1");
        for (long n = 1; n <= 3; n++) {
            save("hrpi_person", "id", 600 + n, "user", 500 + n);
            save("hrpi_employee", "id", 700 + n, "person", 600 + n);
        }
        // Plan 1 of disunit 3 and classify 5 has exe unit 21, whose entry carries notify role R1,
        // and exe unit 22 with no role. Plan 2 repeats 21, and plan 3 is disabled and holds 23.
        DynamicObject plan = entry(entry(row("soehrr_fillunitplan", "id", 1L, "disunit", 3L, "enable", "1",
                "status", "C", "scene", "A"), "entryentity", "exeunit", 21L, "msgnotifyrole", "R1"),
                "entryentity", "exeunit", 22L);
        save(entry(plan, "reportclassify", "fbasedataid", 5L));
        save(entry(entry(row("soehrr_fillunitplan", "id", 2L, "disunit", 3L, "enable", "1", "status", "C",
                "scene", "A"), "entryentity", "exeunit", 21L), "reportclassify", "fbasedataid", 5L));
        save(entry(entry(row("soehrr_fillunitplan", "id", 3L, "disunit", 3L, "enable", "0", "status", "C",
                "scene", "A"), "entryentity", "exeunit", 23L), "reportclassify", "fbasedataid", 5L));

        Map<Long, DynamicObject> entries = PLANS.getConfigMsgNotifier(row("soehrr_collecttask", "disunit", 3L,
                "reportclassify", 5L));
        // Entries are keyed by exe unit. 23 is absent because its only plan is disabled.
        assertEquals(Set.of(21L, 22L), entries.keySet());
        // Unit 21's role R1 reaches the employees of users 501 and 503, the org-21 holder and the
        // holder with no org. It does not reach 502 in org 22. Unit 22's entry has no role, so it
        // reaches no one.
        assertEquals(Set.of(701L, 703L), PLANS.getMsgNotifiersByPlan(entries.get(21L)).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toSet()));
        assertTrue(PLANS.getMsgNotifiersByPlan(entries.get(22L)).isEmpty());
        // queryInsteadunits returns unit 21's entry together with its role.
        assertEquals("R1", PLANS.queryInsteadunits(3L, 5L, List.of(21L, 22L)).get(21L).getString("msgnotifyrole.id"));
        // a plan of disunit 3 with the classify of the other task's disunit 4 is not the first task's
        save("soebs_disunit", "id", 4L);
        save("soehrr_reportclassify", "id", 6L);
        // Plan 4 pairs disunit 3 with classify 6 and gives exe unit 21 an insteadunit of 22.
        save(entry(entry(row("soehrr_fillunitplan", "id", 4L, "disunit", 3L, "enable", "1", "status", "C",
                "scene", "A"), "entryentity", "exeunit", 21L, "insteadunit", 22L), "reportclassify", "fbasedataid", 6L));
        Map<String, DynamicObject> batch = PLANS.getConfigMsgNotifier(new DynamicObject[]{
                row("soehrr_collecttask", "disunit", 3L, "reportclassify", 5L),
                row("soehrr_collecttask", "disunit", 4L, "reportclassify", 6L)});
        // Batch keys join disunit and exe unit with an underscore. The 3_21 entry has no
        // insteadunit, so it comes from a classify-5 plan.
        assertEquals(Set.of("3_21", "3_22"), batch.keySet());
        assertNull(batch.get("3_21").getDynamicObject("insteadunit"));

        IFormPlugin plugin = new IFormPlugin() { };
        // The F7 opens the perm_role list filtered to enabled roles and reports the choice back to
        // the plugin under action setmsgnotifyroles.
        ListShowParameter f7 = PLANS.getPermRoleF7(plugin);
        assertEquals("perm_role", f7.getFormId());
        assertEquals("enable = 1", f7.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals(plugin, f7.getCloseCallBack().getPlugin());
        assertEquals("setmsgnotifyroles", f7.getCloseCallBack().getActionId());
    }
}
