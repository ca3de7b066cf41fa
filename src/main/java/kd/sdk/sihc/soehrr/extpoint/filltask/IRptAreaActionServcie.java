package kd.sdk.sihc.soehrr.extpoint.filltask;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * Extension point of a report area kind: checks a selection before it is stored as such an area, and computes
 * or collects the area's values.
 */
public interface IRptAreaActionServcie {
    List<FTReportCellValue> calculateData(DynamicObject ftConfigObj);

    void collectData(List<DynamicObject> filltaskList, Long reportId, JSONObject extendParam);

    /** Whether the current selection may become an area of the kind; on refusal a tip is shown. */
    boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaEnum);
}
