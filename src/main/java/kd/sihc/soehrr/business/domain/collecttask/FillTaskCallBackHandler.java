/*
 * Handles the callbacks that the spreadsheet control on the fill-task form raises, and drives
 * sheet navigation, verification and data import for the task. A handler is registered by callback
 * name in a static map. invokeMethod looks the handler up and passes it the callback payload,
 * which is usually the Gzip-compressed spread JSON, along with the SpreadModelParam that carries
 * the view and sheet manager. Handlers keep their state in the view's page cache and data entity:
 * the ordered sheet-name list, the verification parameters and the partial range values. The
 * fillTaskCheckCell step depends on the ordered sheet-name list and on a cached ReportVerParam
 * list being placed in that cache by earlier calls.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.business.spread.command.BorderHlStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.UpdataValueCommand;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.CallBackFunction;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sihc.soebs.business.common.utils.AttachmentTransferUtils;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 填报任务页面的表格回调处理
 */
public final class FillTaskCallBackHandler {

    private static Log LOG = LogFactory.getLog(FillTaskCallBackHandler.class);

    /**
     * Instances come only from ins(); every handler is static, so the single instance exists only
     * to expose invokeMethod.
     */
    private FillTaskCallBackHandler() {
    }

    /**
     * Page-cache key under which fillTaskCheckCell keeps a Base64-serialized map from sheet index
     * to compressed range values while it waits for every sheet to report back.
     */
    public static final String CACHE_RANGE_VALUES = "cache_compress_range_values";

    private static final String VER_RULE_KEY = "ruleMapCellVerCacheKey";

