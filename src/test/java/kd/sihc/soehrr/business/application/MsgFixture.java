/*
 * Resets the memory store and ReminderMessageService.SENT, then saves the rows the message-sending
 * tests read: disunits 3 and 4, classification 5, organisations 21 to 23, role R1 and its user
 * assignment, three people with their employees and contacts, a fill-unit plan, a template
 * variable, template 80, collect task 50 and fill tasks 40 and 41.
 */
package kd.sihc.soehrr.business.application;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;

/**
 * Collect task 50 of disunit 3 and classify 5 with fill tasks 40 (East, 21) and 41 (West, 22). The plan gives East
 * notify role R1 (user 501 → Li, employee 701) and notifier 702 (Wu), and West notifier 703 (Zhao, left service).
 * Template 80 "Notice" sends on email and system messages.
 */
public final class MsgFixture {
    public static void load() {
        // Both are cleared first so that rows and sent messages from an earlier test cannot show
        // up in the next test's results.
        MemoryStore.get().clear();
        ReminderMessageService.SENT.clear();
        save("soebs_disunit", "id", 3L, "name", "Group");
        save("soebs_disunit", "id", 4L, "name", "Branch");
        save("soehrr_reportclassify", "id", 5L, "name", "Payroll");
        save("haos_adminorghr", "id", 21L, "name", "East", "sortcode", "01", "enable", "1");
        save("haos_adminorghr", "id", 22L, "name", "West", "sortcode", "02", "enable", "1");
        // North has the lowest sortcode but no plan entry and no fill task here, so tests add
        // their own tasks on it.
        save("haos_adminorghr", "id", 23L, "name", "North", "sortcode", "00", "enable", "1");
        save("perm_role", "id", "R1", "number", "notify");
        save("perm_userrole", "user", 501L, "role", "R1", "org", 21L);
        String[] names = {"Li", "Wu", "Zhao"};
        // For i = 1..3 the ids line up: person 600+i, user 500+i, employee 700+i. Only i = 3
        // (employee 703) gets businessstatus "0".
        for (int i = 1; i <= 3; i++) {
            save("hrpi_person", "id", 600L + i, "name", names[i - 1], "user", 500L + i);
            save("hrpi_employee", "id", 700L + i, "person", 600L + i, "businessstatus", i < 3 ? "1" : "0");
            save("hrpi_percontact", "person", 600L + i, "phone", "13" + i, "busemail", names[i - 1] + "@x.com");
        }
        DynamicObject plan = row("soehrr_fillunitplan", "disunit", 3L, "enable", "1", "status", "C", "scene", "A");
        entry(plan, "reportclassify", "fbasedataid", 5L);
        // Entry 0 (East) names role R1. Its member user 501 leads, through person 601, to employee
        // 701. Entry 1 (West) has no role.
        entry(plan, "entryentity", "exeunit", 21L, "msgnotifyrole", "R1");
        entry(plan, "entryentity", "exeunit", 22L);
        // Notifiers sit under each unit entry, so each entry is fetched by index after both are
        // added.
        entry(plan.getDynamicObjectCollection("entryentity").get(0), "msgnotifier", "fbasedataid", 702L);
        entry(plan.getDynamicObjectCollection("entryentity").get(1), "msgnotifier", "fbasedataid", 703L);
        save(plan);
        // Use scene 9 gives the display name in this row the meaning of field notifiername. The
        // email template below uses the display name, and the system template uses
        // ${notifiername}.
        save("soebs_tempvariable", "usescene", 9L, "fieldname", "notifiername", "name", "通知人");
        save("soebs_msgtemplate", "id", 80L, "name", "Notice", "number", "MT1", "enable", "1", "usescene", 9L,
                "sendchannel", "0,2", "emailtheme", "Fill in", "emailrichtext_tag", "<p>${通知人}: ${fillunitname}</p>",
                "systemplate", "${notifiername}, fill ${fillunitname} of ${colltaskname}");
        // The collect task's name is what ${colltaskname} resolves to in the system messages.
        save("soehrr_collecttask", "id", 50L, "name", "2024", "disunit", 3L, "reportclassify", 5L, "year", "2024");
        save("soehrr_filltask", "id", 40L, "solution", 50L, "exeunit", 21L, "disunit", 3L);
        save("soehrr_filltask", "id", 41L, "solution", 50L, "exeunit", 22L, "disunit", 3L);
    }
}
