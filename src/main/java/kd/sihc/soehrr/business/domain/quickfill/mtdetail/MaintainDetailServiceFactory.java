/*
 * Builds the MtDetailConfig that drives detail maintenance for one fill task. It reads the fill
 * task, its data strategy, the collect task referenced by the fill task's solution field, and that
 * collect task's first fill-object row. Dates, ids, entity names, field mapping and the scene or
 * plugin list for the trans mode are copied onto the config. A scene existence flag and the report
 * filter id are then added. getMaintainer wraps the result in a ReportDetailMaintainer.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

public abstract class MaintainDetailServiceFactory {

    private static final HRBaseServiceHelper FILL_TASK_REPOSITORY = HRBaseServiceHelper.create("soehrr_filltask");
    private static final HRBaseServiceHelper COLLECT_TASK_REPOSITORY = HRBaseServiceHelper.create("soehrr_collecttask");
    private static final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    public static ReportDetailMaintainer getMaintainer(Long fillTaskId, Long dataStrategyId, Long reportClassifyId) {
        return new ReportDetailMaintainer(getMtDetailConfig(fillTaskId, dataStrategyId, reportClassifyId));
    }

    public static MtDetailConfig getMtDetailConfig(Long fillTaskId, Long dataStrategyId, Long reportClassifyId) {
        DynamicObject fillTaskDO = FILL_TASK_REPOSITORY.queryOne(fillTaskId);
        DynamicObject dataStrategyDO = DataStrategyService.ins().queryOne(dataStrategyId);
        // A missing data strategy or collect task fails at once with NullPointerException rather
        // than producing a partial config.
        Objects.requireNonNull(dataStrategyDO);
        DynamicObject collectTaskDO = COLLECT_TASK_REPOSITORY.queryOne(fillTaskDO.getLong("solution"));
        Objects.requireNonNull(collectTaskDO);
        DynamicObjectCollection taskFillObjs = collectTaskDO.getDynamicObjectCollection("taskfillobjs");
        // The data period comes from the first taskfillobjs row only. An empty collection is
        // treated like missing data and raises NullPointerException.
        if(CollectionUtils.isEmpty(taskFillObjs)){
            throw new NullPointerException();
        }
        Date endTime = taskFillObjs.get(0).getDate("dataendtime");
        Date startTime = taskFillObjs.get(0).getDate("datastarttime");
        MtDetailConfig mtDetailConfig = new MtDetailConfig();
        mtDetailConfig.setFillTaskId(fillTaskId);
        mtDetailConfig.setDataStartTime(startTime);
        mtDetailConfig.setDataEndTime(endTime);
        mtDetailConfig.setReportClassifyId(reportClassifyId);
        mtDetailConfig.setQueryEntityName(dataStrategyDO.getString("personqueryobj"));
        mtDetailConfig.setGzListName(dataStrategyDO.getString("personbizobj"));
        mtDetailConfig.setAdminOrgId(fillTaskDO.getLong("exeunit.id"));
        mtDetailConfig.setCollectTaskId(collectTaskDO.getLong("id"));
        mtDetailConfig.setDataStrategyId(dataStrategyDO.getLong("id"));
        mtDetailConfig.setFieldMapping(QuickFillConfigQueryService.getFieldsMapping(dataStrategyDO));
        List<Map<String, String>> sceneList = new ArrayList<>(3);
        // transmode "0" yields one map per sceneentity row holding scenecode, scenename and
        // scenevar. transmode "1" yields one map per pluginentity row holding only pluginpath. Any
        // other value keeps the empty list, so the config always receives a non-null list.
        if("0".equals(dataStrategyDO.getString("transmode"))){
            sceneList = dataStrategyDO.getDynamicObjectCollection("sceneentity").stream().map(scene ->{
                Map<String, String> map = new HashMap<>(3);
                map.put("scenecode", scene.getString("scenecode"));
                map.put("scenename", scene.getString("scenename"));
                map.put("scenevar", scene.getString("scenevar"));
                return map;
            }).collect(Collectors.toList());
        }else if("1".equals(dataStrategyDO.getString("transmode"))){
            sceneList = dataStrategyDO.getDynamicObjectCollection("pluginentity").stream().map(plugin ->{
                Map<String, String> map = new HashMap<>(1);
                map.put("pluginpath", plugin.getString("pluginpath"));
                return map;
            }).collect(Collectors.toList());
        }
        mtDetailConfig.setDroolsConfig(sceneList);
        mtDetailConfig.setTransMode(dataStrategyDO.getString("transmode"));

        // The scene codes in the config are matched against number in brm_scene. The flag is true
        // if at least one matching record exists, and the maintainer checks it before running
        // rules in mode "0".
        QFilter numberFilter = new QFilter("number", "in", mtDetailConfig.getDroolsConfig().stream()
            .map(config -> String.valueOf(config.get("scenecode")))
            .collect(Collectors.toList()));
        mtDetailConfig.setExistScene(sceneHelper.isExists(numberFilter));

        // The report filter is looked up by both fill task and data strategy, and only its id is
        // kept on the config.
        DynamicObject reportFilterDO = new MtDetailReportFilterService().queryByFillTaskId(fillTaskId, dataStrategyId);
        mtDetailConfig.setReportFilterId(reportFilterDO.getLong("id"));
        return mtDetailConfig;
    }
}
