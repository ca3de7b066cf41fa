/*
 * Validates a selection that is to become a last-period or last-year fetch area. checkArea first
 * insists the area type is one of those two, then requires the selection to be one row high or one
 * column wide, and only then hands it to the shared cache check in RepCacheService. Wrong area
 * types are treated as a caller error and thrown, while user-facing problems become a tip and a
 * false result.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sdk.sihc.soehrr.extpoint.filltask.IRptAreaActionServcie;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class LastGetNumAreaActionService implements IRptAreaActionServcie {

    /**
     * Shared singleton handle used for the common data-area check.
     */
    private static final RepCacheService cacheService = RepCacheService.ins();

    @Override
    public List<FTReportCellValue> calculateData(DynamicObject ftConfigObj) {
        return null;
    }

    @Override
    public void collectData(List<DynamicObject> filltaskList, Long reportId, JSONObject extendParam) {
        
    }

    @Override
    public boolean checkArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        IFormView view = spreadParam.getView();
        SpreadSelector spreadSelector = spreadParam.getSelector();
        // Guards the caller, not the user: any other enum value means this service was chosen
        // wrongly, so it throws rather than showing a tip.
        if (areaSetting != AreaSettingEnum.LAST_GET_NUM && areaSetting != AreaSettingEnum.LYEAR_GET_NUM) {
            throw new KDException(BosErrorCode.paramError, new Object[]{String.format(CusExceptionEnum.PARAM_ERROR.getName(), "areaSetting")});
        }
        // Either dimension being 1 is enough. For example, a 1×5 or 5×1 selection passes, and so
        // does a single cell, while a 3×4 block goes to the else branch. Only shape-valid
        // selections reach the cache check.
        if (spreadSelector.getSpanRow() == 1 || spreadSelector.getSpanCol() == 1) {
            TipContent check = cacheService.drawDataAreaCheck(spreadParam, areaSetting);
            if (!check.isSuccess()) {
                view.showTipNotification(check.getTip());
                return false;
            }
        } else {
            // Locale.ROOT keeps the formatting independent of the server locale; the area's
            // display name fills the placeholder.
            String tip = String.format(Locale.ROOT,
                    ResManager.loadKDString("请选择单行或单列设为%s。", "ReportConfFormHelper_0", "sihc-soehrr-business",
                            new Object[0]), areaSetting.getName().loadKDString());
            view.showTipNotification(tip);
            return false;
        }
        return true;
    }
}
