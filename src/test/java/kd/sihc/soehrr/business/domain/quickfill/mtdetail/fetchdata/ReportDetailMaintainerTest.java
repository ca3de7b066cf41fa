/*
 * Drives ReportDetailMaintainer end to end over an in-memory store. setUp builds a fill task, a
 * collect task with a 2024 data window, a data strategy with field mappings and two converter
 * plugins, and three employees. Each test first saves a filter record and gets the maintainer from
 * the factory through maintainer(). It then keeps the order the code needs: generateReportInfo
 * creates waiting ledger rows, and a makeup call fills those rows from the query entity and
 * applies the converters or the scene rules. Results are read back as one ledger row per employee.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.MaintainDetailServiceFactory;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.service.GZPReportDetailService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.domain.quickfill.ruleConvert.BtbrReportDataConverter;
import kd.sihc.soehrr.business.domain.quickfill.ruleConvert.GZRCReportDataConverter;

class ReportDetailMaintainerTest {
    /**
     * Ids shared by setUp, the filter record and the factory call. ROOT_ORG is both the task's
     * exeunit and the admin org of every employee.
     */
    private static final long TASK = 1L, STRATEGY = 2L, CLASSIFY = 3L, ROOT_ORG = 100000L;
    /**
     * Open-ended date used for relations that have not ended.
     */
    private static final Date FAR = d("2999-12-31");
    private final HRBaseServiceHelper ledger = new HRBaseServiceHelper("soehrr_gzreport");
    private DynamicObject strategy;
    private long active;
    private long resigned;

    /**
     * Turns an ISO date into a Date at the start of that day in the JVM's default zone.
     */
    private static Date d(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves a person, a current employee version, and the entry, position and base-location
     * relations the query entity joins, then returns the employee id. end closes the employee and
     * its relations. In these tests laborStatus 1130 is used for leavers and 1010 for the others.
     */
    private static long employee(String number, String birthday, Date end, String entryStart, long laborStatus) {
        Object person = save("hrpi_person", "number", number, "name", "P" + number, "birthday", d(birthday)).getPkValue();
        Object employee = save("hrpi_employee", "person", person, "iscurrentversion", "1", "startdate", d("2000-01-01"),
                "enddate", end).getPkValue();
        save("hrpi_empentrel", "employee", employee, "startdate", d(entryStart), "enddate", end, "bsled", FAR,
                "laborreltype", 1010L, "laborrelstatus", laborStatus);
        save("hrpi_empposorgrel", "employee", employee, "adminorg", ROOT_ORG, "startdate", d(entryStart), "enddate", end,
                "variationtype", 101010L);
        save("hrpi_baselocation", "employee", employee, "startdate", d("2000-01-01"), "enddate", FAR,
                "bsed", d("2000-01-01"), "bsled", FAR);
        return (Long) employee;
    }

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        save("haos_adminorghr", "id", ROOT_ORG, "number", "G1");
        save("bos_org", "id", 7L, "number", "ORG1");
        save("hbss_laborreltype", "id", 1010L);
        save("hbss_laborrelstatus", "id", 1010L);
        save("hbss_laborrelstatus", "id", 1130L);
        save("hbss_variationtype", "id", 101010L);
        // The collect task's fill-object entry carries the data window 2024-01-01 to 2024-12-31.
        // The makeup test expects each row's enddate to be the end of that window.
        save(entry(row("soehrr_collecttask", "id", 9L), "taskfillobjs", "datastarttime", d("2024-01-01"),
                "dataendtime", d("2024-12-31")));
        // fastfillstatus starts at A; generation is expected to move it to B.
        save("soehrr_filltask", "id", TASK, "solution", 9L, "exeunit", ROOT_ORG, "org", 7L, "fastfillstatus", "A");
        // transmode 1 is the field-mapping and plugin mode, and the rule test switches it to 0.
        // extsrvpath names the detail service class.
        strategy = row("soehrr_datastrategy", "id", STRATEGY, "personqueryobj", "soehrr_gzreportquery",
                "personbizobj", "soehrr_gzreport", "transmode", "1", "extsrvpath", GZPReportDetailService.class.getName());
        // Maps each query field to a report field record saved on the spot. For example,
        // person.name is copied into the ledger row's name field.
        Map.of("person.name", "name", "person.birthday", "birthday", "hrpi_empentrel.startdate", "empstartdate",
                "hrpi_empentrel.enddate", "woorkenddate", "hrpi_empentrel.laborreltype", "laborreltype",
                "hrpi_empentrel.laborrelstatus", "laborrelstatus", "hrpi_empposorgrel.variationtype", "variationtype")
                .forEach((query, field) -> entry(strategy, "fieldsmapping", "queryfieldnumber", query,
                        "reportfield", save("soehrr_reportfield", "number", field)));
        // These two converters produce the asserted agerange, retire, isdepartdate,
        // iscurrentinduction and persource values.
        entry(strategy, "pluginentity", "pluginpath", BtbrReportDataConverter.class.getName());
        entry(strategy, "pluginentity", "pluginpath", GZRCReportDataConverter.class.getName());
        save(strategy);
        // Employees 001 and 002 match the person.number filter "0%", and X03 does not. 002 is a
        // leaver whose relations end on 2024-06-30 and who was born in 1964.
        active = employee("001", "1990-06-15", FAR, "2024-03-01", 1010L);
        resigned = employee("002", "1964-05-01", d("2024-06-30"), "2000-01-01", 1130L);
        employee("X03", "1980-01-01", FAR, "2000-01-01", 1010L);
    }

    /**
     * Saves the filter record for TASK and STRATEGY, with a common filter on person.number and
     * empty query and resign filters, then asks the factory for the maintainer. includeResign
     * decides whether leavers are taken.
     */
    private ReportDetailMaintainer maintainer(boolean includeResign) {
        String common = "[{\"field\": \"person.number\", \"cp\": \"like\", \"value\": \"0%\"}]";
        MtDetailReportFilterService filters = new MtDetailReportFilterService();
        filters.saveOne(filters.generateOne(TASK, common, "", "", includeResign, STRATEGY));
        return MaintainDetailServiceFactory.getMaintainer(TASK, STRATEGY, CLASSIFY);
    }

    private DynamicObject ledgerRow(long employee) {
        return ledger.loadDynamicObject(new QFilter("employee", "=", employee));
    }

    @Test
    void generatesOneWaitingRowPerMatchingEmployeeAndSetsTaskWaitingForPull() {
        // Adds an existing status-B row for the leaver. After generation with includeResign false,
        // the task has only one row, for the active employee, so this row does not survive.
        save("soehrr_gzreport", "filltask", TASK, "employee", resigned, "fillbusinessstatus", "B");

        maintainer(false).generateReportInfo();

        DynamicObject[] rows = ledger.loadDynamicObjectArray(new QFilter("filltask", "=", TASK).toArray());
        assertEquals(1, rows.length);
        assertEquals(active, rows[0].getLong("employee"));
        assertEquals("A", rows[0].getString("fillbusinessstatus"));
        // Generation also moves the fill task from A to B.
        assertEquals("B", new HRBaseServiceHelper("soehrr_filltask").loadSingle(TASK).getString("fastfillstatus"));
    }

    @Test
    void makeupFillsRowsFromQueryEntityAndRunsConverters() {
        ReportDetailMaintainer maintainer = maintainer(true);
        maintainer.generateReportInfo();

        maintainer.makeupReportInfo(maintainer.pagingLoadWaitMakeupData(maintainer.getSaveDataBatchCount()));

        // No row is left waiting, so the single page of the batch size covered both generated
        // rows.
        assertEquals(0, maintainer.queryWaitMakeupData().length);
        DynamicObject first = ledgerRow(active);
        assertEquals("B", first.getString("fillbusinessstatus"));
        assertEquals("P001", first.getString("name"));
        // For a relation that never ends, woorkenddate stays empty, while enddate takes the
        // collect task's window end.
        assertNull(first.getDate("woorkenddate"));
        assertEquals(d("2024-12-31"), first.getDate("enddate"));
        assertEquals(CLASSIFY, first.getLong("reportclassify"));
        // Born 1990 and started on 2024-03-01, inside the window: agerange 10 and
        // iscurrentinduction 1.
        assertEquals("10", first.getString("agerange"));
        assertEquals("1", first.getString("iscurrentinduction"));
        assertEquals("0", first.getString("persource"));
        DynamicObject second = ledgerRow(resigned);
        assertEquals(d("2024-06-30"), second.getDate("woorkenddate"));
        assertEquals("70", second.getString("agerange"));
        assertEquals("1", second.getString("retire"));
        assertEquals("1", second.getString("isdepartdate"));
        // Joined in 2000, before the window, so iscurrentinduction is blank.
        assertEquals("", second.getString("iscurrentinduction"));
    }

    @Test
    void resignedEmployeesAreTakenOnceAndOnlyFromTheGivenIds() {
        // A second leaver whose entry relation is edited to end on 2024-12-30. queryAllPk lists it
        // exactly once beside the two matching employees from setUp, in the order asserted below.
        long leaver = employee("004", "1980-01-01", d("2024-12-31"), "2000-01-01", 1130L);
        DynamicObject relation = new HRBaseServiceHelper("hrpi_empentrel").loadDynamicObject(new QFilter("employee", "=", leaver));
        relation.set("enddate", d("2024-12-30"));
        save(relation);
        ReportDetailMaintainer maintainer = maintainer(true);
        assertEquals(List.of(active, leaver, resigned), maintainer.queryAllPk());

        List<Long> ids = new ArrayList<>();
        // Limiting queryDataSet to one id yields only that employee, even though three employees
        // match the filter.
        maintainer.queryDataSet(List.of(active)).iterator().forEachRemaining(row -> ids.add(row.getLong("id")));
        assertEquals(List.of(active), ids);
    }

    @Test
    void aFailingConverterLeavesItsBatchWaitingAndReachesTheCaller() {
        // A plugin path with no class behind it makes the converter step fail.
        entry(strategy, "pluginentity", "pluginpath", "kd.sihc.soehrr.NoSuchConverter");
        save(strategy);
        ReportDetailMaintainer maintainer = maintainer(true);
        maintainer.generateReportInfo();

        // The failure reaches the caller as IllegalStateException, and both rows of the batch stay
        // waiting.
        assertThrows(IllegalStateException.class, () -> maintainer.makeupReportInfo(maintainer.queryWaitMakeupData()));
        assertEquals(2, maintainer.queryWaitMakeupData().length);
    }

    @Test
    void ruleModeAppliesTheSceneRulesOfTheTaskOrganisation() {
        // transmode 0 switches to scene rules. The strategy points at scene S1, whose rules are
        // keyed by org number.
        strategy.set("transmode", "0");
        entry(strategy, "sceneentity", "scenecode", "S1");
        save(strategy);
        String isP001 = "[{\"field\": \"name\", \"cp\": \"=\", \"value\": \"P001\"}]";
        // Scene S1 has an ORG1 rule that sets companystr to HQ when name is P001, and an ORG2 rule
        // that sets number. The task's org 7 has number ORG1.
        save(entry(entry(row("brm_scene", "number", "S1"), "ruleentity", "orgnumber", "ORG1", "condition", isP001,
                "field", "companystr", "value", "HQ"), "ruleentity", "orgnumber", "ORG2", "field", "number", "value", "x"));
        ReportDetailMaintainer maintainer = maintainer(true);
        maintainer.generateReportInfo();

        maintainer.makeupReportInfo(maintainer.queryWaitMakeupData());

        // The ORG1 rule applies only to P001, and the ORG2 rule leaves number blank. A blank
        // agerange shows that no converter output appears in this mode.
        assertEquals("HQ", ledgerRow(active).getString("companystr"));
        assertEquals("", ledgerRow(resigned).getString("companystr"));
        assertEquals("", ledgerRow(active).getString("number"));
        assertEquals("", ledgerRow(active).getString("agerange"));
    }
}
