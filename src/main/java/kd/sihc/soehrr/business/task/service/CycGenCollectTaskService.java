/*
 * Notifies the people responsible for each fill task after a periodic collect task has been
 * generated. sendMsg loads the task's fill tasks and resolves the message template. It then asks
 * checkFillUnitHasNotifier, once per fill task, for the valid recipients, collecting them as (fill
 * task, employees) pairs. generateObject wraps the template fields and those pairs into a
 * MessageTemplateDO, and generationMessage turns that into one MessageContentDO list across the
 * enabled channels. Problems are reported through EnableCollectTask.setErrorMsg instead of
 * exceptions, so generation stays successful even when notification partly or fully fails.
 */
package kd.sihc.soehrr.business.task.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.service.bakcadre.BakEmployeeApplicationService;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.MsgSendService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.entity.cyccollecttask.EnableCollectTask;
import kd.sihc.soehrr.common.entity.cyccollecttask.MessageTemplateDO;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 周期汇总任务定时器生成任务后，通知填报人填报
 */

public class CycGenCollectTaskService {

    private static final Log LOG = LogFactory.getLog(CycGenCollectTaskService.class);
    /**
     * 本地实例
     */
    private final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();

    /**
     * 员工服务类
     */
    private final HRBaseServiceHelper EMPLOYEE = HRBaseServiceHelper.create("hrpi_employee");

    /**
     * 行政组织服务类
     */
    private HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");

    private final MsgSendService msgSendService = MsgSendService.getInstance();

    /**
     * 本地实例
     */
    private final FillUnitPalnQueryService fillUnitPalnQueryService = new FillUnitPalnQueryService();

    /**
     * 邮件发送通道
     */
    private static final String EMAILSENDCHANNEL = "0";

    /**
     * 短信发送通道
     */
    private static final String SMSSENDCHANNEL = "1";

    /**
     * 系统消息发送通道
     */
    private static final String SYSSENDCHANNEL = "2";

