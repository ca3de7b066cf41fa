package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

/**
 * Domain service of fill tasks (soehrr_filltask).
 */
public class FillTaskService extends HRBaseServiceHelper {
    private static final FillTaskService INSTANCE = new FillTaskService();

    public FillTaskService() {
        super("soehrr_filltask");
    }

    public static FillTaskService ins() {
        return INSTANCE;
    }

    /** The fill tasks from whose solution another solution was hatched. */
    public List<DynamicObject> getAllFillTaskExistHatchSolution() {
        return Arrays.asList(query("id,solution,hatchsolution,submittime",
                new QFilter("hatchsolution", QCP.not_equals, 0L).toArray()));
    }

    /** A task that hatched a solution has been submitted: one without a submit time gets the current time. */
    public void updateFillTaskSubmitTime(List<HandelCollectTaskIdLinkEntity> linkEntities) {
        Object[] fillTaskIds = linkEntities.stream().map(HandelCollectTaskIdLinkEntity::getFillTaskId).toArray();
        DynamicObject[] fillTasks = Arrays.stream(loadDynamicObjectArray(fillTaskIds))
                .filter(fillTask -> fillTask.getDate("submittime") == null).toArray(DynamicObject[]::new);
        Date now = new Date();
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("submittime", now);
        }
        update(fillTasks);
    }

    /** The task waits for its detail data to be pulled (fast-fill status "B"). */
    public void setFastFillStatusWaitPull(Long fillTaskId) {
        DynamicObject fillTask = loadSingle(fillTaskId);
        fillTask.set("fastfillstatus", "B");
        updateOne(fillTask);
    }

    public void updateIsModifyAfterFills(List<Long> fillTaskIds, boolean isModifyAfterFill) {
        DynamicObject[] fillTasks = loadDynamicObjectArray(fillTaskIds.toArray());
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("ismodifyafterfill", isModifyAfterFill);
        }
        update(fillTasks);
    }

    /** Stores the user inputs cached on the sheets (soehrr_fillbyuserinput): each live record replaces what is stored for its cell. */
    public void saveDependencyData(SpreadModelParam spreadModelParam) {
        HRBaseServiceHelper inputs = new HRBaseServiceHelper("soehrr_fillbyuserinput");
        for (UserInputRecordDto input : spreadModelParam.getSheetManager().<UserInputRecordDto>getAllSheetRuleByEntity("soehrr_fillbyuserinput")) {
            inputs.deleteByFilter(new QFilter("filltaskid", QCP.equals, input.getFillTaskId()).and("sheetcombo", QCP.equals, input.getSheetNumber())
                    .and("r", QCP.equals, input.getRow()).and("c", QCP.equals, input.getCol()).toArray());
            DynamicObject row = inputs.generateEmptyDynamicObject();
            row.set("filltaskid", input.getFillTaskId());
            row.set("sheetcombo", input.getSheetNumber());
            row.set("r", input.getRow());
            row.set("c", input.getCol());
            row.set("v", input.getValue());
            inputs.saveOne(row);
        }
    }
}
