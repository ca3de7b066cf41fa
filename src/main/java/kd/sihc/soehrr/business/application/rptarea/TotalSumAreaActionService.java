/*
 * Validates a selection that is to become the total summary area. The area type is checked first
 * and any value other than TOTAL_SUMMARY is thrown as a parameter error. The selection itself is
 * then judged only by the shared data-area check in RepCacheService. A failed check surfaces as a
 * tip on the view and a false result, so the caller does not save the area.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sdk.sihc.soehrr.extpoint.filltask.IRptAreaActionServcie;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class TotalSumAreaActionService implements IRptAreaActionServcie {

    private static final RepCacheService cacheService = RepCacheService.ins();

    @Override
    public List<FTReportCellValue> calculateData(DynamicObject ftConfigObj) {
        return null;
    }

    @Override
    public void collectData(List<DynamicObject> filltaskList, Long reportId, JSONObject extendParam) {
        
    }

    @Override
    public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSettingEnum) {
        // This service handles exactly one area type, so another value means the wrong service was
        // dispatched; throwing makes that visible instead of silently validating with the wrong
        // rules.
        if (areaSettingEnum != AreaSettingEnum.TOTAL_SUMMARY) {
            throw new KDException(BosErrorCode.paramError, new Object[]{String.format(CusExceptionEnum.PARAM_ERROR.getName(), "areaSetting")});
        }

        IFormView view = spreadModelParam.getView();

        // Unlike the last-period service, no single-row or single-column rule applies, so blocks
        // of any shape are passed to the common check.
        TipContent check = cacheService.drawDataAreaCheck(spreadModelParam, areaSettingEnum);
        if (!check.isSuccess()) {
            view.showTipNotification(check.getTip());
            return false;
        }
        return true;
    }


}
