/*
 * Opens the quick-fill modal dialog from a report template view and keeps the sheet's cached
 * quick-fill settings in step with it. showRapidAccessPage first checks that a fill area exists
 * and that the report classification has a data source. It then shows the form, passing the
 * template, its current entry and any cached settings as custom parameters, and registers a close
 * callback on the given plugin. The cache getters read the enabled DTOs of one entity from a
 * CacheObjInvoker and return the first one. The setters flag old DTOs as DELETE rather than
 * removing them, and setRapidAccess also adds a new DTO and writes the sheet cache back to the
 * view.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.CellAbbreviationDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

/**
 * @Description 快速填报
 */
public final class AutoGetNumFormHelper {

    /**
     * 显示快速填报页面
     */
    public static void showRapidAccessPage(IFormPlugin plugin, SpreadModelParam spreadParam) {
        SheetManager sm = spreadParam.getSheetManager();
        IFormView rptTplView = spreadParam.getView();
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(sm.getInvoker());
        // Without a fill or total area the dialog is not opened, and only a tip is shown.
        if (null == fillOrTotalArea) {
            rptTplView.showTipNotification(ResManager.loadKDString("请先设置填报区。", "AutoGetNumFormHelper_0", "sihc-soehrr-business", new Object[0]));
            return;
        }
        DynamicObject rptTpl = rptTplView.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_rapidaccess");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id comes from the view's data entity. rptTpl is then replaced by the queried current
        // entry entity, and that entity supplies every later field: entry id, classification,
        // report type and collect type.
        parameter.setCustomParam("id", rptTpl.getPkValue().toString());
        rptTpl=RptTplService.getInstance().queryNowEntryEntity(null,(Long)rptTpl.getPkValue());
        parameter.setCustomParam("repentryid",RptTplService.getInstance().getCurrentEntryId(rptTpl));
        parameter.setCustomParam("soehrr_rpttpl", spreadParam.getView().getPageId());
        Boolean isQuickFillDataSource = QuickFillConfigQueryService.isQuickFillDataSource(rptTpl.getLong("reportclassify.id"));
        // Returning here discards the parameter object built so far, so no form is shown.
        if (!isQuickFillDataSource) {
            rptTplView.showTipNotification(ResManager.loadKDString("未检测到“后台数据源”，请检查“报表分类”配置及状态是否正确。", "AutoGetNumFormHelper_1",
                    "sihc-soehrr-business", new Object[0]));
            return;
        }
        // Cached settings are gzip-serialized under the DTO class name. When nothing is cached the
        // key is left out entirely.
        RapidAccessDto rapidAccess = getRapidAccessByCache(sm.getInvoker());
        if (null != rapidAccess) {
            parameter.setCustomParam(RapidAccessDto.class.getName(), GzipTools.toByteSerialized(rapidAccess));
        }
        parameter.setCustomParam("rpttype", rptTpl.getString("rpttype"));
        parameter.setCustomParam("collecttype", rptTpl.getString("collecttype"));
        parameter.setCustomParam("fillarea", fillOrTotalArea.getAreaPoint());
        parameter.setCustomParam("reportclassify", rptTpl.getLong("reportclassify.id"));
        // The close callback uses the form id as its action id, so the plugin receives
        // "soehrr_rapidaccess" when the dialog closes.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_rapidaccess"));
        rptTplView.showForm(parameter);
    }

    /**
     * 获取缓存快速填报对象
     *
     * @param invoker 缓存调用器
     * @return 快速填报对象
     */
    public static RapidAccessDto getRapidAccessByCache(CacheObjInvoker invoker) {
        // Only the first enabled DTO is used and any others are ignored. Null means none is
        // cached.
        List<RapidAccessDto> rapidAccesses = invoker.getAllEnableByEntityId("soehrr_rapidaccess");
        if (HRCollUtil.isNotEmpty(rapidAccesses)) {
            return rapidAccesses.get(0);
        }
        return null;
    }

    /**
     * 获取缓存逆向规则对象
     *
     * @param invoker 缓存调用器
     * @return 逆向规则对象
     */
    public static ReverseCheckDto getReverseCheckByCache(CacheObjInvoker invoker) {
        // Same pattern as getRapidAccessByCache, applied to reverse-check rules.
        List<ReverseCheckDto> reverseCheck = invoker.getAllEnableByEntityId("soehrr_reversecheck");
        if (HRCollUtil.isNotEmpty(reverseCheck)) {
            return reverseCheck.get(0);
        }
        return null;
    }

    /**
     * 获取缓存拼音简称单元格对象
     *
     * @param invoker 缓存调用器
     * @return 拼音简称单元格对象
     */
    public static CellAbbreviationDto getCellAbbreviationByCache(CacheObjInvoker invoker) {
        // Same first-or-null pattern, applied to the abbreviation cells.
        List<CellAbbreviationDto> abbreviations = invoker.getAllEnableByEntityId("soehrr_rptabbreviation");
        if (HRCollUtil.isNotEmpty(abbreviations)) {
            return abbreviations.get(0);
        }
        return null;
    }

    /**
     * 设置快速填报缓存
     *
     * @param returnData returnData
     */
    public static void setRapidAccess(Map<String, Object> returnData, SpreadModelParam spreadParam) {
        // A null or empty map leaves the cache untouched.
        if (HRMapUtils.isEmpty(returnData)) {
            return;
        }
        // The "data" entry must hold a DynamicObject, because it is cast directly.
        DynamicObject rapidAccessDy = (DynamicObject) returnData.get("data");
        SheetManager sm = spreadParam.getSheetManager();
        RapidAccessDto rapidAccessDto = getRapidAccessByCache(sm.getInvoker());
        // The previous settings are only flagged DELETE, not removed from the invoker's list.
        if (null != rapidAccessDto) {
            rapidAccessDto.setOperate(OperateEnum.DELETE);
        }
        // The reverse-check cache is dropped only when the map carries a non-null
        // cache_UpdateDatastrategy entry.
        if (Objects.nonNull(returnData.get("cache_UpdateDatastrategy"))) {
            ReverseCheckDto reverseCheckDto = getReverseCheckByCache(sm.getInvoker());
            if (null != reverseCheckDto) {
                reverseCheckDto.setOperate(OperateEnum.DELETE);
            }
        }

        // A fresh DTO is built from the returned data and registered. setSheetCache runs last, so
        // the view receives both the DELETE flags and the new DTO.
        rapidAccessDto = new RapidAccessDto(rapidAccessDy);
        sm.getInvoker().setCacheDto(rapidAccessDto);
        sm.setSheetCache(spreadParam.getView());
    }

    /**
     * 将快速填报缓存标记为删除
     * */
    public static void setRapidAccessDel(CacheObjInvoker invoker) {
        // Only flags the cached DTO. Unlike setRapidAccess, it neither adds a replacement nor
        // calls setSheetCache, so writing the change back is left to the caller.
        RapidAccessDto rapidAccessDto = getRapidAccessByCache(invoker);
        if (null != rapidAccessDto) {
            rapidAccessDto.setOperate(OperateEnum.DELETE);
        }
    }

    /**
     * 拼音简称缓存删除，当前为空实现
     * */
    public static void setRptAbbreviationDel(CacheObjInvoker invoker) {
    }


    /**
     * The private constructor prevents instances, since every member is static.
     */
    private AutoGetNumFormHelper() {
    }
}
