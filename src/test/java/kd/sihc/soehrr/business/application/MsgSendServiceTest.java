/*
 * Tests MsgSendService against the rows from MsgFixture. The cases cover: filling the send view's
 * grid with each fill task's default notifiers; building one message per notifier and chosen
 * channel with the variables replaced; preview values; reissued reminders shaped by a registered
 * custom message service; and the plan notifier lookup. Each test starts from a freshly loaded
 * fixture and a new view whose model holds an empty soehrr_msgsendview object.
 */
package kd.sihc.soehrr.business.application;

import static kd.sihc.soehrr.business.TestRows.entry;
import static kd.sihc.soehrr.business.TestRows.row;
import static kd.sihc.soehrr.business.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.datastore.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.service.collecttask.ReissueTaskNoticeParam;
import kd.sdk.sihc.soehrr.business.service.collecttask.ReissueTaskReq;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

class MsgSendServiceTest {
    private final MsgSendService service = MsgSendService.getInstance();
    private final HRBaseServiceHelper tasks = new HRBaseServiceHelper("soehrr_filltask");
    private FormView view;

    @BeforeEach
    void load() {
        MsgFixture.load();
        view = new FormView("soehrr_msgsendview", new FormDataModel(new DynamicObject("soehrr_msgsendview")),
                new FormShowParameter());
    }

    private DynamicObject[] tasks(Object... ids) {
        return tasks.loadDynamicObjectArray(ids);
    }