    /**
     * @param collectTaskInfo 汇总任务
     * @param enableCollectTask   启用的周期汇总任务
     * @description 发送填报通知消息
     **/
    public void sendMsg(DynamicObject collectTaskInfo, EnableCollectTask enableCollectTask) {
        // Only a null result stops here; an empty array continues and simply produces no
        // recipients and no messages.
        DynamicObject[] fillTaskInfoList = fillTaskQueryService.queryALlFillTasksNoDt(collectTaskInfo.getLong("id"));
        if (fillTaskInfoList == null) {
            return;
        }
        DynamicObject cycTaskInfo = enableCollectTask.getCycCollectTask();

        // 查询消息通知
        DynamicObject msgTmp = cycTaskInfo.getDynamicObject("msgtemplate");
        // A missing template ends the method before any recipient is collected, so nothing is sent
        // and only the error text is recorded.
        if (HRObjectUtils.isEmpty(msgTmp)) {
            LOG.warn("CycGenCollectTaskService.sendMsg msgTmp is empty");
            enableCollectTask.setErrorMsg(ResManager.loadKDString("生成成功，消息发送失败：未找到有效的消息模板。", "CycGenCollectTaskService_0", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        Long msgTemId = msgTmp.getLong("id");

        // The template is looked up for the collect task's disunit, so collectTaskInfo must carry
        // a disunit reference.
        DynamicObject queryMsgTem = MsgTemplateQueryService.selectMsgTemplate(msgTemId, collectTaskInfo.getDynamicObject("disunit").getLong("id"));
        if (null == queryMsgTem) {
            LOG.warn("CycGenCollectTaskService.sendMsg queryMsgTem is empty");
            enableCollectTask.setErrorMsg(ResManager.loadKDString("生成成功，消息发送失败：未找到有效的消息模板。", "CycGenCollectTaskService_0", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }

        // 收集业务方案的消息通知人
        Map<Long, DynamicObject> planCollect = fillUnitPalnQueryService.getConfigMsgNotifier(cycTaskInfo);
        // Accumulates one quoted unit name plus separator for every fill unit without a usable
        // notifier.
        StringBuilder tips = new StringBuilder();
        // 用于消息发送的收件人
        List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMapEmployee = Lists.newArrayListWithExpectedSize(fillTaskInfoList.length);

        for (DynamicObject fillTask : fillTaskInfoList) {

            // Each call either appends a failing unit name to the returned text or adds a (fill
            // task, employees) pair to fillTaskMapEmployee, which generateObject consumes next.
            String errorMsg = this.checkFillUnitHasNotifier(fillTask, planCollect, fillTaskMapEmployee);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                tips.append(errorMsg);
            }
        }
        MessageTemplateDO messageTemplateDO = this.generateObject(queryMsgTem, fillTaskMapEmployee);
        List<MessageContentDO> messageContentDOList = this.generationMessage(collectTaskInfo, messageTemplateDO, msgTmp);

        if (tips.length() > 0) {
            // Drops the trailing separator; for example, if the split were ",", then "“A”,“B”,"
            // becomes "“A”,“B”".
            String result = tips.substring(0, tips.length() - msgSendService.getSplit().length());
            result = String.format(Locale.ROOT, ResManager.loadKDString("生成成功，消息发送失败：填报单位%s未找到有效的消息通知人。", "CycGenCollectTaskService_4", "sihc-soehrr-formplugin", new Object[0]), result);
            LOG.info("CycGenCollectTaskService.filterEmployeeBusinessstatus result = {}", result);
            enableCollectTask.setErrorMsg(result);
        }

        // Messages for units that did resolve recipients are still sent even when an error text
        // was recorded above, so one task can end in partial delivery.
        if (HRCollUtil.isNotEmpty(messageContentDOList)) {
            ReminderMessageService.batchSendMessage(messageContentDOList);
        }
    }
    /**
     * @param fillTask
     * @param planCollect
     * @param fillTaskMapEmployee
     * @description  校验填报单位是否设置消息通知人
     **/
    private String checkFillUnitHasNotifier(DynamicObject fillTask, Map<Long, DynamicObject> planCollect, List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMapEmployee) {


        // With no plan configuration the fill task is skipped without any error text, so it
        // receives no message and is not listed as failing.
        if(planCollect == null || planCollect.isEmpty()){
            LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier planCollect is empty");
            return "";
        }

        // 校验填报单位是否为空
        DynamicObject fillTaskExeUnit = fillTask.getDynamicObject("exeunit");
        // Fill tasks without an execution unit are skipped the same silent way.
        if(HRObjectUtils.isEmpty(fillTaskExeUnit)) {
            LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier fillTaskExeUnit is empty");
            return "";
        }
        long fillTaskExeUnitId = fillTaskExeUnit.getLong("id");
        DynamicObject fillUnitPlanEntry = planCollect.get(fillTaskExeUnitId);
        if(HRObjectUtils.isEmpty(fillUnitPlanEntry)){
            LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier fillUnitPlanEntry is empty");
            return "";
        }
        // Notifiers configured directly on the plan entry; role-derived employees are appended to
        // this same collection below.
        DynamicObjectCollection msgNotifiers = fillUnitPlanEntry.getDynamicObjectCollection("msgnotifier");

        List<DynamicObject> employeeByRoles = fillUnitPalnQueryService.getMsgNotifiersByPlan(fillUnitPlanEntry);
        // 使用角色获取员工
        for(DynamicObject employeeByRole : employeeByRoles){
            // Appending to the in-memory collection mutates the entry held in planCollect, so the
            // appended rows stay in the map the caller passed in.
            DynamicObject msgNotifier = msgNotifiers.addNew();
            msgNotifier.set("fbasedataid", employeeByRole);
        }

        // Opening and closing quote marks come from resources so the unit name appears quoted in
        // the localized error text.
        String left = ResManager.loadKDString("“", "CycGenCollectTaskService_1", "sihc-soehrr-formplugin", new Object[0]);
        String right = ResManager.loadKDString("”", "CycGenCollectTaskService_2", "sihc-soehrr-formplugin", new Object[0]);
        String split = msgSendService.getSplit();
        StringBuilder orgNameResult = new StringBuilder();

        // Reads only the enable flag of the admin org whose id equals the execution unit id; the
        // unit counts as usable only when that flag is "1".
        DynamicObject adminOrg = this.queryAdminOrgIsEnable(fillTaskExeUnit.getLong("id"));
        if (msgNotifiers.isEmpty() || !HRStringUtils.equals(adminOrg.getString("enable"), "1"))  {
            return orgNameResult.append(left).append(fillTaskExeUnit.getString("name")).append(right).append(split).toString();
        }

        // fbasedataid_id holds the referenced employee id of each notifier row, including rows
        // added from roles.
        List<Long> employeeIds = msgNotifiers.stream().map((msgNotifier) -> {
            return msgNotifier.getLong("fbasedataid_id");
        }).collect(Collectors.toList());

        // 过滤有效员工
        List<DynamicObject> employees = ServiceFactory.getService(BakEmployeeApplicationService.class).filterEmployee(null, employeeIds);
        // Either failure returns the quoted unit name followed by the separator, ready for sendMsg
        // to concatenate.
        if (HRCollUtil.isEmpty(employees) || !HRStringUtils.equals(adminOrg.getString("enable"), "1")) {
            return orgNameResult.append(left).append(fillTaskExeUnit.getString("name")).append(right).append(split).toString();
        }

        Set<Long> empIds = employees.stream().map(emp -> emp.getLong("id")).collect(Collectors.toSet());
        // Re-reads id and person for the valid employees; the person is what generationMessage
        // keys contact details on.
        DynamicObject[] queryEmployees = EMPLOYEE.query("id,person",
                new QFilter("id", "in", empIds).toArray());

        // 有效员工
        fillTaskMapEmployee.add(Pair.of(fillTask, Arrays.asList(queryEmployees)));

        if (orgNameResult.length() > 0) {
            return orgNameResult.toString();
        }
        // The success path returns an empty string, which sendMsg treats as no error for this
        // unit.
        LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier end is empty");
        return "";
    }

    /**
     * 生成消息内容
     *
     * @param collectTask 汇总任务
     * @param messageTemplateDO 消息模板信息
     * @return List<MessageContentDO>生成好的消息
     */
    private List<MessageContentDO> generationMessage(DynamicObject collectTask, MessageTemplateDO messageTemplateDO, DynamicObject msgTmp) {
        // An empty list is returned rather than null, so sendMsg's emptiness check simply skips
        // sending.
        List<MessageContentDO> messageContentDOList = Lists.newArrayListWithExpectedSize(10);
        if (null == messageTemplateDO) {
            LOG.error("CycGenCollectTaskService.generationMessage messageTemplateDO is null");
            return messageContentDOList;
        }

        String emailTemplate = messageTemplateDO.getEmailContent();
        String smsTemplate = messageTemplateDO.getSmsContent();
        String sysTemplate = messageTemplateDO.getSystemContent();
        String emailTitle = messageTemplateDO.getEmailTitle();

        boolean email = messageTemplateDO.getEMAIL();
        boolean sms = messageTemplateDO.getSMS();
        boolean sys = messageTemplateDO.getSYS();

        // 接收人信息
        List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPairs = messageTemplateDO.getReceiverInfo();
        List<DynamicObject> allEmployees = Lists.newArrayListWithExpectedSize(10);
        for(Pair<DynamicObject, List<DynamicObject>> queryEmployee : fillTaskPairs){
            allEmployees.addAll(queryEmployee.getRight());
        }
        Map<Long, List<Map<String, Object>>> perContact = msgSendService.getPerContactInfoMap(allEmployees);
        // When no contact data is found, null is passed instead of an empty key set.
        Set<Long> personIdSet = MapUtils.isNotEmpty(perContact) ? perContact.keySet() : null;
        Map<Long, Long> perSysIdMap = msgSendService.getPerSysIdMap(personIdSet);

        // All enabled channels append into the same messageContentDOList, so one recipient can get
        // up to three messages.
        if (email) {
            ITempManageParser emailMessageParser = new EmailMessageImpl();

            msgSendService.setSendMessageListInfo(emailMessageParser, fillTaskPairs, null, perContact, messageContentDOList, emailTemplate, MessageChannels.EMAIL, collectTask, msgTmp, "publish", emailTitle);
        }
        if (sms) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            // SMS reuses the email title argument and the generic parser used for system messages.
            msgSendService.setSendMessageListInfo(otherMessageParser, fillTaskPairs, null, perContact, messageContentDOList, smsTemplate, MessageChannels.SMS, collectTask, msgTmp, "publish", emailTitle);
        }
        if (sys) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            // Only the system-message channel receives perSysIdMap, mapping person ids to system
            // user ids; email and SMS pass null here.
            msgSendService.setSendMessageListInfo(otherMessageParser, fillTaskPairs, perSysIdMap, perContact, messageContentDOList, sysTemplate, MessageChannels.MC, collectTask, msgTmp, "publish", emailTitle);
        }
        return messageContentDOList;
    }


    /**
     * Returns a DynamicObject carrying only the enable field, looked up by admin org id.
     */
    public DynamicObject queryAdminOrgIsEnable(Long adminOrgId) {
        return this.adminOrgHelper.queryOne("enable",
                new QFilter[]{new QFilter("id", "=", adminOrgId)});
    }

    /**
     * 组装成消息模板对象
     * @param msgTem 消息模板
     * @param fillTaskMapEmployee 每个填报任务中，可以查看到填报权限的人员集合
     * @return  MessageTemplateDO 组装好的信息接收模板
     */
    public MessageTemplateDO generateObject(DynamicObject msgTem, List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMapEmployee) {
        MessageTemplateDO messageTemplateDO = new MessageTemplateDO();

        String emailTitle = msgTem.getString("emailtheme");

        // The receiver pairs are stored as given, not copied, so later changes to the list show up
        // in the template object.
        messageTemplateDO.setReceiverInfo(fillTaskMapEmployee);


        QFilter idQF = new QFilter("id", "=", msgTem.getLong("id"));

        // The rich-text email body is fetched through the remote IEvalMsgTempService by template
        // id, while the other template texts are read directly from msgTem.
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService("sihc",
                "soebs", "IEvalMsgTempService", "getMsgTemps", new Object[]{idQF});
        // If the service returns no template, the email content stays null even when the email
        // channel is enabled.
        String emailTemplate = result.length > 0 ? result[0].getString("emailrichtext_tag") : null;
        String smsTemplate = msgTem.getString("smstemplate");
        String sysTemplate = msgTem.getString("systemplate");
        String sendChannel = msgTem.getString("sendchannel");
        // sendchannel is tested by substring; for example "0,2" enables email and system messages
        // and leaves SMS off.
        boolean email = sendChannel.contains(EMAILSENDCHANNEL);
        boolean sms = sendChannel.contains(SMSSENDCHANNEL);
        boolean sys = sendChannel.contains(SYSSENDCHANNEL);

        messageTemplateDO.setEMAIL(email);
        messageTemplateDO.setSMS(sms);
        messageTemplateDO.setSYS(sys);

        messageTemplateDO.setEmailTitle(emailTitle);
        messageTemplateDO.setEmailContent(emailTemplate);
        messageTemplateDO.setSmsContent(smsTemplate);
        messageTemplateDO.setSystemContent(sysTemplate);
        // Reads the id of the referenced usescene through a dotted property path on the template.
        messageTemplateDO.setUsesceneId(msgTem.getLong("usescene.id"));
        messageTemplateDO.setTempNumber(msgTem.getString("number"));

        return messageTemplateDO;
    }

}
