package kd.sihc.soehrr.business.task.service;

import static kd.sihc.soehrr.business.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.message.api.MessageChannels;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.MsgFixture;
import kd.sihc.soehrr.common.entity.cyccollecttask.EnableCollectTask;

/**
 * Checks the notices sent when a periodic collection task is enabled. Each test builds an enabled
 * task for a unit and report class with a chosen message template, runs the service's sendMsg
 * against collect task 50, and then reads the messages the reminder service recorded and the error
 * text left on the enabled task. The message fixture is loaded before each test.
 */
class CycGenCollectTaskServiceTest {
    @BeforeEach
    void load() {
        MsgFixture.load();
    }

    /**
     * Builds the enabled task with unit 3, report class 5 and the given template, sends for
     * collect task 50, and returns the enabled task so its error text can be checked; passing null
     * gives a task with no template.
     */
    private static EnableCollectTask send(Long template) {
        EnableCollectTask enabled = new EnableCollectTask(row("soehrr_cyccollecttask", "disunit", 3L,
                "reportclassify", 5L, "msgtemplate", template));
        new CycGenCollectTaskService().sendMsg(new HRBaseServiceHelper("soehrr_collecttask").loadSingle(50L), enabled);
        return enabled;
    }

    @Test
    void validNotifiersGetOneMessagePerEnabledChannelAndUnitsWithoutOneAreNamed() {
        EnableCollectTask enabled = send(80L);

        List<MessageContentDO> sent = ReminderMessageService.SENT;
        // Li and Wu each get one email with an HTML body at their address and one MC message with
        // plain text, keyed by system id; each message is keyed by address or system id to match
        // its channel.
        assertEquals(Set.of("EMAIL Li@x.com <p>Li: East</p>", "EMAIL Wu@x.com <p>Wu: East</p>",
                "MC 501 Li, fill East of 2024", "MC 502 Wu, fill East of 2024"), sent.stream()
                .map(m -> m.getMessageChannel() + " " + (m.getMessageChannel() == MessageChannels.EMAIL
                        ? m.getReceiverEmail() : m.getSystemId()) + " " + m.getMessageContent()).collect(Collectors.toSet()));
        // The messages carry business object id 40 rather than the loaded task's 50.
        assertEquals(List.of(40L), sent.get(0).getBusObjId());
        assertEquals("Li的填报任务通知", sent.stream().filter(m -> m.getSystemId() == 501L).findFirst().get().getSystemTitle());
        // Generation still counts as a success: the failed send is reported on the enabled task
        // and names the unit West, for which no valid notifier was found.
        assertEquals("生成成功，消息发送失败：填报单位“West”未找到有效的消息通知人。", enabled.getErrorMsg());
    }

    @Test
    void aMissingTemplateIsRecordedAndNothingIsSent() {
        assertEquals("生成成功，消息发送失败：未找到有效的消息模板。", send(null).getErrorMsg());
        // This relies on the recorded list starting empty for this test, since the other test
        // fills it.
        assertTrue(ReminderMessageService.SENT.isEmpty());
    }
}