    /** Each grid row as "fill task: notifier employee ids". */
    private List<String> grid() {
        // Notifier ids are read from fbasedataid_id, so a row with no notifiers shows as "id:"
        // with nothing after the colon.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("filltaskid") + ":"
                + r.getDynamicObjectCollection("msgnotifier").stream().map(n -> n.getString("fbasedataid_id"))
                .collect(Collectors.joining(","))).collect(Collectors.toList());
    }

    @Test
    void theGridGetsOneRowPerTaskWithItsValidDefaultNotifiers() {
        // Task 42 is on North, which has no plan entry, so its grid row gets no notifiers.
        save("soehrr_filltask", "id", 42L, "solution", 50L, "exeunit", 23L, "disunit", 3L);
        service.setEntryEntityNotifiers(tasks(40L, 41L, 42L), new HRBaseServiceHelper("soehrr_collecttask").loadSingle(50L), view);
        // The rows follow the sortcode of each executing unit (North 00, East 01, West 02). East
        // lists role member 701 before configured 702. West's only notifier, 703, has
        // businessstatus "0" and is left out.
        assertEquals(List.of("42:", "40:701,702", "41:"), grid());
    }

    @Test
    void tasksOfSeveralCollectTasksTakeTheNotifiersOfTheirOwnDisunit() {
        // A second collect task under disunit 4, whose own plan gives East just notifier 702.
        save("soehrr_collecttask", "id", 51L, "disunit", 4L, "reportclassify", 5L);
        DynamicObject plan = entry(row("soehrr_fillunitplan", "disunit", 4L, "enable", "1", "status", "C", "scene", "A"),
                "reportclassify", "fbasedataid", 5L);
        entry(entry(plan, "entryentity", "exeunit", 21L).getDynamicObjectCollection("entryentity").get(0),
                "msgnotifier", "fbasedataid", 702L);
        save(plan);
        save("soehrr_filltask", "id", 43L, "solution", 51L, "exeunit", 21L, "disunit", 4L);
        // With both collect tasks passed, each fill task takes the plan of its own collect task's
        // disunit. So East under disunit 3 gets 701 and 702, while East under disunit 4 gets only
        // 702.
        service.setEntryEntityNotifiers(tasks(40L, 43L), new HRBaseServiceHelper("soehrr_collecttask")
                .loadDynamicObjectArray(new Object[]{50L, 51L}), view);
        assertEquals(List.of("40:701,702", "43:702"), grid());
    }

    @Test
    void theFormBuildsOneMessagePerTaskNotifierAndChosenChannel() {
        DynamicObject[] fillTasks = tasks(40L, 41L);
        service.setEntryEntityNotifiers(fillTasks, new HRBaseServiceHelper("soehrr_collecttask").loadSingle(50L), view);
        DynamicObject form = view.getModel().getDataEntity();
        // All three channels are on. The SMS and system texts come from form fields, and the email
        // text comes from the emailtemplate control added below.
        form.set("email", true);
        form.set("sms", true);
        form.set("sys", true);
        form.set("msgtemplate", 80L);
        form.set("smstemplate", "${通知人}: ${fillunitname} (${fillunitsize})");
        form.set("systemplate", "${colltaskname}");
        RichTextEditor emailTemplate = new RichTextEditor("emailtemplate");
        emailTemplate.setText("<p>${通知人}</p>");
        view.addControl(emailTemplate);
        // "repulse" is MsgSendNameEnum.REPULSE's key, so every title is the notifier's name
        // followed by that enum's title.
        view.getFormShowParameter().setCustomParam("parameteroptype", "repulse");

        // West has no valid notifier, so only East's two notifiers appear. The messages are
        // grouped by channel (email, SMS, then system), with 701 before 702 inside each group.
        // ${fillunitsize} is 1, the single unit of task 40. System messages carry user ids 501 and
        // 502.
        List<MessageContentDO> messages = service.setMsgContentDO(fillTasks, view);
        assertEquals(List.of("EMAIL Li@x.com <p>Li</p> Li的填报任务退回通知", "EMAIL Wu@x.com <p>Wu</p> Wu的填报任务退回通知",
                "SMS 131 Li: East (1) Li的填报任务退回通知", "SMS 132 Wu: East (1) Wu的填报任务退回通知",
                "MC 501 2024 Li的填报任务退回通知", "MC 502 2024 Wu的填报任务退回通知"), messages.stream().map(m ->
                m.getMessageChannel() + " " + (m.getMessageChannel() == MessageChannels.EMAIL ? m.getReceiverEmail()
                        : m.getMessageChannel() == MessageChannels.SMS ? m.getReceiverPhone() : m.getSystemId()) + " "
                        + m.getMessageContent() + " " + m.getSystemTitle()).collect(Collectors.toList()));

        // without contact data the system messages still go to the notifiers' users
        MemoryStore.get().rows("hrpi_percontact").forEach(c -> MemoryStore.get().delete("hrpi_percontact", c.getPkValue()));
        // Only system messages stay on, and they still reach users 501 and 502, which come from
        // the person rows rather than the deleted contacts.
        form.set("email", false);
        form.set("sms", false);
        assertEquals(List.of(501L, 502L), service.setMsgContentDO(fillTasks, view).stream().map(MessageContentDO::getSystemId)
                .collect(Collectors.toList()));
    }

    @Test
    void previewNamesInsteadUnitsAliasesAndExeUnitsBySortCode() {
        // Task 42 is filled by instead unit 24, whose name Proxy replaces East. Task 43 on North
        // carries the alias "N.", which replaces North.
        save("haos_adminorghr", "id", 24L, "name", "Proxy", "number", "P1");
        save("soehrr_filltask", "id", 42L, "exeunit", 21L, "insteadunit", 24L);
        save("soehrr_filltask", "id", 43L, "exeunit", 23L, "orgalias", "N.");
        // The tasks go in as 41, 42, 40, 43 and come out ordered by the executing unit's sortcode:
        // 43 (North), then 40 and 42 (East), then 41 (West), joined with 、.
        Map<String, Object> values = service.getPreviewNeedMap("Li", new ArrayList<>(List.of(tasks(41L, 42L, 40L, 43L))),
                new HRBaseServiceHelper("soehrr_collecttask").loadSingle(50L), "Fill in");
        assertEquals("N.、East、Proxy、West", values.get("fillunitname"));
        // fillunitsize counts all four tasks. disunit and reportclassify are the names of collect
        // task 50's disunit 3 and classification 5. emailtheme is the last argument, passed
        // unchanged.
        assertEquals(List.of("Group", "Payroll", 4, "Fill in"), List.of(values.get("disunit"), values.get("reportclassify"),
                values.get("fillunitsize"), values.get("emailtheme")));
    }

    @Test
    void reissuedRemindersUseTheNoticeChannelsAndTheTemplatesCustomMessage() {
        save("soebs_msgtemplate", "id", 81L, "name", "Custom", "number", "MT2", "usescene", 9L);
        // Registered under the template's name "Custom". It receives the collect task (its name
        // gives the title) and returns the email title, the sender name, and an extra variable,
        // sign, that the content can use.
        SoehrrExtServiceManager.registerCustomMessageService("Custom", task -> new HashMap<>(Map.of(
                "emailTitle", "Dear " + task.getString("name"), "senderName", new LocaleString("HR"), "sign", "HR desk")));
        ReissueTaskNoticeParam notice = new ReissueTaskNoticeParam();
        notice.setMsgTemplate(new HRBaseServiceHelper("soebs_msgtemplate").loadSingle(81L));
        notice.setUseEmail(true);
        notice.setEmailTheme("Again");
        notice.setEmailContent("${notifiername}: ${fillunitname} ${sign}");
        DynamicObject li = new HRBaseServiceHelper("hrpi_employee").loadSingle(701L);
        ReissueTaskReq req = new ReissueTaskReq();
        req.setMsgNotifiersList(List.of(li));

        // A single pair (task 40 with employee 701), with only email on, gives exactly one
        // message. The custom title replaces the notice's theme "Again", ${sign} resolves to "HR
        // desk", and template number MT2 goes into the custom params.
        List<MessageContentDO> messages = service.setMsgContentDOForReissueTask(
                new HRBaseServiceHelper("soehrr_collecttask").loadSingle(50L), List.of(Pair.of(tasks(40L)[0], List.of(li))),
                notice, List.of(req));
        assertEquals(1, messages.size());
        MessageContentDO m = messages.get(0);
        assertEquals(List.of("Li@x.com", "Dear 2024", "HR", "Li: East HR desk", "MT2"), List.of(m.getReceiverEmail(),
                m.getEmailTitle(), m.getSenderName().getLocaleValue(), m.getMessageContent(), m.getCustomParams().get("templatenumber")));
    }

    @Test
    void planNotifiersOfAUnitAreRoleMembersThenConfiguredOnes() {
        // These are East's notifiers under disunit 3 and classification 5: role R1's member 701
        // first, then configured 702.
        assertEquals(List.of(701L, 702L), service.queryMsgNotifiers(3L, 5L, 21L).stream().map(e -> e.getLong("id"))
                .collect(Collectors.toList()));
    }
}
