// Stand-in for the sibling module: one message to one receiver on one channel.
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.api.MessageChannels;

public class MessageContentDO {
    private String emailTitle;
    private String systemTitle;
    private LocaleString senderName;
    private String messageContent;
    private List<Long> busObjId;
    private MessageChannels messageChannel;
    private String receiverEmail;
    private String receiverPhone;
    private Long systemId;
    private Map<String, Object> customParams;

    public String getEmailTitle() { return emailTitle; }
    public void setEmailTitle(String emailTitle) { this.emailTitle = emailTitle; }
    public String getSystemTitle() { return systemTitle; }
    public void setSystemTitle(String systemTitle) { this.systemTitle = systemTitle; }
    public LocaleString getSenderName() { return senderName; }
    public void setSenderName(LocaleString senderName) { this.senderName = senderName; }
    public String getMessageContent() { return messageContent; }
    public void setMessageContent(String messageContent) { this.messageContent = messageContent; }
    public void setBoType(String boType) { }
    public List<Long> getBusObjId() { return busObjId; }
    public void setBusObjId(List<Long> busObjId) { this.busObjId = busObjId; }
    public MessageChannels getMessageChannel() { return messageChannel; }
    public void setMessageChannel(MessageChannels messageChannel) { this.messageChannel = messageChannel; }
    public String getReceiverEmail() { return receiverEmail; }
    public void setReceiverEmail(String receiverEmail) { this.receiverEmail = receiverEmail; }
    public String getReceiverPhone() { return receiverPhone; }
    public void setReceiverPhone(String receiverPhone) { this.receiverPhone = receiverPhone; }
    public Long getSystemId() { return systemId; }
    public void setSystemId(Long systemId) { this.systemId = systemId; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }
}
