package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.util.SihcFilterGridUtils;

/**
 * Runs the rules of the configured rule scenes (brm_scene) on detail rows, in place. A rule of a scene applies to
 * the organisation it names (all when blank); on each row that meets its condition (a saved filter, none meaning
 * every row) it sets its field to its value.
 */
public class RuleEngineHelper {
    private static final RuleEngineHelper INSTANCE = new RuleEngineHelper();
    private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("brm_scene");

    public static RuleEngineHelper ins() {
        return INSTANCE;
    }

    public void generalRule(DynamicObject[] rows, List<Map<String, String>> sceneConfigs, String orgNumber) {
        if (rows.length == 0) {
            return;
        }
        List<String> sceneCodes = sceneConfigs.stream().map(scene -> scene.get("scenecode")).collect(Collectors.toList());
        String entityName = rows[0].getDataEntityType().getName();
        for (DynamicObject scene : SCENE_HELPER.loadDynamicObjectArray(new QFilter("number", "in", sceneCodes).toArray())) {
            for (DynamicObject rule : scene.getDynamicObjectCollection("ruleentity")) {
                String ruleOrg = rule.getString("orgnumber");
                if (HRStringUtils.isNotEmpty(ruleOrg) && !ruleOrg.equals(orgNumber)) {
                    continue;
                }
                QFilter condition = SihcFilterGridUtils.convertStrToQFilter(entityName, rule.getString("condition"));
                for (DynamicObject row : rows) {
                    if (condition == null || condition.match(row)) {
                        row.set(rule.getString("field"), rule.getString("value"));
                    }
                }
            }
        }
    }
}
