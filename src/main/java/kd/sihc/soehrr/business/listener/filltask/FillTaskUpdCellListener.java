/*
 * Handles cell-update notifications in the fill-task spreadsheet. It records user input when the
 * organisation and fill state call for it, and queues verification for cells that rule expressions
 * reference. A map from cell to referencing sheets is built once and kept in the page cache. Each
 * changed cell may add a soehrr_fillbyuserinput record and append a ReportVerParam to a compressed
 * list in the page cache. If any cell triggered a check, a GetRangeValuesCommand asks for the
 * areas of statistics-type sheets. The event is then always cancelled and the collected input is
 * saved.
 */
package kd.sihc.soehrr.business.listener.filltask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.GetRangeValuesCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

/**
 * @desc 电子表格手填-更新单元行列内容监听
 **/
public class FillTaskUpdCellListener implements NotifyListener {

    private static final Log LOG = LogFactory.getLog(FillTaskUpdCellListener.class);

    /**
     * Page-cache key for the serialized cell-to-sheets map; once stored, later notifications reuse
     * it instead of parsing the rules again.
     */
    private static final String VER_RULE_KEY = "ruleMapCellVerCacheKey";


    private SpreadModelParam spreadModelParam;

    public FillTaskUpdCellListener(SpreadModelParam spreadParam) {
        this.spreadModelParam = spreadParam;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        IFormView fillTaskView = spreadModelParam.getView();
        String entityId = fillTaskView.getEntityId();
        // 当前单元格的坐标
        SpreadPostDataInfo param = (SpreadPostDataInfo) event.getParam();
        List<LinkedHashMap<String, Object>> values = param.getValues();
        String sheetName = FillTaskHelper.getActiveSheetName(fillTaskView);
        //获取此子表和其他关联子表
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNamesByCache(fillTaskView);
        // Rules are fetched on every notification, even when the cached map makes them unused.
        List<RepValidatorDto> allSheetsVerRules = spreadModelParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        Map<String, List<String>> sheetNumberMapCells = getAllSheetCells(allSheetsVerRules, fillTaskView);
        boolean doCheck = false;
        // 是否是维护明细态
        Boolean isMainTainDetail = "D".equals(fillTaskView.getModel().getValue("fastfillstatus")) ;
        // A one-shot flag: when this key is present it is removed and detail-maintenance is
        // treated as off for this notification only, so the next one reads the status again.
        if (!Objects.isNull(fillTaskView.getPageCache().get("FillTaskUpdCellListener"))){
            fillTaskView.getPageCache().remove("FillTaskUpdCellListener");
            isMainTainDetail = false;
        }
        Object hatchsolution = fillTaskView.getModel().getValue("hatchsolution");
        // 基准单位
        boolean isBaseOrg = hatchsolution == null || (Long)hatchsolution == 0;
        LOG.info("current view fastfillstatus is {}", fillTaskView.getModel().getValue("fastfillstatus"));
        Boolean isImportData = (Boolean) fillTaskView.getModel().getValue("isimportdata");
        // 基准单位且是维护明细态，或非基准单位且是导入数据时，记录用户输入
        boolean recordUserInput = (isBaseOrg && isMainTainDetail) || (!isBaseOrg && isImportData);
        List<AreaSettingDto> calAreas = Lists.newArrayListWithExpectedSize(10);
        // Calculated and total-summary areas of the active sheet are gathered only when input is
        // recorded; otherwise the list stays empty.
        if (recordUserInput) {
            //同步需要计算表格变化的区域非填报数据表格区域到每张子表的报表
            calAreas = RepCacheService.ins().getExistAreaByType(spreadModelParam.getSheetManager().getInvokerByName(sheetName), AreaSettingEnum.CAL);
            List<AreaSettingDto> totalArea = RepCacheService.ins().getExistAreaByType(spreadModelParam.getSheetManager().getInvokerByName(sheetName), AreaSettingEnum.TOTAL_SUMMARY);
            calAreas.addAll(totalArea);
        }
        List<DynamicObject> updateFillByUserInput = Lists.newArrayListWithCapacity(10);

        for (LinkedHashMap<String, Object> map : values) {
            Integer r = (Integer) map.get("r");
            Integer c = (Integer) map.get("c");
            // 引用该单元格的校验规则所在的sheet
            List<String> needCheckSheets = sheetNumberMapCells.get(ExcelUtils.xy2Pos(c, r));
            Object v = map.get("v");
            SpreadSelector valSelector = new SpreadSelector(r +":" + c + ":1:1");
            // A cell that falls inside a calculated or total-summary area is never stored as user
            // input.
            List<AreaSettingDto> inCals = valSelector.getListInArea(calAreas);
            if (recordUserInput && HRCollUtil.isEmpty(inCals)) {
                // 保存本次的变更
                DynamicObject emptyObj = HRBaseServiceHelper.create("soehrr_fillbyuserinput").generateEmptyDynamicObject();
                emptyObj.set("r",r);
                emptyObj.set("c",c);
                emptyObj.set("v",String.valueOf(v));
                emptyObj.set("filltaskid",fillTaskView.getModel().getValue("id"));
                emptyObj.set("sheetcombo",sheetName);
                updateFillByUserInput.add(emptyObj);
            }
            // A check is queued only when the active sheet itself is among the sheets whose rules
            // reference this cell.
            if (!HRCollUtil.isEmpty(needCheckSheets) && needCheckSheets.contains(sheetName)) {
                doCheck = true;
                ReportVerParam reportVerParam = new ReportVerParam(sheetName, String.join(",", orderSheetNames), needCheckSheets, r, c, v);
                IPageCache pageCache = fillTaskView.getPageCache();
                String cacheKey = ReportVerParam.class.getName();
                // The cache holds strings, so the pending list is decompressed, extended and
                // written back for each triggering cell, and entries build up across cells and
                // notifications.
                String verParamStr = pageCache.get(cacheKey);
                if (HRStringUtils.isNotEmpty(verParamStr)) {
                    List<ReportVerParam> clickVerParams = (List<ReportVerParam>) GzipTools.deSerializedBytes(verParamStr);
                    clickVerParams.add(reportVerParam);
                    pageCache.put(cacheKey, GzipTools.toByteSerialized(clickVerParams));
                } else {
                    List<ReportVerParam> clickVerParams = Lists.newArrayList(reportVerParam);
                    pageCache.put(cacheKey, GzipTools.toByteSerialized(clickVerParams));
                }
            }
        }
        if (doCheck) {
            // Runs only after at least one cell queued a check in this notification.
            fillTaskView.cacheFormShowParameter();
            Map<Integer, SpreadSelector> params = getCheckSheetParams(orderSheetNames);
            GetRangeValuesCommand getRangeValuesCommand = new GetRangeValuesCommand(params);
            getRangeValuesCommand.invokeMethod(spreadModelParam);
        }
        // Cancelled in every case, whether or not a check or a save happens.
        event.setCancel(true);
        LOG.info(entityId);

        // Saves once after the loop with a directly created service, and only when records were
        // collected.
        if (!updateFillByUserInput.isEmpty()){
            FillByUserInputService service = new FillByUserInputService();
            service.saveOrUpdate(updateFillByUserInput,spreadModelParam);
        }
    }