    /**
     * Maps a callback method name to its handler. The static block below fills it once, during
     * class initialization, and after that it is only read.
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE = Maps.newHashMapWithExpectedSize(16);

    private static final ReportQueryService reportQueryService = new ReportQueryService();

    private static final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();

    private static final FillTaskCheckStyleService fillTaskCheckStyleService = new FillTaskCheckStyleService();

    private static final SummaryReportQueryHelper SUMMARYREPORTQUERYHELPER = new SummaryReportQueryHelper();

    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();

    private static final ReportService REPORTSERVICE = new ReportService();

    private static final SystemParamExternalService SYSTEMPARAM_SERVICE = new SystemParamExternalService();

    private static final CollectTaskService COLLECTTASK_SERVICE = new CollectTaskService();

    static {
        // Each key is the method-name string of a CallBackEnum constant, and it must match the
        // methodName that the front end sends to invokeMethod. A name with no entry here makes
        // invokeMethod throw.
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM(),
                FillTaskCallBackHandler::saveSpreadData);
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM(),
                FillTaskCallBackHandler::saveAndSubmit);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_AUDIT_REPORT.getM(),
                FillTaskCallBackHandler::fillTaskReport);
        CALLBACK_SERVICE.put(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM(),
                FillTaskCallBackHandler::afterGetJsonToRepulse);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_IMPORT_DATA.getM(),
                FillTaskCallBackHandler::fillTaskImportData);
        CALLBACK_SERVICE.put(CallBackEnum.FILL_CHECKRULE_BUTTON.getM(),
                FillTaskCallBackHandler::fillCheckRuleButton);
        CALLBACK_SERVICE.put(CallBackEnum.LINK_CALL_BACK.getM(),
                FillTaskCallBackHandler::fastFillLinkClick);
        CALLBACK_SERVICE.put(CallBackEnum.GZWDATACHECK.getM(),
                FillTaskCallBackHandler::gzwDataCheck);
        CALLBACK_SERVICE.put(CallBackEnum.INVOKE_EXTSERVICE.getM(),
                FillTaskCallBackHandler::getLastestJsonAndInvokeExt);
    }

    /**
     * 点击校核按钮
     *
     * @param spreadJson       spreadJson
     * @param spreadModelParam spreadModelParam
     * @param plugin           plugin
     */
    protected static void fillCheckRuleButton(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // The page's own data entity is changed in place, with no new query, so the check sees
        // exactly what is on screen.
        IFormView view = spreadModelParam.getView();
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        fillTask.set("trepcontent_tag", spreadJson);
        // The current grid JSON goes into trepcontent_tag before the check runs, because checkTask
        // is handed only the task and the parameter, and it must verify the unsaved content rather
        // than the stored content.
        ReportVerResult reportVerResult = ReportVerApplicationService.checkTask(fillTask, spreadModelParam);
        // OrderedField keeps object keys in their text order, so the sheet order read from this
        // object by drawButtonTipBorders matches the order in the grid.
        String uncompressJson = GzipTools.uncompressJson(spreadJson);
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        // Borders are drawn before the outcome is reported, so a failed check leaves the
        // highlighted cells visible behind the results dialog.
        drawButtonTipBorders(reportVerResult, spreadJsonObject, fillTask.getLong("id"), spreadModelParam);
        // With no errors, only a success toast is shown and the results dialog is skipped.
        if (reportVerResult.getErrors().size() == 0) {
            view.showSuccessNotification(ResManager.loadKDString("校核通过。", "FillTaskPlugin_1", "sihc-soehrr-formplugin"));
            return;
        }
        // The whole result is Base64-serialized into the custom parameter "checkresult" of the
        // modal soehrr_validatorresults form, which then has the full error list to display.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_validatorresults");
        formShowParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(reportVerResult));
        view.showForm(formShowParameter);

    }

    /**
     * 执行具体方法
     * @param methodName methodName
     * @param args       args
     * @param spreadModelParam spreadModelParam
     */
    public void invokeMethod(String methodName, String args,
                             SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // Dispatches one spreadsheet callback by name. The handler receives the raw args string,
        // which for most handlers is the compressed spread JSON. An unregistered name throws a
        // KDBizException that carries the CALLBACK_ERROR message, so the callback never fails
        // without notice.
        CallBackFunction<String, SpreadModelParam, IFormPlugin> function = CALLBACK_SERVICE.get(methodName);
        if (Objects.isNull(function)) {
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());
        }
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * 保存填报任务
     * @param spreadParam spreadParam
     */
    protected static void saveSpreadData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Saves the grid JSON onto a freshly queried fill task, moves per-template attachments to
        // the matching report rows, and saves dependency data. It can then start fast auto-fill.
        IFormView view = spreadParam.getView();
        // 此处为页面查询的填报任务
        DynamicObject data = view.getModel().getDataEntity(true);
        // 如果本地单据已更新, 需重新查一次
        LOG.info("view data id :{}", data.getLong("id"));
        // The save goes to this re-queried entity and not to the page entity, so any fields
        // changed elsewhere since the page loaded are not overwritten with stale values.
        DynamicObject dataEntity = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
        LOG.info("dataEntity id :{}", dataEntity.getLong("id"));
        Object customParam = view.getFormShowParameter().getCustomParam("from");
        // The custom parameter "from" equal to "trace" picks both the comment prefix and the
        // target field. In trace mode, manual comments get the PUBLISH prefix and the JSON is
        // stored in reportcontent_tag. Otherwise they get the FILLING prefix and go to
        // trepcontent_tag.
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        spreadJson = AnnotationHelper.handManualComments(spreadJson, isTraceInfo
                ? CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue() : CommentTypeEnum.FILLING.getPrefix().getLocaleValue());
        spreadJson = HyperLinkHelper.handHyperLink(spreadJson);
        LOG.info("handManualComments json :{} ", spreadJson);
        // The same field name is used for both the database entity and the view model, so the two
        // stay in step.
        String jsonField = isTraceInfo ? "reportcontent_tag" : "trepcontent_tag";
        dataEntity.set(jsonField, spreadJson);
        // The report classification of the first template row alone decides whether the external
        // extension service rewrites the content for the whole task.
        DynamicObject[] rptTplByFillTask = reportQueryService.getRptTplByFillTasks(dataEntity.getLong("id"));
        if (rptTplByFillTask.length > 0) {
            DynamicObject reportClassify = rptTplByFillTask[0].getDynamicObject("reportclassify");
            // When extension is allowed, updateContentFromExtService replaces the sheets inside
            // trepcontent_tag on dataEntity.
            if (SoehrrExtServiceManager.isAllowExtend(reportClassify)) {
                updateContentFromExtService(dataEntity);
            }
        }
        // The view model is updated before the save, so the page shows the content that is about
        // to be saved whatever the save result is.
        view.getModel().setValue(jsonField, dataEntity.getString(jsonField));
        // The result of saveOne is checked only after attachments and dependency data have been
        // handled. An empty result shows SAVE_ERROR below.
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        // Attachments on the fill task are matched to a template when their description equals the
        // template name. For example, an attachment described "Table A" is copied only to the row
        // whose rpttpl name is "Table A".
        for (DynamicObject rptTpl : rptTplByFillTask) {
            String tplName = rptTpl.getDynamicObject("rpttpl").getString("name");
            // The attachment list is read again for every template row, so each row sees every
            // attachment of the task.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soehrr_filltask", dataEntity.getLong("id"), "attachmentpanelap");
            List<Map<String, Object>> singleAttachments = Lists.newArrayListWithCapacity(10);
            for (Map<String, Object> attachment : attachments) {
                if (tplName.equals(attachment.get("description"))) {
                    singleAttachments.add(attachment);
                }
            }
            if (!singleAttachments.isEmpty()) {
                AttachmentTransferUtils.attachmentTransfer("soehrr_report", rptTpl.getLong("id"), "attachmentpanelap", singleAttachments);
            }
        }
        FillTaskService.ins().saveDependencyData(spreadParam);
        // HRObjectUtils.isEmpty(obj) is true when saveOne returned nothing, and that branch shows
        // the save error. Any non-empty result continues to the fast-fill check.
        if (HRObjectUtils.isEmpty(obj)) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        } else {
            // Fast auto-fill starts only when the page cache flag "fastautofill" is exactly the
            // string "true". It receives a fresh empty parameter map.
            String isFastFill = view.getPageCache().get("fastautofill");
            if (!HRStringUtils.equals(isFastFill, "true")) {
                return;
            }
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            FillTaskHelper.dispatchFastFill(params, view, plugin, spreadParam);
        }
    }

    /**
     * 保存并提交填报任务
     * @param spreadParam spreadParam
     */
    protected static void saveAndSubmit(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Saves the task with a submit time, then runs verification, which decides whether to
        // confirm, show errors or invoke the submit operation.
        IFormView view = spreadParam.getView();
        // 先查询填报任务
        DynamicObject data = view.getModel().getDataEntity(true);
        DynamicObject dataEntity = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
        // Bill status "C" selects the PUBLISH comment prefix, and every other status selects
        // FILLING.
        String billStatus = dataEntity.getString("billstatus");
        spreadJson = AnnotationHelper.handManualComments(spreadJson, HRStringUtils.equals("C", billStatus)
                ? CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue() : CommentTypeEnum.FILLING.getPrefix().getLocaleValue());
        spreadJson = HyperLinkHelper.handHyperLink(spreadJson);
        dataEntity.set("trepcontent_tag", spreadJson);
        // The submit time is the server time of this callback and is written with the same save as
        // the content.
        dataEntity.set("submittime", new Date());
        DynamicObject[] rptTplByFillTask = reportQueryService.getRptTplByFillTasks(dataEntity.getLong("id"));
        // When the first template's classification allows extension, the view shows the JSON
        // rewritten by the external service. Otherwise it shows the annotated grid JSON.
        if (rptTplByFillTask.length > 0 && SoehrrExtServiceManager.isAllowExtend(rptTplByFillTask[0].getDynamicObject("reportclassify"))) {
            String jsonAfter = updateContentFromExtService(dataEntity);
            view.getModel().setValue("trepcontent_tag", jsonAfter);
        } else {
            view.getModel().setValue("trepcontent_tag", spreadJson);
        }
        // Dependency data is saved whether or not saveOne returned a result.
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        FillTaskService.ins().saveDependencyData(spreadParam);
        if (HRObjectUtils.isEmpty(obj)) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        } else {
            // 重新查询保存后的填报任务, 再以最新json做提交校验
            DynamicObject newFillTask = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
            // The task is queried again after the save so verification works on the stored record.
            // Its content is then set to the locally annotated JSON, which keeps the check on the
            // grid as submitted.
            newFillTask.set("trepcontent_tag", spreadJson);
            showConfirm(newFillTask, spreadParam, plugin);
        }
    }

    /**
     * 提交操作需要做校验
     * @param fillTask fillTask
     * @param spreaParam spreaParam
     * @param plugin     plugin
     */
    private static void showConfirm(DynamicObject fillTask, SpreadModelParam spreaParam, IFormPlugin plugin) {
        // Verification picks among three outcomes from the integer that isValid returns.
        ReportVerResult reportVerResult = ReportVerApplicationService.checkTask(fillTask, spreaParam);
        IFormView view = spreaParam.getView();
        int valid = reportVerResult.isValid();
        // A value of 1 asks for confirmation. The "submit_confirm_callback" key sends the user's
        // answer back to the plugin, which then decides whether to submit.
        if (valid == 1) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("submit_confirm_callback", plugin);
            view.showConfirm(ResManager.loadKDString("表中存在校验未通过的数据，确认继续操作？",
                    "FillTaskListPlugin_1", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else if (valid == 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("soehrr_validatorresults");
            formShowParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(reportVerResult));
            view.showForm(formShowParameter);
        } else {
            view.invokeOperation("submit");
        }
    }

    /**
     * 退回简报后跳转
     * @param spreadJson       spreadJson
     * @param spreadModelParam spreadModelParam
     * @param plugin           plugin
     */
    private static void afterGetJsonToRepulse(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // Opens the message-sending page in a new main tab for sending the task back. The current
        // grid JSON is first stored on both the queried task and the view.
        IFormView view = spreadModelParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        long fillTaskId = data.getLong("id");
        DynamicObject fillTask = fillTaskQueryService.queryFillTask(data.getLong("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soehrr_msgsendview");
        // The page id joins the form id, the fill task id and the global session id, so it is
        // distinct for each task and session.
        showParameter.setPageId("soehrr_msgsendview" + fillTaskId + RequestContext.get().getGlobalSessionId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Manual comments always get the PUBLISH prefix here, whatever the task status is.
        spreadJson = AnnotationHelper.handManualComments(spreadJson, CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue());
        fillTask.set("reportcontent_tag", spreadJson);
        view.getModel().setValue("reportcontent_tag", spreadJson);
        // When the opened page closes, the plugin receives a close callback under the key
        // "repulsebox".
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
        showParameter.setCustomParam("id", fillTaskId);
        showParameter.setCustomParam("parameteroptype", "repulse");
        showParameter.setCustomParam("page", "repulseDetails");
        // The "fillTaskTraceList" marker is passed on only if the current page received it, and it
        // is passed as true whatever its value was.
        if (Objects.nonNull(view.getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            showParameter.setCustomParam("fillTaskTraceList", true);
        }
        view.showForm(showParameter);
    }

    /**
     * 将填报任务json拆分到简报
     * @param spreadJson spreadJson
     * @param spreadModelParam spreadModelParam
     * @param plugin           plugin
     */
    private static void fillTaskReport(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // Splits the grid JSON into the report records of this fill task, using the id of the page
        // entity.
        DynamicObject fillTask = spreadModelParam.getView().getModel().getDataEntity(true);
        ReportService.ins().splitSpreadJson2Rpt(fillTask.getLong("id"), spreadJson);
    }

    /**
     * 下一步
     * @param spreadParam spreadParam
     */
    public static void nextStep(SpreadModelParam spreadParam) {
        // Moves to the sheet after the active one in the cached order, and enables or disables the
        // previous and next buttons to match.
        IFormView view = spreadParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(view);
        if (StringUtils.isEmpty(sheetName)) {
            return;
        }
        // This expects the page cache to already hold the JSON array of sheet names, as
        // getOrderSheetNumbers stores it. The list order defines what "next" means.
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        // The loop only acts when it finds the active name. Because sheetName does not change
        // inside the loop, later entries do not match again unless a name appears twice.
        for (int i = 0; i < keyNameList.size(); i++) {
            if (sheetName.equals(keyNameList.get(i))) {
                // When the active sheet is already last, the next button is disabled and nothing
                // moves.
                if (i == keyNameList.size() - 1) {
                    view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
                    continue;
                }
                // For example, with sheets [A, B, C] and B active, the index becomes 2. C is
                // activated, next is disabled because C is last, and previous is enabled.
                int index = i + 1;
                String activeSheetName = keyNameList.get(index);
                // The combo value and the grid's active sheet are both set, so the sheet selector
                // and the spreadsheet agree.
                view.getModel().setValue("sheetcombo", activeSheetName);
                new SetActiveSheetCommand(activeSheetName).invokeMethod(spreadParam);
                if (index == keyNameList.size() - 1) {
                    view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
                    view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                } else {
                    view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
                    view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                }
            }
        }
    }

    /**
     * 上一步
     * @param spreadParam spreadParam
     */
    public static void previousStep(SpreadModelParam spreadParam) {
        // Mirror of nextStep. It moves to the sheet before the active one in the cached order.
        IFormView view = spreadParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(view);
        if (StringUtils.isEmpty(sheetName)) {
            return;
        }
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        for (int i = 0; i < keyNameList.size(); i++) {
            if (sheetName.equals(keyNameList.get(i))) {
                // When the active sheet is already first, only the previous button is disabled.
                if (i == 0) {
                    view.setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
                    continue;
                }
                int index = i - 1;
                String activeSheetName = keyNameList.get(index);
                view.getModel().setValue("sheetcombo", activeSheetName);
                new SetActiveSheetCommand(activeSheetName).invokeMethod(spreadParam);
                // For example, with [A, B, C] and B active, A is activated, previous is disabled
                // and next is enabled. The last-index branch below applies only to a single-sheet
                // list, which the i == 0 guard already catches.
                if (index == 0) {
                    view.setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
                    view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
                } else if (index == keyNameList.size() - 1) {
                    view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                    view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
                } else {
                    view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                    view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
                }
            }
        }
    }

    /**
     * 填报任务-校核规则-失焦事件
     *
     * @param callbackParam 参数
     * @param spreadParam 参数
     */
    public static void fillTaskCheckCell(SpreadCBackParam callbackParam,
                                         SpreadModelParam spreadParam, IFormPlugin plugin) {

        // Runs the cell-level verification that follows a cell losing focus. The grid reports each
        // sheet's range values in a separate callback, so nothing is checked until every sheet has
        // arrived.
        IFormView view = spreadParam.getView();

        // The verification parameters are kept under the class name of ReportVerParam. With no
        // entry there is nothing to check, and the callback is ignored.
        String verCacheKey = ReportVerParam.class.getName();
        String verParamStr = view.getPageCache().get(verCacheKey);
        if (HRStringUtils.isEmpty(verParamStr)) {
            return;
        }
        // The cached string holds the Gzip-serialized bytes of the whole parameter list.
        List<ReportVerParam> reportVerParams = (List<ReportVerParam>) GzipTools.deSerializedBytes(verParamStr);

        LinkedHashMap<String, Object> invokeParams = callbackParam.getInvokeParams();
        // SI is the zero-based index of the sheet that sent this batch. It also selects the sheet
        // name in convertToSpreadJsonObject.
        int si = (Integer) invokeParams.get(SpreadProperties.SetColumnsVisible.SI.k());

        // The first parameter supplies the full sheet-name list, and that list sets how many
        // batches are expected.
        ReportVerParam reportVerParam = reportVerParams.get(0);
        // 各sheet回传的区域值先缓存, 全部回传后再校验并删除缓存
        String cacheRangeValues = view.getPageCache().get(CACHE_RANGE_VALUES);
        List<String> allSheetNames = reportVerParam.getAllSheetNameList();
        String compressRangeValues = (String) invokeParams.get("data");

        Map<Integer, String> compressValueMap = null;
        // The first batch starts a new map. Later batches add to the deserialized cached map, and
        // a repeated sheet index replaces its earlier value.
        if (HRStringUtils.isEmpty(cacheRangeValues)) {
            compressValueMap = Maps.newHashMapWithExpectedSize(allSheetNames.size());
            compressValueMap.put(si, compressRangeValues);
        } else {
            compressValueMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(cacheRangeValues);
            compressValueMap.put(si, compressRangeValues);
        }
        // For example, with three sheets, the first two batches leave map sizes 1 and 2, and each
        // is cached before returning. The third makes the size 3 and lets the check go ahead. A
        // repeated index does not grow the map, so it never triggers the check.
        if (HRMapUtils.isEmpty(compressValueMap) || allSheetNames.size() != compressValueMap.size()) {
            view.getPageCache().put(CACHE_RANGE_VALUES, SerializationUtils.serializeToBase64(compressValueMap));
            return;
        }
        // The id comes from the page entity's primary key and is used for border recording and
        // logging.
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        //直接用compressValueMap构造出来模态json
        JSONObject modeSpreadJsonObject = convertToSpreadJsonObject(compressValueMap, allSheetNames);
        // Every cached parameter is checked against a spread JSON built only from the returned
        // range values, not from the full stored content.
        List<ReportVerResult> reportVerResult = ReportVerApplicationService.checkCell(reportVerParams, spreadParam, modeSpreadJsonObject);
        LOG.info("FillTaskCallBackHandler.fillTaskCheckCell reportVerResult={},fillTaskId={}",
                reportVerResult, fillTaskId);
        // 画出校核提示边框
        String compressSpreadJson = view.getModel().getDataEntity().getString("trepcontent_tag");

        // The borders are placed using the stored trepcontent_tag of the page entity, parsed with
        // the key order kept.
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        drawCellTipBorders(reportVerResult, spreadJsonObject, fillTaskId, spreadParam);
        // Both cache entries are removed after the check, so the next focus-out starts a new
        // collection and needs the verification parameters to be cached again.
        view.getPageCache().remove(verCacheKey);
        view.getPageCache().remove(CACHE_RANGE_VALUES);
    }


    /**
     * 将各sheet回传的区域值构造成spread json结构
     * @param compressRangeMap compressValueMap
     * @param nowSheetNames 当前的sheetNames
     * @return modeSpreadJson
     */
    private static JSONObject convertToSpreadJsonObject(Map<Integer, String> compressRangeMap, List<String> nowSheetNames) {
        // Rebuilds a minimal spread JSON of the form {sheets: {name: {name, data: {dataTable:
        // {row: {col: {value}}}}}}} from each sheet's compressed, flat value array.
        JSONObject modeSpreadJson = new JSONObject();
        JSONObject sheetJson = new JSONObject();
        modeSpreadJson.put("sheets", sheetJson);

        // Each entry is a sheet index and its compressed payload. The index must fall within
        // nowSheetNames, or get() throws.
        for (Map.Entry<Integer, String> entry : compressRangeMap.entrySet()) {
            Integer si = entry.getKey();
            // The sheet name comes from position si in the ordered list, so the list order must
            // match the indices that the grid sends.
            String nowSheetName = nowSheetNames.get(si);
            String compressRangeValues = entry.getValue();
            LOG.info("FillTaskCallBackHandler convertToSpreadJsonObject lb si->{} value->{}", si, compressRangeValues);
            String uncompressJson = GzipTools.uncompressJson(compressRangeValues);
            JSONArray rangeValues = JSONArray.parseArray(uncompressJson);
            // The first element of the payload is a flat array of cell values in row-major order,
            // followed by the range object.
            JSONArray cellValues = (JSONArray) rangeValues.get(0);
            // 最后一个元素为区域信息
            JSONObject range = cellValues.getJSONObject(cellValues.size() - 1);
            // r and c give the starting row and column, and rc and cc give the number of rows and
            // columns in the range.
            Integer startRow = range.getInteger("r");
            Integer startCol = range.getInteger("c");
            Integer spanRow = range.getInteger("rc");
            Integer spanCol = range.getInteger("cc");
            JSONObject rptTplJson = new JSONObject();
            sheetJson.put(nowSheetName, rptTplJson);
            rptTplJson.put("name", nowSheetName);

            JSONObject data = new JSONObject();
            rptTplJson.put("data", data);

            JSONObject dataTable = new JSONObject();
            data.put("dataTable", dataTable);

            // For example, with r=2, c=0, rc=2 and cc=3, values are written to (2,0), (2,1),
            // (2,2), (3,0), (3,1) and (3,2). The row then reaches 4, which equals 2+2, and the
            // loop stops before the trailing range object is treated as a cell.
            int r = startRow;
            int c = startCol;
            for (Object val : cellValues) {
                // Wrap happens when the column counter passes the range's last column, and the
                // column goes back to the start column.
                if (c == startCol + spanCol) {
                    r++;
                    c = startCol;
                }
                // Once the row passes the last row of the range, any remaining elements are
                // ignored, including the range descriptor itself.
                if (r == spanRow + startRow) {
                    break;
                }
                // Null values still use up a cell position but are not written, so empty cells
                // keep the positions of the cells after them.
                if (Objects.nonNull(val)) {
                    JSONObject colJson = dataTable.getJSONObject(String.valueOf(r));
                    if (Objects.isNull(colJson)) {
                        colJson = new JSONObject();
                        dataTable.put(String.valueOf(r), colJson);
                    }
                    JSONObject valJson = new JSONObject();
                    valJson.put("value", val);
                    colJson.put(String.valueOf(c), valJson);
                }
                c++;
            }
        }
        return modeSpreadJson;
    }

    /**
     * 按照校核结果画出边框
     *
     * @param reportVerResults 校核结果
     * @param fillTaskId 任务ID
     * @param spreadParam 参数
     */
    public static void drawCellTipBorders(List<ReportVerResult> reportVerResults,
                                          JSONObject spreadJsonObject, long fillTaskId,
                                          SpreadModelParam spreadParam) {
        // 先画出所有的错误边框
        // [对应区域][需要清除的单元格]
        List<Pair<RptAreaConf, List<List<Cell>>>> clearList = Lists.newArrayListWithCapacity(10);
        // First pass. Each result gets the parsed content as its spread JSON before its errors are
        // recorded and drawn. Cells whose old highlights must be reset are gathered in clearList.
        for (ReportVerResult reportVerResult : reportVerResults) {
            ReportVerParam reportVerParam = reportVerResult.getInputParam();
            List<String> orderSheetNames = reportVerParam.getAllSheetNameList();
            reportVerParam.setSpreadJsonObject(spreadJsonObject);
            List<Map<String, String>> errors = reportVerResult.getErrors();
            // A result with no errors is skipped here, but it is still seen by the success pass
            // below.
            if (HRCollUtil.isNotEmpty(errors)) {
                fillTaskCheckStyleService.recordBorderStyleAndDrawTip(
                        reportVerParam, spreadParam, fillTaskId, orderSheetNames,
                        reportVerResult, clearList);
            }
        }
        // 获取所有本地缓存的填报任务的边框样式list
        List<BorderStyleRecordDto> hasBorderStyles = fillTaskCheckStyleService.getAllBorderRecordInManager(spreadParam);
        // 如果校验通过则移除本地缓存并且清除样式
        for (ReportVerResult reportVerResult : reportVerResults) {
            // Second pass. It runs after every error has been recorded, so restoring highlights
            // for passed rules sees the full list of border records, including the ones just
            // added.
            ReportVerParam reportVerParam = reportVerResult.getInputParam();
            String allSheetNames = reportVerParam.getAllSheetNames();
            // The sheet order here comes from splitting the comma-separated getAllSheetNames, not
            // from getAllSheetNameList as in the first pass.
            List<String> orderSheetNames = Arrays.stream(allSheetNames.split(",")).collect(Collectors.toList());
            List<Map<String, Object>> success = reportVerResult.getSuccess();
            if (HRCollUtil.isNotEmpty(success)) {
                // Each stored border record is offered to reductionHighlightCell with the success
                // entries. The cells to reset are added to clearList.
                for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
                    fillTaskCheckStyleService.reductionHighlightCell(success, hasBorderStyle, orderSheetNames, clearList, hasBorderStyles);
                }
            }
        }
        // The sheet manager's changes are written back to the page cache before the grid commands
        // run.
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        // 重置需要清除的单元格样式
        LOG.info("FillTaskCallBackHandler.drawCellTipBorders clearList={}", clearList);
        // One border command is sent for each area pair in clearList, so an area with several
        // cleared cells is still reset in a single call.
        for (Pair<RptAreaConf, List<List<Cell>>> rptAreaConfListPair : clearList) {
            new BorderHlStyleCommand(rptAreaConfListPair).invokeMethod(spreadParam);
        }
    }

    /**
     * 按照校核结果画出边框
     *
     * @param reportVerResult 校核结果
     * @param fillTaskId 任务ID
     * @param spreadParam 参数
     */
    public static void drawButtonTipBorders(ReportVerResult reportVerResult,
                                            JSONObject spreadJsonObject, long fillTaskId,
                                            SpreadModelParam spreadParam) {
        // 先画出所有的错误边框
        // [对应区域][需要清除的单元格]
        List<Pair<RptAreaConf, List<List<Cell>>>> clearList = Lists.newArrayListWithCapacity(10);
        // The sheet order is read from the parsed JSON, which is why callers parse it with the key
        // order kept.
        List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(spreadJsonObject);
        // 只有带sheet编号的错误才需要画
        List<Map<String, String>> errors = reportVerResult.getErrors();
        if (HRCollUtil.isNotEmpty(errors)) {
            for (Map<String, String> error : errors) {
                // Only errors that carry a sheet number can be placed in the grid. Errors without
                // one are left to the results dialog.
                if (error.containsKey(ReportVerResult.ERROR_SHEET_NUMBER)) {
                    fillTaskCheckStyleService.recordBorderStyleByError(
                            spreadParam, fillTaskId, error, clearList, orderSheetNames,
                            spreadJsonObject);
                }
            }
        }
        // 重置需要清除的单元格样式
        LOG.info("FillTaskCallBackHandler.drawButtonTipBorders clearList={}", clearList);
        // The collected resets are applied after all errors are recorded, in the order that the
        // errors added them.
        for (Pair<RptAreaConf, List<List<Cell>>> rptAreaConfListPair : clearList) {
            new BorderHlStyleCommand(rptAreaConfListPair).invokeMethod(spreadParam);
        }
    }


    /**
     * 填报任务导入数据
     *
     * @param spreadJson       填报任务json
     * @param spreadParam      参数
     */
    protected static void fillTaskImportData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Copies sheet contents from a summary report into the current grid JSON, refreshes the
        // fill areas first, then stores the result and records the quoted link.
        IFormView view = spreadParam.getView();
        // An empty payload or an empty sheet selection ends the import without any message to the
        // user.
        if (HRStringUtils.isEmpty(spreadJson)) {
            LOG.info("spreadJson is empty");
            return;
        }
        DynamicObject data = view.getModel().getDataEntity(true);
        long fillTaskId = data.getLong("id");
        String uncompressJson = GzipTools.uncompressJson(spreadJson);
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson);
        JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
        // 先获取要确认拉取填报哪个sheet的数据
        String sheetName = data.getString("sheetcombo");
        // The import is only possible with a sheet chosen in sheetcombo. Later steps handle every
        // importable sheet, not only the one chosen.
        if (StringUtils.isEmpty(sheetName)) {
            LOG.info("sheetName is empty");
            return;
        }
        // 获取一下填报模板
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        // The cached sheet list must already be present, as in nextStep.
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        // 查询填报模板的数据类型
        Map<String, String> importDataTypeByNumber = RPTTPLQUERYSERVICE.queryImportDataTypeByNumber(keyNameList);
        // The map keys are the sheet numbers whose templates have an import data type. The values
        // are those types, and they decide below whether comments are dropped.
        if (importDataTypeByNumber.isEmpty()) {
            LOG.info("queryImportDataNameByNumber is empty");
            return;
        }
        List<String> needUpdateSheetNames = Lists.newArrayList(importDataTypeByNumber.keySet());
        // The summary report id arrives as a form custom parameter. A null or zero id only logs
        // and leaves the grid unchanged.
        Long sumReportsId = view.getFormShowParameter().getCustomParam("soehrr_sumreports");
        if (sumReportsId != null && sumReportsId != 0){
            // 通过主键查询汇总报表
            DynamicObject sumReports = SUMMARYREPORTQUERYHELPER.querySumReportsById(sumReportsId, "id,recordjson_tag,trepcontent_tag,entryentity,entryentity.filltask");
            if (HRObjectUtils.isEmpty(sumReports)){
                LOG.info("sumReports is empty");
                return;
            }
            // The result maps each sheet name to its fill area, collection type and report type,
            // as they are stored on the summary report.
            Map<String, Map<String, String>> areaBySum = SumReportHelper.getFillAreaBySum(sumReports);
            SheetManager sheetManager = spreadParam.getSheetManager();
            // 刷新填报区域
            for (Map.Entry<String, Map<String, String>> mapEntry : areaBySum.entrySet()) {
                String activeSheetName = mapEntry.getKey();
                Map<String, String> entry = mapEntry.getValue();
                String newAreaPoint = entry.get("fillArea");
                String collectType = entry.get("collecttype");
                String rptType = entry.get("rpttype");
                // A sheet with no fill or total area configured in the cache is skipped.
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
                AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
                if (Objects.isNull(fillOrTotalArea)) {
                    continue;
                }
                // When the collection type is "1", the area is updated only for report type "1".
                // Any other report type keeps its current area.
                if ("1".equals(collectType) && !HRStringUtils.equals("1", rptType)) {
                    continue;
                }
                // The area object is changed in place and the sheet cache is written back at once.
                // updateFillAreaWhenFillTask then reads the refreshed areas from the data table
                // managers.
                fillOrTotalArea.setAreaPoint(newAreaPoint);
                sheetManager.setSheetCache(spreadParam.getView());
            }
            // 刷新填报区域
            List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
            new ReportService().updateFillAreaWhenFillTask(dataTableManagers, fillTaskId);
            // 开始导入数据
            String sumContent = sumReports.getString("trepcontent_tag");
            JSONObject sumSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sumContent);
            JSONObject sumSheets = SpreadJsonHelper.getSheets(sumSpreadJsonObject);
            // Only sheets that are both importable and present in the summary report are copied.
            // Sheets found only in the fill task keep their content.
            for (String updateSheetName : needUpdateSheetNames){
                for (Map.Entry<String, Object> entry :sumSheets.entrySet()){
                    String key = entry.getKey();
                    if (updateSheetName.equals(key)){
                        JSONObject value = (JSONObject) entry.getValue();
                        JSONObject oldJsonObject = sheets.getJSONObject(key);
                        // Cell data, validations, row settings, spans and the row count are all
                        // replaced, so the target sheet takes the summary report's shape as well
                        // as its values.
                        oldJsonObject.put("data", value.get("data"));
                        oldJsonObject.put("validations", value.get("validations"));
                        oldJsonObject.put("rows", value.get("rows"));
                        oldJsonObject.put("spans", value.get("spans"));
                        oldJsonObject.put("rowCount", value.get("rowCount"));
                        JSONObject sharedFormulas = oldJsonObject.getJSONObject("sharedFormulas");
                        JSONObject sumReportSharedFormulas = value.getJSONObject("sharedFormulas");
                        // The shared formulas of the fill task win. The summary report's formulas
                        // are copied only when the target sheet has none.
                        if (Objects.isNull(sharedFormulas) && Objects.nonNull(sumReportSharedFormulas)){
                            oldJsonObject.put("sharedFormulas", sumReportSharedFormulas);
                        }
                        // 明细类型的模板删除批注相关的信息
                        if (RptTypeEnum.DETAIL.getType().equals(importDataTypeByNumber.get(key))) {
                            oldJsonObject.remove("comments");
                        }
                    }
                }
            }
            // The whole modified spread JSON is compressed again and placed in the view model, and
            // the isimportdata flag marks the task as filled by import.
            String newJson = GzipTools.compressJson(JSON.toJSONString(spreadJsonObject));
            view.getModel().setValue("trepcontent_tag", newJson);
            view.getModel().setValue("isimportdata", true);
            // Variable retrieval runs on the updated page entity before the quote link is saved
            // and the view is refreshed.
            ReportApplicationService.dataRetrival4VariableRetrive(view.getModel().getDataEntity());
            FillTaskLinkTableHelper.saveFillTaskQuoteLink(fillTaskId, sumReports);
            view.updateView();
        } else {
            LOG.info("sumReportsId is empty");
        }
    }

    /**
     * 快捷取数单元格链接点击, 反查明细数据
     * @param cellStr string
     * @param spreadModelParam spreadModelParam
     */
    private static void fastFillLinkClick(String cellStr, SpreadModelParam spreadModelParam, IFormPlugin formPlugin) {
        // Opens the reverse-check list for a clicked fast-fill cell, unless the cell was edited by
        // the user and reverse checking is not allowed.
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        IFormView fillTaskView = spreadModelParam.getView();
        DynamicObject dataEntity = fillTaskView.getModel().getDataEntity(true);
        Long fillTaskId = (Long) dataEntity.getPkValue();
        String activeSheetName = FillTaskHelper.getActiveSheetName(fillTaskView);
        CacheObjInvoker invoker = sheetManager.getInvokerByName(activeSheetName);
        RapidAccessDto rapidAccess = AutoGetNumFormHelper.getRapidAccessByCache(invoker);
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        String areaPoint = fillOrTotalArea.getAreaPoint();
        // cellStr is parsed into a row and column. The same string is compared below with
        // "row:col" user-input points, so it has to use that format.
        Cell cell = new Cell().setRowAndCol(cellStr);
        // The fill area is passed as both area arguments of RptInfoByFillTask.
        RptInfoByFillTask rptInfoByFillTask = new RptInfoByFillTask(fillTaskId, areaPoint, areaPoint);
        // 查出快捷取数需要查的数据
        String value = FastAutoFillService.ins().fastFillCellQueryData(rapidAccess, rptInfoByFillTask, fillTaskId, new int[]{cell.getRow()}, new int[]{cell.getCol()});
        // When the system parameter allows reverse checking, the user-input test is skipped and
        // the list opens even for edited cells.
        boolean allowReverseCheck = SYSTEMPARAM_SERVICE.getAllowReverseCheck();
        if (!allowReverseCheck) {
            // These records mark cells that the user typed into on the active sheet. If the
            // clicked cell is among them, its value no longer comes from the fast-fill source.
            List<UserInputRecordDto> allEnableByEntityId = spreadModelParam.getSheetManager()
                    .getInvokerByName(activeSheetName).getAllEnableByEntityId(
                            "soehrr_fillbyuserinput");
            List<String> userInputStrPoints = allEnableByEntityId.stream()
                    .map(input -> input.getRow() + ":" + input.getCol())
                    .collect(Collectors.toList());
            LOG.info("fastFillLinkClick userInputStrPoints:{}", userInputStrPoints);
            // For example, a user-input record at row 5 and column 3 gives "5:3", and a click on
            // cellStr "5:3" shows the tip and returns.
            if (userInputStrPoints.contains(cellStr)) {
                fillTaskView.showTipNotification(ResManager.loadKDString("数据已经被修改，不支持反查明细数据。",
                        "FillTaskCallBackHandler_0", "sihc-soehrr-business"));
                return;
            }
        }
        // The execution unit name and the template name-with-number are passed to the list for
        // display, together with the value queried above.
        String exeUnitName = dataEntity.getLocaleString("exeunit.name").getLocaleValue();
        Long solutionId = dataEntity.getLong("solution");
        Long exeunitId = dataEntity.getLong("exeunit.id");
        String rpttplNameWithNumber = COLLECTTASK_SERVICE.getRpttplNameWithNumber(solutionId, exeunitId, activeSheetName);
        ReverseCheckDto reverseCheck = ReverseCheckService.ins().getReverseCheckByCache(invoker);
        ReverseCheckService.ins().showReverseCheckF7List(fillTaskView, fillTaskId, rapidAccess, reverseCheck, new int[]{cell.getRow()}, new int[]{cell.getCol()}, exeUnitName, rpttplNameWithNumber, value);
    }

    /**
     * 共用校验
     *
     * @param spreadJson  spreadJson
     * @param spreadParam spreadParam
     * @param plugin      plugin
     */
    protected static void gzwDataCheck(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Saves the grid first when the task status is "A" or "C". The validator is given only the
        // task id, so without this save it would not see the current edits. The result form is
        // shown after that.
        IFormView view = spreadParam.getView();

        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        if ("A".equals(dataEntity.getString("taskstatus")) || "C".equals(dataEntity.getString("taskstatus"))) {
            saveSpreadData(spreadJson, spreadParam, plugin);
        }

        showDataValiForm(dataEntity, view);

    }

    /**
     * 校验结果显示表单
     *
     * @param dataEntity 填报任务单据
     * @param view       IFormView
     */
    private static void showDataValiForm(DynamicObject dataEntity, IFormView view) {
        // Runs the validator class named in the system parameter and picks how to present what it
        // returns.
        List<ReportXcDataValiResult> reportXcDataValiResults = Lists.newArrayListWithCapacity(0);
        try {
            // Validation runs only when the parameter is enabled and names a class. Otherwise the
            // list stays empty and the empty-result message below is shown.
            Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
            if (datavaliParm.getLeft() && HRStringUtils.isNotEmpty(datavaliParm.getRight())) {
                LOG.info(" DataValiService.dataVali plugin {}: ", datavaliParm.getRight());
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                // The class is loaded by name and made through its no-argument constructor. Any
                // failure in loading, casting or validating shows "check failed" and is logged.
                Class<?> dataValiClass = Class.forName(datavaliParm.getRight());
                IDataValiService dataValiService = (IDataValiService) dataValiClass.newInstance();
                reportXcDataValiResults = dataValiService.dataVali(dataEntity.getLong("id"));
                stopWatch.stop();
                LOG.info(" DataValiService.dataVali plugin: {},cost :{}s ", datavaliParm.getRight(), stopWatch.getTime(TimeUnit.SECONDS));
            }
        } catch (Exception e) {
            view.showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskPlugin_100",
                    "sihc-soehrr-business"));
            LOG.error(" DataValiService.dataVali error: ", e);
            return;
        }

        // An empty result is treated as a failed check, not as a pass.
        if (reportXcDataValiResults.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskPlugin_100",
                    "sihc-soehrr-business"));
            return;
        }

        // A single failed result with error level "-1" is shown as a tip carrying its own message,
        // and no result form opens.
        if (reportXcDataValiResults.size() == 1 && !reportXcDataValiResults.get(0).isSuccess() && "-1".equals(reportXcDataValiResults.get(0).getErrorLevel())) {
            view.showTipNotification(reportXcDataValiResults.get(0).getError());
            return;
        }

        // Up to three results that all succeeded give a success notification.
        if (reportXcDataValiResults.size() <= 3 && reportXcDataValiResults.stream().allMatch(ReportXcDataValiResult::isSuccess)) {
            view.showSuccessNotification(ResManager.loadKDString("校核通过。", "FillTaskPlugin_1",
                    "sihc-soehrr-business"));
            return;
        }

        // In every other case, only the failed results are kept, sorted by sheet name and then
        // row. For example, (B, 2), (A, 9) and (A, 3) become (A, 3), (A, 9), (B, 2).
        List<ReportXcDataValiResult> orderReportXcDataValiResults = reportXcDataValiResults.stream()
                .filter(reportXcDataValiResult -> !reportXcDataValiResult.isSuccess())
                .sorted(Comparator.comparing(ReportXcDataValiResult::getSheetName).thenComparingInt(ReportXcDataValiResult::getRow))
                .collect(Collectors.toList());

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_gzwvalidatorresult");
        // The list goes to the page cache as a JSON string under "gzwcheckresult" before the modal
        // form opens.
        view.getPageCache().putBigObject("gzwcheckresult", JSONArray.toJSONString(orderReportXcDataValiResults));
        view.showForm(formShowParameter);
    }

    /**
     * Returns the fill or total area point of the named sheet. It returns an empty string when the
     * sheet has no cached invoker or no area.
     */
    private static String getFillAreaPoint(SpreadModelParam spreadModelParam, String sheetNumber) {
        CacheObjInvoker invokerByName = spreadModelParam.getSheetManager().getInvokerByName(sheetNumber);
        if (invokerByName == null) {
            return "";
        }
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
        if (fillOrTotalArea != null) {
            return fillOrTotalArea.getAreaPoint();
        }
        return "";
    }

    /**
     * Asks the extension service for the sheets, puts them in place of the "sheets" object inside
     * the stored trepcontent_tag, and writes the result back onto the task.
     */
    private static String updateContentFromExtService(DynamicObject fillTask) {
        // This overload receives the task and null. The returned object replaces every sheet as a
        // whole.
        JSONObject sheets = ReportApplicationService.receiveCellValueFromExtService(fillTask, null);
        // 后端更新填报任务的trepcontent_tag
        String taskReportContent = fillTask.getString("trepcontent_tag");
        // With no stored content there is nothing to merge into. The task is left unchanged and
        // null is returned.
        if (HRStringUtils.isEmpty(taskReportContent)) {
            LOG.info("ucfes fill task json is empty");
            return null;
        }
        // Fields other than sheets, and their key order, are kept from the stored content.
        JSONObject target = JSONObject.parseObject(GzipTools.uncompressJson(taskReportContent), Feature.OrderedField);
        target.put("sheets", sheets);
        String json = GzipTools.compressJson(target.toJSONString());
        fillTask.set("trepcontent_tag", json);
        return json;
    }

    /**
     * 接收外部系统 将最新json收集后再去触发外部服务
     * @param spreadJson      spreadJson
     * @param spreadParam     spreadParam
     * @param plugin          plugin
     */
    protected static void getLastestJsonAndInvokeExt(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // Puts the current grid JSON on the page entity, asks the extension service for cell
        // values, and sends them back to the grid in one batch update.
        IFormView view = spreadParam.getView();
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        // The content is set before the call, so the extension service reads the unsaved grid
        // state.
        fillTask.set("trepcontent_tag", spreadJson);
        List<FTReportCellValue> values = ReportApplicationService.receiveCellValueFromExtService(fillTask);
        // An empty list sends nothing to the grid.
        if (!values.isEmpty()) {
            // The report number of a value is mapped to its position in the cached sheet order,
            // because the grid update is addressed by sheet index.
            List<String> sortedSheeets = getOrderSheetNumbers(view);
            Map<String, Integer> sheetIndexs = new HashMap<>(sortedSheeets.size());
            for (int index = 0; index < sortedSheeets.size(); index++) {
                sheetIndexs.put(sortedSheeets.get(index), index);
            }
            Map<Integer, List<Map<String, Object>>> param = new HashMap<>();
            for (FTReportCellValue value : values) {
                String sheetName = value.getReportNumber();
                int row = value.getRowNum();
                int col = value.getColNum();
                Object val = value.getValue();
                Map<String, Object> map = new HashMap<>();
                map.put("r", row);
                map.put("c", col);
                map.put("v", val);
                // Values whose report number is not among the task's sheets are dropped. The
                // others are grouped per sheet index as {r, c, v} maps.
                if (sheetIndexs.containsKey(sheetName)) {
                    Integer sheetIndex = sheetIndexs.get(sheetName);
                    if (param.containsKey(sheetIndex)) {
                        param.get(sheetIndex).add(map);
                    } else {
                        List<Map<String, Object>> list = new ArrayList<>();
                        list.add(map);
                        param.put(sheetIndex, list);
                    }
                }
            }
            // All sheets' updates go out as a single command through the batch invoker.
            SpreadBatchInvoker.getInstance(spreadParam, Lists.<SpreadCommand>newArrayList(new UpdataValueCommand(param))).call();
        }
    }

    /**
     * Returns the ordered sheet numbers of the task. When the page cache has no list yet, it
     * builds one and stores it.
     */
    private static List<String> getOrderSheetNumbers(IFormView view){
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        // On a cache miss, the list is loaded from the task's solution and execution unit. Only
        // the key of each pair is kept, then written to the cache for later calls and for
        // nextStep, previousStep and fillTaskImportData.
        if (org.apache.commons.lang.StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) view.getModel().getValue("solution");
            long exeunitId = ((DynamicObject) view.getModel().getValue("exeunit")).getLong("id");
            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));
            view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }
        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }

    /**
     * Holder class for the single handler instance. The instance is created when ins() first
     * touches the holder.
     */
    private static class Instance {
        private static final FillTaskCallBackHandler INSTANCE =
                new FillTaskCallBackHandler();
    }

    /**
     * get instance
     * @return instance
     */
    public static FillTaskCallBackHandler ins() {
        // Every call returns the same instance.
        return FillTaskCallBackHandler.Instance.INSTANCE;
    }
}
