/*
 * Builds outgoing notification messages for the fill tasks of a collect plan, and fills the
 * notifier grid on the message form. setEntryEntityNotifiers reads the default notifiers from
 * fill-unit plans and writes one grid row per fill task. It then narrows those notifiers with an
 * employee filter. setMsgContentDO later reads the rows back, looks up contact data and user ids
 * for every notifier, and turns each task and notifier into one MessageContentDO per chosen
 * channel. setMsgContentDOForReissueTask reuses the same lookup and building steps, taking its
 * templates and channel flags from a notice parameter, and all callers share one instance from
 * getInstance.
 */
package kd.sihc.soehrr.business.application;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soebs.business.service.message.ICustomMessageService;
import kd.sdk.sihc.soehrr.business.service.collecttask.ReissueTaskNoticeParam;
import kd.sdk.sihc.soehrr.business.service.collecttask.ReissueTaskReq;
import kd.sihc.soebs.business.application.service.bakcadre.BakEmployeeApplicationService;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soehrr.business.external.hrmp.HrmpExternalService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no state apart from the three query services below, and these are shared by every caller
 * because the constructor is private and only getInstance hands out an object.
 */
public class MsgSendService {

    //采集任务service
    private final CollectTaskQueryService collectTaskQueryService = new CollectTaskQueryService();
    //消息模板管理service
    private final TempManageQueryService tempManageQueryService = new TempManageQueryService();
    // 填报计划service
    private final FillUnitPalnQueryService fillUnitPalnQueryService = new FillUnitPalnQueryService();

    private static final Log LOG = LogFactory.getLog(MsgSendService.class);

    private MsgSendService() {
    }

