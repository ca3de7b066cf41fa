/*
 * Validates a spreadsheet selection before it is saved as a report's fill area. checkArea reads
 * the current report's cached area settings through RepCacheService and runs two checks in order.
 * First, if a fill or total area is already cached, it rejects the selection when any
 * non-calculation data area overlaps that stored area. Second, it rejects the selection when it
 * does not satisfy the containment test against every cached calculation area. Each rejection
 * shows a tip on the form view and returns false instead of throwing; only a pass of both checks
 * returns true.
 */
package kd.sihc.soehrr.business.application.rptarea;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.extpoint.filltask.FTReportCellValue;
import kd.sdk.sihc.soehrr.extpoint.filltask.IRptAreaActionServcie;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

public class FillAreaActionService implements IRptAreaActionServcie {

    /**
     * Shared singleton handle; every instance reads the same report cache through it.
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
    public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaEnum) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        SpreadSelector currentSpreadSelector = spreadModelParam.getSelector();
        CacheObjInvoker currReportInvoker = sheetManager.getInvoker();
        // May be null when no fill or total area has been stored yet; in that case the overlap
        // check below is skipped entirely.
        AreaSettingDto fillAreaSettingDto = cacheService.getFillOrTotalArea(currReportInvoker);
        List<AreaSettingDto> allAreaSettingList = cacheService.getDataAreaBySetting(currReportInvoker);
        IFormView view = spreadModelParam.getView();
        if (null != fillAreaSettingDto) {
            SpreadSelector fillSpreadSelector = fillAreaSettingDto.convert2Selector();
            boolean isCannotFillSet = false;
            // Calculation areas are skipped here because they are expected to sit inside the fill
            // area and are checked separately below. Any other data area that reports the stored
            // fill area as inside it blocks the setting. For example, a lock area overlapping a
            // fill area stops at the first match.
            for (AreaSettingDto areaSettingDto : allAreaSettingList) {
                if (areaSettingDto.getAreaSetting() == AreaSettingEnum.CAL) {
                    continue;
                }
                SpreadSelector selector = areaSettingDto.convert2Selector();
                if (selector.checkIsInArea(fillSpreadSelector)) {
                    isCannotFillSet = true;
                    break;
                }
            }
            if (isCannotFillSet) {
                // areaEnum only supplies the area name shown in the tip; it does not change which
                // rule is applied.
                view.showTipNotification(String.format(ResManager.loadKDString("%s已设置过其他区域，不允许再次设置，如需设置，请清除当前其他区域。", "FillArea_1", "sihc-soehrr-business", new Object[0]), areaEnum.getName().getDescription()));
                return false;
            }
        }

        // The selection is tested against the calculation areas themselves, not the stored fill
        // area, so this runs even when no fill area exists. An empty list passes straight to true.
        List<AreaSettingDto> calAllAreaSettingDto = RepCacheService.ins().getAllCalArea(currReportInvoker);
        for (AreaSettingDto calAreaSetDto : calAllAreaSettingDto) {
            // The calculation area's selector tests the new selection; a single calculation area
            // failing this test rejects the whole selection.
            if (!calAreaSetDto.convert2Selector().checkIsInArea(currentSpreadSelector)) {
                view.showTipNotification(String.format(ResManager.loadKDString("设置的填报区应包含所有计算区，请重新选择区域。", "FillArea_0", "sihc-soehrr-business", new Object[0]), areaEnum.getName().getDescription()));
                return false;
            }
        }
        return true;
    }


}
