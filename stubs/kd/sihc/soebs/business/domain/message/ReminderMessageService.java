// Stand-in for the sibling module's message sending: each message is recorded in SENT and printed.
package kd.sihc.soebs.business.domain.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.message.api.MessageChannels;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class ReminderMessageService {
    public static final List<MessageContentDO> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void batchSendMessage(List<MessageContentDO> messages) {
        for (MessageContentDO m : messages) {
            SENT.add(m);
            MessageChannels channel = m.getMessageChannel();
            Object receiver = channel == MessageChannels.EMAIL ? m.getReceiverEmail()
                    : channel == MessageChannels.SMS ? m.getReceiverPhone() : m.getSystemId();
            System.out.println("[" + channel + "] to " + receiver + " | "
                    + (channel == MessageChannels.EMAIL ? m.getEmailTitle() : m.getSystemTitle()) + " | " + m.getMessageContent());
        }
    }
}
