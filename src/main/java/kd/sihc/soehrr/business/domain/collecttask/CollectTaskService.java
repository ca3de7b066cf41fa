package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

/**
 * Domain service of collect tasks (soehrr_collecttask), the solutions that fill tasks belong to.
 */
public class CollectTaskService extends HRBaseServiceHelper {
    private static final CollectTaskService INSTANCE = new CollectTaskService();

    public CollectTaskService() {
        super("soehrr_collecttask");
    }

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /** Writes each entity's chain of solution ids onto the collect task of its solution. */
    public void updateIdLinks(List<HandelCollectTaskIdLinkEntity> linkEntities) {
        Map<Long, String> idLinksBySolution = linkEntities.stream().collect(Collectors.toMap(
                HandelCollectTaskIdLinkEntity::getSolutionId, HandelCollectTaskIdLinkEntity::getIdLinks, (a, b) -> b));
        DynamicObject[] collectTasks = loadDynamicObjectArray(idLinksBySolution.keySet().toArray());
        for (DynamicObject collectTask : collectTasks) {
            collectTask.set("idlinks", idLinksBySolution.get(collectTask.getLong("id")));
        }
        update(collectTasks);
    }
}
