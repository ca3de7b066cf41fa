package kd.sihc.soehrr.example;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.application.handelhistorydata.HandelCollectTaskIdLinkService;

/**
 * Does the host's part: puts collect tasks and fill tasks into the stand-in store, runs the scheduled task as the
 * scheduler would, and prints what the store then holds.
 */
public class Example {
    public static void main(String[] args) {
        HRBaseServiceHelper collectTasks = new HRBaseServiceHelper("soehrr_collecttask");
        HRBaseServiceHelper fillTasks = new HRBaseServiceHelper("soehrr_filltask");
        for (long solution : new long[]{11, 12, 13, 14, 20}) {
            DynamicObject collectTask = collectTasks.generateEmptyDynamicObject();
            collectTask.set("id", solution);
            collectTask.set("name", "solution " + solution);
            collectTasks.saveOne(collectTask);
        }
        // 12 was hatched from 11, 13 from 12 and 14 from 13; the task of solution 20 hatched nothing.
        long[][] tasks = {{101, 11, 12}, {102, 12, 13}, {103, 13, 14}, {104, 20, 0}};
        for (long[] task : tasks) {
            DynamicObject fillTask = fillTasks.generateEmptyDynamicObject();
            fillTask.set("id", task[0]);
            fillTask.set("solution", task[1]);
            fillTask.set("hatchsolution", task[2]);
            fillTasks.saveOne(fillTask);
        }

        new HandelCollectTaskIdLinkService().execute(RequestContext.get(), new HashMap<>());

        for (DynamicObject collectTask : collectTasks.query("id,idlinks", null)) {
            System.out.println("collect task " + collectTask.getLong("id") + " id links: " + collectTask.getString("idlinks"));
        }
        for (DynamicObject fillTask : fillTasks.query("id,solution,submittime", null)) {
            System.out.println("fill task " + fillTask.getLong("id") + " (solution " + fillTask.getLong("solution")
                    + ") submit time: " + fillTask.getDate("submittime"));
        }
    }
}