    /**
     * Returns the messages for every selected channel, in the order email, SMS, system message.
     * The collect task is loaded from the first fill task's solution id only, so fillTasks must be
     * non-empty and all its tasks are treated as part of that one plan.
     */
    public List<MessageContentDO> setMsgContentDO(DynamicObject[] fillTasks, IFormView  formView) {
        IDataModel dataModel = formView.getModel();
        DynamicObject msgViewDy = dataModel.getDataEntity(true);
        //采集任务对象
        DynamicObject collectTask
                = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));

        // Indexes the selected tasks by id; on a repeated id the merge function keeps the first
        // object, so grid rows are matched against a set of unique tasks.
        Map<Long, DynamicObject> fillTaskIdMap = Arrays.stream(fillTasks).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject, (k1, k2) -> k1));

        //填报任务--填报人员
        List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPair = getFillTaskInfo(fillTaskIdMap, msgViewDy);
        // Notifiers are gathered from every grid row, not just the rows of the selected tasks, so
        // the contact and user lookups cover every person shown on the form.
        DynamicObjectCollection entryEntity = msgViewDy.getDynamicObjectCollection("entryentity");
        //填报人员对象
        List<DynamicObject> msgNotifiers = entryEntity.stream()
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("msgnotifier").stream())
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());
        //通讯信息
        Map<Long, List<Map<String, Object>>> perContact = getPerContactInfoMap(msgNotifiers);
        // Every notifier is looked up for a user id, whether or not contact data came back for
        // the person.
        Set<Long> personIdSet = msgNotifiers.stream().map(n -> n.getLong("person.id")).collect(Collectors.toSet());
        //系统用户
        final Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdSet);

        //邮件模板
        RichTextEditor emailRichText = formView.getControl("emailtemplate");
        // The email body is the text of the rich text control, while the SMS and system templates
        // are plain fields of the data entity.
        String emailTemplate = emailRichText.getText();
        String smsTemplate = msgViewDy.getString("smstemplate");
        String sysTemplate = msgViewDy.getString("systemplate");
        boolean email = msgViewDy.getBoolean("email");
        boolean sms = msgViewDy.getBoolean("sms");
        boolean sys = msgViewDy.getBoolean("sys");
        //消息模板
        DynamicObject msgTmp = msgViewDy.getDynamicObject("msgtemplate");
        //邮件标题
        String theme = msgViewDy.getString("emailtheme");


        // 操作
        String opType = formView.getFormShowParameter().getCustomParam("parameteroptype");


        // Each enabled channel appends its own messages to this one list. With all three channels
        // on, and 2 tasks of 3 notifiers each, the list ends with 3 × 6 = 18 entries.
        List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
        //根据页面选择的发送方式生成消息内容
        if (email) {
            ITempManageParser emailMessageParser = new EmailMessageImpl();
            // The email and SMS calls pass a null user map, so their messages carry system id 0;
            // only the MC call passes perSysIdMap.
            setSendMessageSingleListInfo(emailMessageParser, fillTaskPair, null, perContact, messageContentDOList, emailTemplate, MessageChannels.EMAIL, collectTask
                    , msgTmp, opType, theme);
        }
        if (sms) {
            // SMS and the system channel use the same OtherMessageImpl parser and differ only in
            // template text, channel and user map.
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            setSendMessageSingleListInfo(otherMessageParser, fillTaskPair, null, perContact, messageContentDOList, smsTemplate, MessageChannels.SMS, collectTask
                    , msgTmp, opType, theme);
        }
        if (sys) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            setSendMessageSingleListInfo(otherMessageParser, fillTaskPair, perSysIdMap, perContact, messageContentDOList, sysTemplate, MessageChannels.MC, collectTask
                    , msgTmp, opType, theme);
        }

        return messageContentDOList;
    }

    /**
     * 根据采集方案设置的页面上带出消息通知人
     *
     * @param fillTasks     填报任务
     * @param formView      页面
     * @param collectTask   采集方案
     */
    public void setEntryEntityNotifiers(DynamicObject[] fillTasks, DynamicObject collectTask, IFormView formView) {
        // Maps an exe unit id to its plan entry. Lookups in this overload are keyed only by exe
        // unit, while the overload taking several collect tasks keys by disunit and exe unit.
        Map<Long, DynamicObject> fillUnitMapPlanEntry = fillUnitPalnQueryService.getConfigMsgNotifier(collectTask);
        TableValueSetter msgnotifierTVS = new TableValueSetter();
        // Rows are built between beginInit and endInit. They are filtered only after endInit, once
        // batchCreateNewEntryRow has put them into the model.
        formView.getModel().beginInit();
        // Sorts by ascending exeunit.sortcode, then by insteadunit number in descending order,
        // with tasks lacking an insteadunit first. For example, three tasks with sortcode "01" and
        // insteadunit null, "A" and "B" come out as null, "B", "A", and grid rows follow this
        // order.
        Arrays.stream(fillTasks).sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("exeunit.sortcode"))
                .thenComparing(dynamicObject -> dynamicObject.getDynamicObject("insteadunit") != null ? dynamicObject.getDynamicObject("insteadunit").getString("number") : null,
                    Comparator.nullsFirst(Comparator.reverseOrder()))).forEach(fillTask -> {
            msgnotifierTVS.addField("filltaskid", fillTask.getLong("id"));
            msgnotifierTVS.addField("insteadunit", fillTask.getDynamicObject("insteadunit") != null ? fillTask.getDynamicObject("insteadunit").getLong("id") : null);
            msgnotifierTVS.addField("exeunit", fillTask.getDynamicObject("exeunit").getLong("id"));
            msgnotifierTVS.addField("disunit", fillTask.getDynamicObject("disunit").getLong("id"));
            // 从采集方案配置的填报计划中获取默认的消息通知人
            long fillTaskUnitId = fillTask.getDynamicObject("exeunit").getLong("id");
            DynamicObject fillUnitPlanEntry = fillUnitMapPlanEntry.get(fillTaskUnitId);
            // return only ends this lambda call. A task whose exe unit has no plan entry gets no
            // default notifiers, and processing moves on to the next task.
            if (null == fillUnitPlanEntry) {
                msgnotifierTVS.addField("msgnotifier", new DynamicObjectCollection());
                return;
            }
            DynamicObjectCollection msgNotifiers = fillUnitPlanEntry.getDynamicObjectCollection("msgnotifier");
            // A new collection with the plan's item type and parent keeps the plan entry's own
            // notifier list from being added to. Role members go in first, then the plan's
            // configured notifiers, and no duplicates are removed.
            DynamicObjectCollection msger = new DynamicObjectCollection(msgNotifiers.getDynamicObjectType(), msgNotifiers.getParent());
            try {
                // A failure while resolving role members is logged, and the row still receives
                // the configured notifiers.
                List<DynamicObject> employeeByRoles = fillUnitPalnQueryService.getMsgNotifiersByPlan(fillUnitPlanEntry);
                for (DynamicObject employeeByRole : employeeByRoles) {
                    DynamicObject msgNotifier = msger.addNew();
                    msgNotifier.set("fbasedataid",employeeByRole);
                }
            } catch (Exception exception) {
                LOG.error("fillUnitPalnQueryService.getMsgNotifiersByPlan set employee error ", exception);
            }
            msger.addAll(msgNotifiers);

            msgnotifierTVS.addField("msgnotifier", msger);
            for (DynamicObject mg : msger) {
                String id = mg.getString("fbasedataid.id");
            }

            LOG.info("MsgSendService.setEntryEntityNotifiers " +
                        " exeunit -> {}{}" +
                        "  msgnotifier -> {}", fillTask.getString("exeunit.id"), fillTask.getString("exeunit.name"), msger.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(",")));
        });
        //set endInit
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        //将组装的数据填充到实体
        model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
        formView.getModel().endInit();

        DynamicObjectCollection msgEntryEntity = formView.getModel().getEntryEntity("entryentity");
        // Re-reads the rows now in the model and replaces each row's notifiers with those that
        // pass the employee filter.
        filterEmployeeBusinessstatus(msgEntryEntity);
    }

    /**
     * Variant for fill tasks spread over several collect tasks. Plan entries are keyed
     * "disunitId_exeunitId", so the same exe unit can get different notifiers under different
     * disunits. Sorting follows the same order as the single-plan overload.
     */
    public void setEntryEntityNotifiers(DynamicObject[] fillTasks, DynamicObject[] collectTasks, IFormView formView) {
        Map<String, DynamicObject> fillUnitMapPlanEntry = fillUnitPalnQueryService.getConfigMsgNotifier(collectTasks);
        TableValueSetter msgnotifierTVS = new TableValueSetter();
        formView.getModel().beginInit();
        // Sorting a copied list leaves the order of the caller's array unchanged.
        List<DynamicObject> toSort = Lists.newArrayListWithCapacity(fillTasks.length);
        toSort.addAll(Arrays.asList(fillTasks));
        toSort.sort(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("exeunit.sortcode"))
                .thenComparing(dynamicObject -> dynamicObject.getDynamicObject("insteadunit") != null ? dynamicObject.getDynamicObject("insteadunit").getString("number") : null,
                        Comparator.nullsFirst(Comparator.reverseOrder())));

        for (DynamicObject fillTask : toSort) {
            msgnotifierTVS.addField("filltaskid", fillTask.getLong("id"));
            msgnotifierTVS.addField("insteadunit", fillTask.getDynamicObject("insteadunit") != null ? fillTask.getDynamicObject("insteadunit").getLong("id") : null);

            // 从采集方案配置的填报计划中获取默认的消息通知人
            long fillTaskDisUnitId = fillTask.getDynamicObject("disunit").getLong("id");
            msgnotifierTVS.addField("disunit", fillTaskDisUnitId);

            long fillTaskUnitId = fillTask.getDynamicObject("exeunit").getLong("id");
            msgnotifierTVS.addField("exeunit", fillTaskUnitId);

            // Example key: disunit 100 and exeunit 200 give "100_200". The map from
            // getConfigMsgNotifier is read with this string form.
            DynamicObject fillUnitPlanEntry = fillUnitMapPlanEntry.get(fillTaskDisUnitId + "_" + fillTaskUnitId);
            if (null == fillUnitPlanEntry) {
                // A task without a plan entry still gets a msgnotifier value, an empty collection,
                // so its row is created with no notifiers.
                msgnotifierTVS.addField("msgnotifier", new DynamicObjectCollection());
                continue;
            }
            DynamicObjectCollection msgNotifiers = fillUnitPlanEntry.getDynamicObjectCollection("msgnotifier");
            LOG.info("MsgSendService.setEntryEntityNotifiers before " +
                            " exeunit -> {}, exeunit.name ->{}," +
                            "fillTaskDisUnitId->{}, fillTaskUnitName-> {} " +
                            " msgnotifier -> {}", fillTask.getString("exeunit.id"), fillTask.getString("exeunit.name"),
                    fillTaskDisUnitId, fillTask.getDynamicObject("disunit").getString("name"),
                    msgNotifiers.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(",")));
            DynamicObjectCollection msger = new DynamicObjectCollection(msgNotifiers.getDynamicObjectType(), msgNotifiers.getParent());
            // 配置了消息通知角色，就需要获取角色下的人员
            DynamicObject msgNotifyRole = fillUnitPlanEntry.getDynamicObject("msgnotifyrole");
            // Role members are resolved only when the entry names a notify role. A lookup failure
            // is logged, and the configured notifiers are still used.
            if (msgNotifyRole != null) {
                try {
                    List<DynamicObject> employeeByRoles = fillUnitPalnQueryService.getMsgNotifiersByPlan(fillUnitPlanEntry);
                    for (DynamicObject employeeByRole : employeeByRoles) {
                        DynamicObject msgNotifier = msger.addNew();
                        msgNotifier.set("fbasedataid", employeeByRole);
                    }
                } catch (Exception exception) {
                    LOG.error("fillUnitPalnQueryService.getMsgNotifiersByPlan set employee error ", exception);
                }
            }
            // The order in msger is role members first, then configured notifiers; a person found
            // both ways appears twice.
            msger.addAll(msgNotifiers);

            msgnotifierTVS.addField("msgnotifier", msger);

            LOG.info("MsgSendService.setEntryEntityNotifiers after " +
                            " exeunit -> {}, exeunit.name ->{}," +
                            "fillTaskDisUnitId->{}, fillTaskUnitName-> {} " +
                            " msgnotifier -> {}", fillTask.getString("exeunit.id"), fillTask.getString("exeunit.name"),
                    fillTaskDisUnitId, fillTask.getDynamicObject("disunit").getString("name"),
                    msger.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(",")));
        }
        //set endInit
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        //将组装的数据填充到实体
        model.batchCreateNewEntryRow("entryentity", msgnotifierTVS);
        formView.getModel().endInit();

        DynamicObjectCollection msgEntryEntity = formView.getModel().getEntryEntity("entryentity");
        // Filters with the disunit_exeunit grouping, so the filter matches how this overload
        // looked up notifiers.
        filterEmployeeBusinessstatus4ManyFillTask(msgEntryEntity);
    }

    /**
     * 按业务状态过滤消息通知人
     */
    @ExcludeGeneratedReport
    public void filterEmployeeBusinessstatus(DynamicObjectCollection msgEntryEntity) {
        // Groups rows by exe unit id, reading notifier ids through fbasedataid_id. When two rows
        // share an exe unit, only the first row's ids are kept, and the filtered list for that
        // unit is later written back to every row with that exe unit.
        Map<Long, List<Long>> collect = msgEntryEntity.stream().collect(
                Collectors.toMap(obj -> obj.getDynamicObject("exeunit").getLong("id"),
                obj -> obj.getDynamicObjectCollection("msgnotifier").stream().map(notifier -> notifier.getLong("fbasedataid_id")).collect(Collectors.toList()), (k1, k2) -> k1));

        Map<Long, List<DynamicObject>> unitIdMapEmployees = new HashMap<>(16);
        List<Long> employeeIds = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<Long>> unitEntryEmps : collect.entrySet()) {
            List<Long> msgNotifiers = unitEntryEmps.getValue();
            Long fillUnitId = unitEntryEmps.getKey();
            if (HRCollUtil.isNotEmpty(msgNotifiers)) {
                // filterEmployee receives the unit's notifier ids, and its result decides who
                // stays. A unit whose result is empty ends up with no notifiers at all.
                List<DynamicObject> employees = ServiceFactory.getService(BakEmployeeApplicationService.class)
                    .filterEmployee(null, msgNotifiers);
                if (HRCollUtil.isNotEmpty(employees)) {
                    LOG.info("MsgSendService.filterEmployeeBusinessstatus235 " +
                            " fillUnitId -> {}, employees -> {}",  fillUnitId, employees.stream().map(item -> item.getString("id")).collect(Collectors.joining(",")));
                    unitIdMapEmployees.put(fillUnitId, employees);
                    // Collects the kept ids of all units so that a single batch query below can
                    // load them, instead of one query per unit.
                    employeeIds.addAll(employees.stream().map(emp -> emp.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }

        // Reloads the kept employees from hrpi_employee, selecting the person field. These loaded
        // objects, not the filterEmployee results, become the notifiers, and an employee missing
        // from this query is dropped. The map keeps the later object for a repeated id.
        HRBaseServiceHelper empHelper = HRBaseServiceHelper.create("hrpi_employee");
        DynamicObject[] queryEmployees = empHelper.query("person",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        Map<Long, DynamicObject> empIdMapEmp = Arrays.stream(queryEmployees).collect(
                Collectors.toMap(emp -> emp.getLong("id"), emp -> emp, (k1, k2) -> k2));
        LOG.info("MsgSendService.filterEmployeeBusinessstatus246 employees -> {}", Arrays.stream(queryEmployees).map(item -> item.getString("id")).collect(Collectors.joining(",")));
        for (DynamicObject dynamicObject : msgEntryEntity) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
            // Every row's notifier collection is cleared first, so a row whose unit is absent from
            // unitIdMapEmployees is left with no notifiers.
            dynamicObjectCollection.clear();
            List<DynamicObject> unitEmployees = unitIdMapEmployees.get(dynamicObject.getDynamicObject("exeunit").getLong("id"));
            if (HRCollUtil.isNotEmpty(unitEmployees)) {
                unitEmployees.forEach(employee -> {
                    DynamicObject queryEmp = empIdMapEmp.get(employee.getLong("id"));
                    if (null != queryEmp) {
                        DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                        msgnotifier.set("fbasedataid", queryEmp);
                    }
                });
            }
        }
    }

    /**
     * 按业务状态过滤消息通知人（按披露单位_执行单位分组）
     */
    @ExcludeGeneratedReport
    public void filterEmployeeBusinessstatus4ManyFillTask(DynamicObjectCollection msgEntryEntity) {
        // Same steps as filterEmployeeBusinessstatus, but rows are grouped by
        // "disunitId_exeunitId", e.g. "100_200". Two rows with the same exe unit under different
        // disunits therefore keep separate notifier lists.
        Map<String, List<Long>> collect = msgEntryEntity.stream().collect(
                Collectors.toMap(obj -> obj.getDynamicObject("disunit").getLong("id") + "_" + obj.getDynamicObject("exeunit").getLong("id"),
                obj -> obj.getDynamicObjectCollection("msgnotifier").stream().map(notifier -> notifier.getLong("fbasedataid_id")).collect(Collectors.toList()), (k1, k2) -> k1));

        Map<String, List<DynamicObject>> unitIdMapEmployees = new HashMap<>(16);
        List<Long> employeeIds = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<String, List<Long>> unitEntryEmps : collect.entrySet()) {
            List<Long> msgNotifiers = unitEntryEmps.getValue();
            String key = unitEntryEmps.getKey();
            if (HRCollUtil.isNotEmpty(msgNotifiers)) {
                List<DynamicObject> employees = ServiceFactory.getService(BakEmployeeApplicationService.class)
                        .filterEmployee(null, msgNotifiers);
                if (HRCollUtil.isNotEmpty(employees)) {
                    unitIdMapEmployees.put(key, employees);
                    employeeIds.addAll(employees.stream().map(emp -> emp.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }

        HRBaseServiceHelper empHelper = HRBaseServiceHelper.create("hrpi_employee");
        DynamicObject[] queryEmployees = empHelper.query("person",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        Map<Long, DynamicObject> empIdMapEmp = Arrays.stream(queryEmployees).collect(
                Collectors.toMap(emp -> emp.getLong("id"), emp -> emp, (k1, k2) -> k2));
        LOG.info("MsgSendService.filterEmployeeBusinessstatus246 employees -> {}", Arrays.stream(queryEmployees).map(item -> item.getString("id")).collect(Collectors.joining(",")));
        for (DynamicObject dynamicObject : msgEntryEntity) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
            dynamicObjectCollection.clear();
            List<DynamicObject> unitEmployees = unitIdMapEmployees.get(dynamicObject.getDynamicObject("disunit").getLong("id") + "_" + dynamicObject.getDynamicObject("exeunit").getLong("id"));
            if (HRCollUtil.isNotEmpty(unitEmployees)) {
                unitEmployees.forEach(employee -> {
                    DynamicObject queryEmp = empIdMapEmp.get(employee.getLong("id"));
                    if (null != queryEmp) {
                        DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                        msgnotifier.set("fbasedataid", queryEmp);
                    }
                });
            }
        }
    }

    /**
     * Produces one message per person per channel. Tasks are first regrouped by notifier through
     * convertGroupByPerson, so a person notified on three tasks gets one message whose fill unit
     * names and busObjId cover all three. The label map and the custom service are resolved once
     * per call, not once per person.
     */
    public void setSendMessageListInfo(ITempManageParser messageParser, List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMap,
                                       Map<Long, Long> perSysIdMap, Map<Long, List<Map<String, Object>>> perContact, List<MessageContentDO> messageContentDOList,
                                       String template, MessageChannels mesChannel, DynamicObject collectTask, DynamicObject msgTemplate, String opType, String emailTheme) {
        // Label variables come from the use scene of the message template. msgTemplate must not be
        // null, since its fields are read before the loop.
        Map<String, String> labelVariableMap = constructLabelVariablesMap(msgTemplate.getLong("usescene" + ".id"));
        ICustomMessageService customMessageService = SoehrrExtServiceManager.getCustomMessageService(msgTemplate.getString("name"));
        //按人员归集填报任务
        Map<Long, Pair<DynamicObject, List<DynamicObject>>> personMapFillTask = convertGroupByPerson(fillTaskMap);
        for (Map.Entry<Long, Pair<DynamicObject, List<DynamicObject>>> perEntry : personMapFillTask.entrySet()) {
            Pair<DynamicObject, List<DynamicObject>> empMapFillTasks = perEntry.getValue();
            DynamicObject employee = empMapFillTasks.getLeft();
            List<DynamicObject> fillTasks = empMapFillTasks.getRight();

            //消息发送的人和 邮箱 手机号码
            Object perName = employee.get("person.name");
            //放入模板变量参数
            Map<String, Object> customParams = getPreviewNeedMap(perName, fillTasks, collectTask, emailTheme);

            MessageContentDO messageContentDO = new MessageContentDO();
            //获取字段值
            Object phone = perContact.get(employee.getLong("person.id")) != null ?
                    perContact.get(employee.getLong("person.id")).get(0).get("phone") : null;
            Object busEmail = perContact.get(employee.getLong("person.id")) != null ?
                    perContact.get(employee.getLong("person.id")).get(0).get("busemail") : null;

            // A null map gives system id 0. With a map, a person who has no user mapping gets
            // null.
            Long sysId = perSysIdMap != null ? perSysIdMap.get(employee.getLong("person.id")) : Long.valueOf(0L);

            // The title is the person's name, then the localized possessive word, then the title
            // of the operation type. For example, name "N" and an operation titled "T" give "N的T"
            // with the default text.
            String systemTitle = perName + ResManager.loadKDString("的", "MsgSendService_0", "sihc-soehrr-business", new Object[0])
                    + MsgSendNameEnum.valueByKey(opType).getTitle();
            //邮件标题
            messageContentDO.setEmailTitle(emailTheme);
            //  消息中心的消息标题
            messageContentDO.setSystemTitle(systemTitle);
            //来源
            messageContentDO.setSenderName(new LocaleString(ResManager.loadKDString("系统发送", "MsgSendService_1", "sihc-soehrr-business",
                    new Object[0])));

            // 自定义参数处理
            if (customMessageService != null) {
                // Runs after the default titles and sender are set, so values from the custom
                // service override them. Its other keys join customParams before the template is
                // parsed.
                applyCustomMessage(customMessageService.replaceCustomMessage(collectTask), messageContentDO, customParams);
            }

            //解析内容
            String content = messageParser.parseMessage(template, customParams, labelVariableMap, null);

            messageContentDO.setMessageContent(content);
            //填报任务的单据标识
            messageContentDO.setBoType("soehrr_filltask");
            //业务数据id
            List<Long> fillTaskIds = fillTasks.stream().map(ft -> ft.getLong("id")).collect(Collectors.toList());
            // In this grouped form the id list holds every task of the person, in the order in
            // which getPreviewNeedMap sorted that same list.
            messageContentDO.setBusObjId(fillTaskIds);
            messageContentDO.setMessageChannel(mesChannel);
            //收信人邮箱
            messageContentDO.setReceiverEmail(busEmail != null ? busEmail.toString() : null);
            //收信人手机号
            messageContentDO.setReceiverPhone(phone != null ? phone.toString() : null);
            //系统用户
            messageContentDO.setSystemId(sysId);
            // 设置加入模板编码
            customParams.put("templatenumber", msgTemplate.getString("number"));
            // 将模板变量值插入 customParams
            messageContentDO.setCustomParams(customParams);
            // customParams gained templatenumber only after parsing, so that key travels with the
            // message but is not available to the template text.
            messageContentDOList.add(messageContentDO);
        }
    }

    /**
     * 单条发送消息
     * @param messageParser 内容生成器
     * @param fillTaskMap 填报任务信息
     * @param perSysIdMap 系统用户信息
     * @param perContact 通讯信息
     * @param messageContentDOList 需要发送的消息列表
     * @param template 消息内容模板
     * @param mesChannel 发送的方式
     * @param collectTask 采集方案
     * @param msgTemplate 消息模板
     * @param opType 操作类型
     * @param emailTheme 邮件标题
     */
    public void setSendMessageSingleListInfo(ITempManageParser messageParser, List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMap,
                                             Map<Long, Long> perSysIdMap, Map<Long, List<Map<String, Object>>> perContact, List<MessageContentDO> messageContentDOList,
                                             String template, MessageChannels mesChannel, DynamicObject collectTask, DynamicObject msgTemplate,
                                             String opType, String emailTheme) {


        // Produces one message per fill task and notifier. Each task is wrapped in a one-element
        // list, so fillunitsize is 1 and busObjId holds only that task's id. Example: tasks with 3
        // and 0 notifiers give 3 messages per channel, and the empty task is skipped.
        Map<String, String> labelVariableMap = constructLabelVariablesMap(msgTemplate.getLong("usescene" + ".id"));
        ICustomMessageService customMessageService = SoehrrExtServiceManager.getCustomMessageService(msgTemplate.getString("name"));
        for (Pair<DynamicObject, List<DynamicObject>> filltask : fillTaskMap) {
            // Sorting this one-element list inside getPreviewNeedMap does not change it.
            List<DynamicObject> fillTasks = Collections.singletonList(filltask.getLeft());
            List<DynamicObject> persons = filltask.getRight();
            if (CollectionUtils.isEmpty(persons)) {
                continue;
            }
            for (DynamicObject employee : persons) {

                //消息发送的人和 邮箱 手机号码
                Object perName = employee.get("person.name");
                //放入模板变量参数
                Map<String, Object> customParams = getPreviewNeedMap(perName, fillTasks, collectTask, emailTheme);

                MessageContentDO messageContentDO = new MessageContentDO();
                //获取字段值
                Object phone = perContact.get(employee.getLong("person.id")) != null ?
                        perContact.get(employee.getLong("person.id")).get(0).get("phone") : null;
                Object busEmail = perContact.get(employee.getLong("person.id")) != null ?
                        perContact.get(employee.getLong("person.id")).get(0).get("busemail") : null;

                // Same rule as the grouped form: a null map gives 0, and an unmapped person gets
                // null.
                Long sysId = perSysIdMap != null ? perSysIdMap.get(employee.getLong("person.id")) : Long.valueOf(0L);

                String systemTitle = perName + ResManager.loadKDString("的", "MsgSendService_0", "sihc-soehrr-business", new Object[0])
                        + MsgSendNameEnum.valueByKey(opType).getTitle();
                //邮件标题
                messageContentDO.setEmailTitle(emailTheme);
                //  消息中心的消息标题
                messageContentDO.setSystemTitle(systemTitle);
                //来源
                messageContentDO.setSenderName(new LocaleString(ResManager.loadKDString("系统发送", "MsgSendService_1", "sihc-soehrr-business",
                        new Object[0])));

                // 自定义参数处理
                if (customMessageService != null) {
                    // Custom service output is applied after the default titles are set, so it
                    // overrides them and adds template parameters before parsing.
                    applyCustomMessage(customMessageService.replaceCustomMessage(collectTask), messageContentDO,
                            customParams);
                }

                //解析内容
                String content = messageParser.parseMessage(template, customParams, labelVariableMap,
                        null);

                messageContentDO.setMessageContent(content);
                //填报任务的单据标识
                messageContentDO.setBoType("soehrr_filltask");
                //业务数据id
                List<Long> fillTaskIds = fillTasks.stream().map(ft -> ft.getLong("id")).collect(Collectors.toList());
                messageContentDO.setBusObjId(fillTaskIds);
                messageContentDO.setMessageChannel(mesChannel);
                //收信人邮箱
                messageContentDO.setReceiverEmail(busEmail != null ? busEmail.toString() : null);
                //收信人手机号
                messageContentDO.setReceiverPhone(phone != null ? phone.toString() : null);
                //系统用户
                messageContentDO.setSystemId(sysId);
                // 设置加入模板编码
                customParams.put("templatenumber", msgTemplate.getString("number"));
                // 将模板变量值插入 customParams
                messageContentDO.setCustomParams(customParams);
                messageContentDOList.add(messageContentDO);
            }
        }
    }

    /**
     * 组装模板变量数据
     *
     * @param theme       主题
     */
    public Map<String, Object> getPreviewNeedMap(Object perName, List<DynamicObject> fillTasks, DynamicObject collectTask,
                                                 String theme) {
        // Builds the template variables from the collect task and the given tasks. The collect
        // task's disunit and reportclassify must be present, because their names are read
        // directly. replaceVar is always "1".
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("replaceVar", "1");
        customParams.put("emailtheme", theme);
        //消息提醒人
        customParams.put("notifiername", perName);
        //披露单位
        customParams.put("disunit", collectTask.getDynamicObject("disunit").getString("name"));
        //采集方案
        customParams.put("colltaskname", collectTask.getString("name"));
        //采集起止日期
        customParams.put("starttime", HRDateTimeUtils.formatDate(collectTask.getDate("starttime")));
        customParams.put("endtime", HRDateTimeUtils.formatDate(collectTask.getDate("endtime")));
        //采集年度
        customParams.put("year", collectTask.getString("year"));
        //报表分类
        customParams.put("reportclassify", collectTask.getDynamicObject("reportclassify").getString("name"));
        //填报单位数
        customParams.put("fillunitsize", fillTasks.size());
        //填报单位名称..
        StringBuilder sb = new StringBuilder();
        String split = getSplit();
        // Sorts the caller's list in place by ascending exe unit sortcode, then by insteadunit
        // number in ascending order with missing ones first. This is unlike the descending order
        // used for grid rows, and it changes the order of the caller's list.
        fillTasks.sort(Comparator.comparing((DynamicObject ft) -> ft.getDynamicObject("exeunit").getString("sortcode"))
            .thenComparing(ft -> ft.getDynamicObject("insteadunit") == null ? null :
                ft.getDynamicObject("insteadunit").getString("number"), Comparator.nullsFirst(Comparator.naturalOrder())));

        for (DynamicObject ft : fillTasks) {
            // The display name is chosen in this order: the insteadunit name, else the task's
            // orgalias, else the exe unit name.
            String unitName = "";
            DynamicObject insteadUnit = ft.getDynamicObject("insteadunit");
            String orgAlias = ft.getString("orgalias");
            if (!HRObjectUtils.isEmpty(insteadUnit)) {
                unitName = insteadUnit.getString("name");
            } else if (HRStringUtils.isNotEmpty(orgAlias)) {
                unitName = orgAlias;
            } else {
                unitName = ft.getDynamicObject("exeunit").getString("name");
            }
            sb.append(unitName).append(split);
        }
        String result = "";
        // Every name is followed by the separator, so the last separator is cut off. With names P
        // and Q and separator "、", "P、Q、" becomes "P、Q"; with no tasks the value stays "".
        if (sb.length() > 0) {
            result = sb.substring(0, sb.length() - split.length());
        }
        customParams.put("fillunitname", result);

        return customParams;
    }

    /**
     * 转换成 人员 ——》填报任务的结构
     * @param fillTaskPairs 填报任务——》填报人员
     * @return Map
     */
    public Map<Long, Pair<DynamicObject, List<DynamicObject>>> convertGroupByPerson(List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPairs) {
        // Turns task-to-notifier pairs into a map from employee id to the employee and their
        // tasks, and the pair keeps the first employee object seen for that id. Example: T1 with
        // E1 and E2, and T2 with E1, give E1→[T1,T2] and E2→[T1]. A HashMap is used, so the output
        // order is not the input order, and a task listed twice for one person is added twice.
        Map<Long, Pair<DynamicObject, List<DynamicObject>>> personMapFillTaskPair = Maps.newHashMapWithExpectedSize(16);
        for (Pair<DynamicObject, List<DynamicObject>> fillTaskPair : fillTaskPairs) {
            DynamicObject fillTask = fillTaskPair.getLeft();
            List<DynamicObject> employees = fillTaskPair.getRight();
            for (DynamicObject employee : employees) {
                long empId = employee.getLong("id");
                Pair<DynamicObject, List<DynamicObject>> perFillTasks = personMapFillTaskPair.get(empId);
                if (null == perFillTasks) {
                    personMapFillTaskPair.put(empId, Pair.of(employee, Lists.newArrayList(fillTask)));
                } else {
                    List<DynamicObject> fillTasks = perFillTasks.getRight();
                    fillTasks.add(fillTask);
                }
            }
        }
        return personMapFillTaskPair;
    }


    /**
     * Maps each template variable's fieldname to its name for the given use scene; the parser
     * receives this as the label map. A later variable with the same fieldname replaces an earlier
     * one.
     */
    public Map<String, String> constructLabelVariablesMap(Long useSceneId) {
        DynamicObject[] tempVariables = tempManageQueryService.getTempVariables(useSceneId);
        Map<String, String> map = new HashMap<>(tempVariables.length);
        for (DynamicObject tempVariable : tempVariables) {
            map.put(tempVariable.getString("fieldname"), tempVariable.getString("name"));
        }
        return map;
    }

    /**
     * Walks the grid rows in form order and keeps those whose filltaskid is among the selected
     * tasks, pairing each task with that row's notifier objects. A task with several rows yields
     * several pairs, and a selected task with no row yields none.
     */
    private List<Pair<DynamicObject, List<DynamicObject>>> getFillTaskInfo(Map<Long, DynamicObject> fillTasks, DynamicObject msgViewDy) {
        List<Pair<DynamicObject, List<DynamicObject>>> result = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection dynamicObjectCollection = msgViewDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject msgEntry : dynamicObjectCollection) {
            long fillTaskId = msgEntry.getLong("filltaskid");
            if (fillTasks.containsKey(fillTaskId)) {
                DynamicObject fillTask = fillTasks.get(fillTaskId);
                List<DynamicObject> msgNotifiers = msgEntry.getDynamicObjectCollection("msgnotifier")
                        .stream().map(msgNotifier -> msgNotifier.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                result.add(Pair.of(fillTask, msgNotifiers));
            }
        }
        return result;
    }

    /**
     * Collects the notifiers' person ids as strings, removes repeats, and asks
     * HrmpExternalService.queryEmployeeInfo for them by person id. The hrpi_percontact part of
     * each answer becomes that person's contact list.
     */
    public Map<Long, List<Map<String, Object>>> getPerContactInfoMap(List<DynamicObject> msgNotifiers) {
        //通讯信息
        List<String> perIdList = msgNotifiers.stream().map(notifier -> notifier.get("person.id") != null ? notifier.getString("person.id") : null).collect(Collectors.toList());
        perIdList.remove("null");
        perIdList = perIdList.stream().distinct().collect(Collectors.toList());

        Map<String, Object> param = new HashMap<>(3);
        //003--员工信息父类编码
        param.put("searchType", Lists.newArrayList("003"));
        param.put("identifyIdType", "PERID");
        //人ID 员工数组
        param.put("identifyId", perIdList);
        //人ID 员工信息 map personMap
        //子信息 value名称：员工信息list
        Map<String, Map<String, Object>> employeeInfo = HrmpExternalService.queryEmployeeInfo(param);
        return getTargetResult(employeeInfo, "hrpi_percontact");
    }

    /**
     * Null in gives null out, and the message builders then use system id 0. Otherwise it returns
     * a map from person id to user id, read from the "data" section of getUserIdByPersonInfo.
     * Persons without an entry are left out, and a null "data" section gives an empty map.
     */
    public Map<Long, Long> getPerSysIdMap(Set<Long> personIdSet) {
        // 匹配用户
        if (personIdSet != null) {
            // 根据人员Ids查询出人员及人员对应的用户映射Map<Long,Long>

            Map<Long, Long> perSysMap = new HashMap<>(personIdSet.size());
            List<Long> pIds = new ArrayList<>(personIdSet);

            Map<String, List<Long>> idMaps = new HashMap<>(16);
            idMaps.put("person", pIds);

            Map<String, Map<Long, Map<String, Long>>> userMap = HrmpExternalService.getUserIdByPersonInfo(idMaps);

            Map<Long, Map<String, Long>> userInfoMap = userMap.get("data");

            for (Long pId : pIds) {
                if (userInfoMap != null) {
                    Map<String, Long> personInfoMap = userInfoMap.get(pId);
                    if (personInfoMap != null) {
                        Long userId = personInfoMap.get("user");
                        perSysMap.put(pId, userId);
                    }
                }
            }

            return perSysMap;
        } else {
            return null;
        }
    }

    /**
     * 获取内部服务data目标结果
     *
     * @return Map<Long, List < Map < String, Object>>>
     */
    public Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result,
                                                                String targetName) {
        // A null or empty result gives a new empty map.
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }

        Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        result.forEach((personIdStr, map) -> {
            if (null == map) {
                return;
            }
            // Keys must be numeric strings, or Long.parseLong throws NumberFormatException.
            // Persons with a null map or no targetName entry are skipped.
            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            if (null == target) {
                return;
            }
            // A round trip through JSON turns whatever structure the service returned into a plain
            // ArrayList of maps, which callers then read with get(0).get("phone").
            List<Map<String, Object>> targetMapList = SerializationUtils.fromJsonString(
                    SerializationUtils.toJsonString(target),
                    ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });
        return targetResultMap;
    }

    /**
     * 补发提醒
     *
     * @param collectTask     当前采集任务
     * @param noticeParam     通知单信息
     * @return List<MessageContentDO>
     */
    public List<MessageContentDO> setMsgContentDOForReissueTask(DynamicObject collectTask,
                                                                List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPair, ReissueTaskNoticeParam noticeParam,
                                                                List<ReissueTaskReq> params) {
        // Merges the notifiers of all request params, repeats included; getPerContactInfoMap
        // removes repeated person ids.
        List<DynamicObject> msgNotifiers = new ArrayList<>();
        params.forEach(param -> {
            if (!HRObjectUtils.isEmpty(param.getMsgNotifiersList())) {
                msgNotifiers.addAll(param.getMsgNotifiersList());
            }
        });
        //通讯信息
        Map<Long, List<Map<String, Object>>> perContact = getPerContactInfoMap(msgNotifiers);
        Set<Long> personIdSet = msgNotifiers.stream().map(n -> n.getLong("person.id")).collect(Collectors.toSet());
        //系统用户
        Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdSet);
        // 消息模板
        DynamicObject msgTmp = noticeParam.getMsgTemplate();

        List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
        // Same channel order and rules as setMsgContentDO, but templates, theme and channel flags
        // come from noticeParam. The operation type is always PUBLISH, so every system title uses
        // its title. The email theme is passed to all channels and fills the emailtheme variable.
        if (noticeParam.isUseEmail()) {
            ITempManageParser emailMessageParser = new EmailMessageImpl();
            setSendMessageSingleListInfo(emailMessageParser, fillTaskPair, null, perContact, messageContentDOList,
                    noticeParam.getEmailContent(), MessageChannels.EMAIL, collectTask,
                    msgTmp, MsgSendNameEnum.PUBLISH.getKey(), noticeParam.getEmailTheme());
        }

        if (noticeParam.isUseSms()) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            setSendMessageSingleListInfo(otherMessageParser, fillTaskPair, null, perContact,
                    messageContentDOList, noticeParam.getSmsContent(), MessageChannels.SMS, collectTask, msgTmp,
                    MsgSendNameEnum.PUBLISH.getKey(), noticeParam.getEmailTheme());
        }

        if (noticeParam.isUseSys()) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            setSendMessageSingleListInfo(otherMessageParser, fillTaskPair, perSysIdMap, perContact,
                    messageContentDOList, noticeParam.getSysContent(), MessageChannels.MC, collectTask, msgTmp,
                    MsgSendNameEnum.PUBLISH.getKey(), noticeParam.getEmailTheme());
        }
        return messageContentDOList;
    }

    /**
     * Loads one plan that matches the disunit, report class and exe unit, with enable, status and
     * scene fixed to "1", "C" and "A". It returns the notifiers of the first entry for exeunitId,
     * role members first and then configured notifiers. No matching plan gives an empty list.
     */
    public List<DynamicObject> queryMsgNotifiers(long disunitId, long reportClassId, Long exeunitId) {
        // 从采集方案配置的填报计划中获取默认的消息通知人
        List<DynamicObject> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soehrr_fillunitplan");
        DynamicObject dynamicObject = helper.loadDynamicObject(new QFilter("disunit", "=", disunitId)
                .and("entryentity.exeunit", "=", exeunitId)
                .and("reportclassify.fbasedataid_id", "=", reportClassId)
                .and("enable", "=", "1")
                .and("status", "=", "C")
                .and("scene", "=", "A").toArray());
        if (!HRObjectUtils.isEmpty(dynamicObject)) {
            for (DynamicObject entryEntity : dynamicObject
                .getDynamicObjectCollection("entryentity")) {
                // exeunitId is unboxed for this comparison, so a null exeunitId throws
                // NullPointerException once a plan has been found.
                if (entryEntity.getLong("exeunit.id") == exeunitId) {
                    result.addAll(fillUnitPalnQueryService.getMsgNotifiersByPlan(entryEntity));
                    entryEntity.getDynamicObjectCollection("msgnotifier")
                            .forEach(msgNotifier -> result.add(msgNotifier.getDynamicObject("fbasedataid")));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 返回 、的拼接符
     *
     * @return {@link String}
     */
    public String getSplit() {
        // Separator used between names by getPreviewNeedMap; its default text is "、", and the
        // localized value may differ.
        return ResManager.loadKDString("、", "MsgSendService_2", "sihc-soehrr-business",
                new Object[0]);
    }

    /**
     * Holder class: INSTANCE is created the first time getInstance touches Instance, and JVM class
     * initialization runs that creation exactly once, even with concurrent callers.
     */
    private static class Instance {
        private static final MsgSendService INSTANCE = new MsgSendService();
    }

    public static MsgSendService getInstance() {
        return MsgSendService.Instance.INSTANCE;
    }

    /**
     * Copies the results of a custom message service. emailTitle, systemTitle and senderName
     * replace the message's values when present and non-null, and every other key goes into
     * customParams, overwriting any default with the same key. The casts throw ClassCastException
     * if a value has another type, and a null or empty map changes nothing.
     */
    private void applyCustomMessage(Map<String, Object> customParamsMap,
                                    MessageContentDO messageContentDO,
                                    Map<String, Object> customParams) {
        if (customParamsMap == null || customParamsMap.isEmpty()) {
            return;
        }
        // titles
        Optional.ofNullable((String) customParamsMap.get("emailTitle"))
                .ifPresent(messageContentDO::setEmailTitle);
        Optional.ofNullable((String) customParamsMap.get("systemTitle"))
                .ifPresent(messageContentDO::setSystemTitle);

        // senders
        Optional.ofNullable((LocaleString) customParamsMap.get("senderName"))
                .ifPresent(messageContentDO::setSenderName);

        // 不是以上几个字段的内容，则放入 customParams 中作为模板参
        Set<String> reservedKeys = new HashSet<>(Arrays.asList("emailTitle", "systemTitle", "senderName"));
        customParamsMap.forEach((key, value) -> {
            if (!reservedKeys.contains(key)) {
                customParams.put(key, value);
            }
        });
    }

    /**
     * Static form for callers that have no MessageContentDO: it only copies the non-reserved keys
     * into customParams and drops the title and sender keys.
     */
    public static void applyCustomMessage(Map<String, Object> customParamsMap,
                                    Map<String, Object> customParams) {
        if (customParamsMap == null || customParamsMap.isEmpty()) {
            return;
        }

        // 标题、来源以外的内容放入 customParams 中作为模板参
        Set<String> reservedKeys = new HashSet<>(Arrays.asList("emailTitle", "systemTitle", "senderName"));
        customParamsMap.forEach((key, value) -> {
            if (!reservedKeys.contains(key)) {
                customParams.put(key, value);
            }
        });
    }

}
