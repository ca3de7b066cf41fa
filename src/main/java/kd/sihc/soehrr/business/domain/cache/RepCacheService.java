package kd.sihc.soehrr.business.domain.cache;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * Reads the area settings cached for a sheet. The fill area, or the total-summary area in its place, holds the
 * data areas (calculation, lock, last-period and last-year fetch areas).
 */
public class RepCacheService {
    private static final RepCacheService INSTANCE = new RepCacheService();

    public static RepCacheService ins() {
        return INSTANCE;
    }

    private List<AreaSettingDto> areas(CacheObjInvoker invoker) {
        return invoker.getAllEnableByEntityId(AreaSettingDto.ENTITY);
    }

    /** The cached fill area, else the total-summary area; null when neither is set. */
    public AreaSettingDto getFillOrTotalArea(CacheObjInvoker invoker) {
        if (invoker == null) {
            return null;
        }
        List<AreaSettingDto> areas = areas(invoker);
        return areas.stream().filter(a -> a.getAreaSetting() == AreaSettingEnum.FILL).findFirst()
                .orElse(areas.stream().filter(a -> a.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY).findFirst().orElse(null));
    }

    /** The data areas: every area but the fill and total-summary areas. */
    public List<AreaSettingDto> getDataAreaBySetting(CacheObjInvoker invoker) {
        return areas(invoker).stream().filter(a -> a.getAreaSetting() != AreaSettingEnum.FILL
                && a.getAreaSetting() != AreaSettingEnum.TOTAL_SUMMARY).collect(Collectors.toList());
    }

    public List<AreaSettingDto> getAllCalArea(CacheObjInvoker invoker) {
        return getExistAreaByType(invoker, AreaSettingEnum.CAL);
    }

    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum areaSetting) {
        return areas(invoker).stream().filter(a -> a.getAreaSetting() == areaSetting).collect(Collectors.toList());
    }

    /**
     * Checks the current selection of the active sheet as a new area of the kind: a data area must lie inside the
     * fill (or total-summary) area, and no area may overlap an area of another kind.
     */
    public TipContent drawDataAreaCheck(SpreadModelParam spreadModelParam, AreaSettingEnum areaSetting) {
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
        SpreadSelector selector = spreadModelParam.getSelector();
        String areaName = areaSetting.getName().loadKDString();
        AreaSettingDto container = areaSetting == AreaSettingEnum.TOTAL_SUMMARY ? null : getFillOrTotalArea(invoker);
        if (areaSetting != AreaSettingEnum.TOTAL_SUMMARY
                && (container == null || !selector.checkIsInArea(container.convert2Selector()))) {
            return new TipContent(false, String.format(ResManager.loadKDString("%s应设置在填报区内，请重新选择区域。",
                    "RepCacheService_0", "sihc-soehrr-business"), areaName));
        }
        for (AreaSettingDto area : areas(invoker)) {
            if (area != container && area.getAreaSetting() != areaSetting && selector.checkIsIntersectArea(area.convert2Selector())) {
                return new TipContent(false, String.format(ResManager.loadKDString("%1$s与已设置的%2$s重叠，请重新选择区域。",
                        "RepCacheService_1", "sihc-soehrr-business"), areaName, area.getAreaSetting().getName().loadKDString()));
            }
        }
        return new TipContent(true, null);
    }
}
