/*
 * Runs as a scheduled task that builds, for every fill task that has a hatch solution, a
 * comma-separated chain of solution ids from the topmost ancestor down to the task's own solution.
 * It loads the fill tasks and converts each one to a link entity. processIdLinks then writes the
 * chain onto those same entity objects. Finally the collect tasks' id links are updated, and then
 * the fill tasks' submit time, both from that one list.
 */
package kd.sihc.soehrr.business.application.handelhistorydata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

/**
 * @class：HandelCollectTaskIdLinkService
 * @desc：处理数据采集任务的id拼接
 */
public class HandelCollectTaskIdLinkService extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(HandelCollectTaskIdLinkService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 查询所有有孵化值的，任务单据
        List<DynamicObject> fillTasks = new FillTaskService().getAllFillTaskExistHatchSolution();
        // With no matching fill tasks the task returns before either update runs.
        if (fillTasks.isEmpty()) {
            LOGGER.info("not exist data need update");
            return;
        }
        // 转换地址id，链接
        List<HandelCollectTaskIdLinkEntity> handelCollectTaskIdLinkEntities = Lists.newArrayListWithCapacity(fillTasks.size());
        for (DynamicObject fillTask : fillTasks) {
            handelCollectTaskIdLinkEntities.add(HandelCollectTaskIdLinkEntity.convert(fillTask));
        }
        LOGGER.info("begin handle history data size{}", fillTasks.size());
        // 处理id拼接
        List<HandelCollectTaskIdLinkEntity> linkEntities = processIdLinks(handelCollectTaskIdLinkEntities);
        // 更新采集任务的地址id链接
        LOGGER.info("begin handle collectTask history data ");
        new CollectTaskService().updateIdLinks(linkEntities);
        //更新提交时间
        LOGGER.info("begin update filltask submittime data ");
        new FillTaskService().updateFillTaskSubmitTime(linkEntities);
        LOGGER.info("end handle history data ");

    }


    /**
     * 处理任务单的solutionId与hatchSolutionId的拼接问题
     * 一次性加载数据，避免循环嵌套
     */
    public static List<HandelCollectTaskIdLinkEntity> processIdLinks(List<HandelCollectTaskIdLinkEntity> taskList) {
        // Each hatch solution id points to the solution it came from, so walking this map moves
        // toward the root; if two tasks share a hatch id, the later task's solution wins.
        Map<Long, Long> parentMap = Maps.newHashMapWithExpectedSize(taskList.size());
        for (HandelCollectTaskIdLinkEntity task : taskList) {
            if (task.getHatchSolutionId() != null) {
                parentMap.put(task.getHatchSolutionId(), task.getSolutionId());
            }
        }
        // The cache is shared by all tasks in the batch, so a chain prefix computed for one task
        // is reused by every task under it.
        Map<Long, String> linkCache = Maps.newHashMapWithExpectedSize(taskList.size());
        // 对于每个任务，迭代构建其ID链接
        for (HandelCollectTaskIdLinkEntity task : taskList) {
            // The chain is set on the input entities themselves; the returned list is the same
            // list that was passed in.
            task.setIdLinks(buildIdLinksIteratively(parentMap, linkCache, task.getSolutionId()));
        }
        return taskList;
    }

    private static String buildIdLinksIteratively(Map<Long, Long> parentMap, Map<Long, String> linkCache, Long solutionId) {
        if (linkCache.containsKey(solutionId)) {
            return linkCache.get(solutionId);
        }

        List<Long> path = new ArrayList<>(16);
        Long currentId = solutionId;

        // 向上走，收集路径
        while (parentMap.containsKey(currentId)) {
            path.add(currentId);
            currentId = parentMap.get(currentId);
        }
        path.add(currentId);  // 添加最顶层的ID

        // 从顶向下构建ID链接
        StringBuilder idLinkBuilder = new StringBuilder();
        // The path is read backwards, building "1", then "1,2", then "1,2,3", and each prefix is
        // cached under its last id so a later lookup for 2 returns "1,2" at once.
        for (int i = path.size() - 1; i >= 0; i--) {
            Long id = path.get(i);
            if (idLinkBuilder.length() > 0) {
                idLinkBuilder.append(",");
            }
            idLinkBuilder.append(id);
            linkCache.put(id, idLinkBuilder.toString());
        }

        return idLinkBuilder.toString();
    }

    /**
     * A recursive form of the same chain: it scans the whole list for the task whose hatch id
     * equals solutionId, recurses into its solution first so ancestors are appended before the
     * current id, and rescans the list at every level.
     */
    @Deprecated
    private static void buildIdLinks(List<HandelCollectTaskIdLinkEntity> taskList, Long solutionId, StringBuilder idLinkBuilder) {
        for (HandelCollectTaskIdLinkEntity task : taskList) {
            if (task.getHatchSolutionId() != null && task.getHatchSolutionId().equals(solutionId)) {
                buildIdLinks(taskList, task.getSolutionId(), idLinkBuilder);
                break;
            }
        }
        if (idLinkBuilder.length() > 0) {
            idLinkBuilder.append(",");
        }
        idLinkBuilder.append(solutionId);
    }
}
