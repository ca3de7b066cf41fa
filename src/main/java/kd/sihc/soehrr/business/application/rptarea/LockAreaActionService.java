/*
 * Validates a selection that is to become a lock area by delegating entirely to the shared
 * data-area check in RepCacheService, with no shape or type restriction of its own. A failed check
 * is shown as a tip and returns false.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sdk.sihc.soehrr.extpoint.filltask.IRptAreaActionServcie;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class LockAreaActionService implements IRptAreaActionServcie {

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
        IFormView view = spreadModelParam.getView();
        // The check always runs as LOCK, whatever enum the caller passed. The areaSettingEnum
        // parameter is therefore never read, and this service cannot be reused for other area
        // types.
        TipContent check = RepCacheService.ins().drawDataAreaCheck(spreadModelParam, AreaSettingEnum.LOCK);
        if (!check.isSuccess()) {
            view.showTipNotification(check.getTip());
            return false;
        }
        return true;
    }


}
