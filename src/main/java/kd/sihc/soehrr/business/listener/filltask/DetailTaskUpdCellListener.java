/*
 * Handles a spreadsheet cell-update notification in detail-entry state by turning each changed
 * cell into a soehrr_fillbyuserinput record. If the task is flagged as modified after fill,
 * nothing is recorded. Collected records go in one batch to FillByUserInputService together with
 * the SpreadModelParam the listener was built with, which also supplies the form view.
 */
package kd.sihc.soehrr.business.listener.filltask;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * @desc 电子表格手填-更新单元行列内容监听 -录入态明细
 **/
public class DetailTaskUpdCellListener implements NotifyListener {

    private static final Log LOG = LogFactory.getLog(DetailTaskUpdCellListener.class);

    /**
     * Set once in the constructor; gives the form view and is handed on unchanged to the save
     * call.
     */
    private SpreadModelParam spreadParam;

    public DetailTaskUpdCellListener(SpreadModelParam spreadParam) {
        this.spreadParam = spreadParam;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        IFormView fillTaskView = spreadParam.getView();
        // 当前单元格的坐标
        SpreadPostDataInfo param = (SpreadPostDataInfo) event.getParam();
        // Each entry describes one changed cell, with the row under "r", the column under "c" and
        // the new value under "v".
        List<LinkedHashMap<String, Object>> values = param.getValues();
        String sheetName = FillTaskHelper.getActiveSheetName(fillTaskView);
        // Read once before the loop; when true, no cell is recorded, the batch stays empty and no
        // save is issued.
        Boolean isModifyAfterFill = (Boolean) fillTaskView.getModel().getValue("ismodifyafterfill");
        List<DynamicObject> updateFillByUserInput = Lists.newArrayListWithCapacity(10);

        for (LinkedHashMap<String, Object> map : values) {
            Integer r = (Integer) map.get("r");
            Integer c = (Integer) map.get("c");
            Object v = map.get("v");
            LOG.info("DetailTaskUpdCellListener.doNotify sheetName={},r = {},c = {},v = {}", sheetName, r, c, v);
            if (!isModifyAfterFill){
                // 保存本次的变更
                DynamicObject emptyObj = HRBaseServiceHelper.create("soehrr_fillbyuserinput").generateEmptyDynamicObject();
                emptyObj.set("r",r);
                emptyObj.set("c",c);
                // Value is stored as text through String.valueOf, so a null value becomes "null".
                emptyObj.set("v",String.valueOf(v));
                // Every record of one notification carries the current task id and the same active
                // sheet name read before the loop.
                emptyObj.set("filltaskid",fillTaskView.getModel().getValue("id"));
                emptyObj.set("sheetcombo",sheetName);
                updateFillByUserInput.add(emptyObj);
            }

        }

        // The save runs once per notification and only when at least one cell was collected; the
        // service comes from ServiceFactory.
        if (!updateFillByUserInput.isEmpty()){
            FillByUserInputService service = ServiceFactory.getService(FillByUserInputService.class);
            service.saveOrUpdate(updateFillByUserInput,spreadParam);

        }
    }


}