    /**
     * 获取待校验的统计类sheet的取值区域参数，key为sheet的排序下标
     */
    private Map<Integer, SpreadSelector> getCheckSheetParams(List<String> orderSheetNames) {
        // Yields statistics-type fill or total areas of data tables whose sheet is in
        // orderSheetNames, keyed by that sheet's position, e.g. [A, B, C] with B statistical gives
        // key 1; with no pending checks it returns an empty map.
        IFormView fillTaskView = spreadModelParam.getView();
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        String cacheKey = ReportVerParam.class.getName();
        IPageCache pageCache = fillTaskView.getPageCache();
        String verParamStr = pageCache.get(cacheKey);
        Map<Integer, SpreadSelector> params = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isEmpty(verParamStr)) {
            return params;
        }
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        for (DataTableManager dataTableManager : dataTableManagers) {
            CacheObjInvoker invoker = dataTableManager.getInvoker();
            String sheetName = dataTableManager.getSheetName();
            int index = orderSheetNames.indexOf(sheetName);
            // Sheets outside the ordered list, or tables without an invoker, add nothing.
            if (index < 0 || null == invoker){
                continue;
            }
            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
            if (null != fillOrTotalArea) {
                RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
                if (RptTypeEnum.STATISTICS == rptTplType) {
                    params.put(index, fillOrTotalArea.convert2Selector());
                }
            }
        }
        return params;
    }

    /**
     * Maps each referenced cell to the sheets whose rule expressions mention it; when the map is
     * already cached it is returned as is and the rule list is ignored.
     */
    public Map<String, List<String>> getAllSheetCells(List<RepValidatorDto> allSheetsVerRules, IFormView fillTaskView) {
        String verRuleStr = fillTaskView.getPageCache().get(VER_RULE_KEY);
        if (HRStringUtils.isNotEmpty(verRuleStr)) {
            LOG.info("FillTaskUpdCellListener.getAllSheetCells has sheetNumberMapCells direct return");
            return (Map<String, List<String>>) GzipTools.deSerializedBytes(verRuleStr);
        }
        Map<String, List<String>> sheetNumberMapCells = Maps.newHashMapWithExpectedSize(allSheetsVerRules.size());
        for (RepValidatorDto verRule : allSheetsVerRules) {
            String checkExpression = verRule.getExpression();
            List<String> sheetAndCells = ExpressionSplitor.splitItem(checkExpression);
            for (String sheetAndCell : sheetAndCells) {
                // 宿主单据编号！字段单元格 例如 表2A!B13
                if (HRStringUtils.isEmpty(sheetAndCell)) {
                    continue;
                }
                // Text before '!' is the sheet number and text after it is the cell, both trimmed,
                // e.g. S1!B13 appends S1 under key B13.
                String[] sheetCellArr = sheetAndCell.split("!");
                String srcSheetNumber = sheetCellArr[0].trim();
                String cellNumPoint = sheetCellArr[1].trim();
                List<String> sheetNumbers = sheetNumberMapCells.get(cellNumPoint);
                // Repeated references append again, so a sheet can appear more than once under one
                // cell.
                if (HRCollUtil.isEmpty(sheetNumbers)) {
                    sheetNumbers = Lists.newArrayListWithExpectedSize(10);
                    sheetNumbers.add(srcSheetNumber);
                    sheetNumberMapCells.put(cellNumPoint, sheetNumbers);
                } else {
                    sheetNumbers.add(srcSheetNumber);
                }
            }
        }
        // Stored so that later calls in the same page skip parsing.
        fillTaskView.getPageCache().put(VER_RULE_KEY, GzipTools.toByteSerialized(sheetNumberMapCells));
        return sheetNumberMapCells;
    }

}
