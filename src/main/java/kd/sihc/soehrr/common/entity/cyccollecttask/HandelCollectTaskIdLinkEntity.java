package kd.sihc.soehrr.common.entity.cyccollecttask;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A fill task's place in the chain of hatched solutions: its own solution, the solution hatched from it, and the
 * comma-separated solution ids from the topmost ancestor down to its own solution.
 */
public class HandelCollectTaskIdLinkEntity {
    private Long fillTaskId;
    private Long solutionId;
    private Long hatchSolutionId;
    private String idLinks;

    public static HandelCollectTaskIdLinkEntity convert(DynamicObject fillTask) {
        HandelCollectTaskIdLinkEntity entity = new HandelCollectTaskIdLinkEntity();
        entity.fillTaskId = fillTask.getLong("id");
        entity.solutionId = fillTask.getLong("solution");
        long hatchSolutionId = fillTask.getLong("hatchsolution");
        entity.hatchSolutionId = hatchSolutionId == 0L ? null : hatchSolutionId;
        return entity;
    }

    public Long getFillTaskId() {
        return fillTaskId;
    }

    public Long getSolutionId() {
        return solutionId;
    }

    public Long getHatchSolutionId() {
        return hatchSolutionId;
    }

    public String getIdLinks() {
        return idLinks;
    }

    public void setIdLinks(String idLinks) {
        this.idLinks = idLinks;
    }
}
