/*
 * Reads and writes the soehrr_gzreport ledger through one static helper; delete and update work on
 * the entity their caller names. Two removal methods take the ids of training or competition entry
 * rows, strip those rows from the loaded record, run GZReportComputeService on the record and
 * write it back. update copies the fill task's exeunit
 * and a report classification onto every record of the task. When the task's fast-fill status is
 * "D", update also flags the task as modified after fill. The remaining methods create, save and
 * delete records.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class GzReportService {

    private static HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_gzreport");

    public DynamicObject generateObj() {
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    public Boolean deleteTrainEntityById(List<Long> ids) {
        // An empty id list returns false without querying.
        if (ids.isEmpty()) {
            return false;
        }
        //干部台账
        String strSelect = "id,"
                + "isintrain,"
                + "isabroadtrain,"
                + "totaltraindays,"
                + "zzlltraintimes,"
                + "zyzstraintimes,"
                + "yyxdqtraintimes,"
                + "xlxwjytraintimes,"
                + "dxtraintimes,"
                + "xzxytraintimes,"
                + "qttraintimes,"
                + "gxkytraintimes\n,"
                + "trainentity,"
                + "trainentity.trainday,"
                + "trainentity.trainclass,"
                + "trainentity.trainchannel,"
                + "trainentity.abroadtrain";
        // queryOne loads a single ledger record, so only the ids that belong to that record's
        // entries are removed.
        DynamicObject ledger = hrBaseServiceHelper.queryOne(strSelect, new QFilter("trainentity.id", "in", ids).toArray());
        if (HRObjectUtils.isEmpty(ledger)) {
            return false;
        }
        DynamicObjectCollection trainEntity = ledger.getDynamicObjectCollection("trainentity");
        // Example: if ids are [11, 12] and the record has entries 10, 11 and 12, only entry 10
        // remains. computeTrain then runs on the trimmed record before updateOne, so whatever it
        // sets is saved together with the removal. Returns false when no record holds any of the
        // ids.
        trainEntity.removeIf(train -> ids.contains(train.getLong("id")));
        GZReportComputeService.computeTrain(ledger);
        hrBaseServiceHelper.updateOne(ledger);
        return true;
    }

    public boolean deleteCompeteEntityById(List<Long> ids) {
        if (ids.isEmpty()) {
            return false;
        }
        String strSelect = "id,"
                + "iscomp,"
                + "iscompprize,"
                + "gjcomptimes,"
                + "gjcompprizetimes,"
                + "cflcomptimes,"
                + "cflcompprizetimes,"
                + "cslcomptimes,"
                + "cslcompprizetimes,"
                + "slcomptimes,"
                + "slcompprizetimes,"
                + "jtcomptimes,"
                + "jtcompprizetimes\n,"
                + "competeentity,"
                + "competeentity.competecategory,"
                + "competeentity.competeaward";
        // Same flow as deleteTrainEntityById, applied to competition entries and computeComp.
        DynamicObject ledger = hrBaseServiceHelper.queryOne(strSelect, new QFilter("competeentity.id", "in", ids).toArray());
        if (HRObjectUtils.isEmpty(ledger)) {
            return false;
        }
        DynamicObjectCollection competeEntity = ledger.getDynamicObjectCollection("competeentity");
        competeEntity.removeIf(compete -> ids.contains(compete.getLong("id")));
        GZReportComputeService.computeComp(ledger);
        hrBaseServiceHelper.updateOne(ledger);
        return true;
    }

    /**
     * 删除干部台账记录
     *
     * @param ids      主键ID
     * @param entityId 实体标识
     */
    public void delete(Object[] ids, String entityId) {
        if (HRArrayUtils.isEmpty(ids)) {
            return;
        }
        // The entity comes from the caller, so this deletes from whichever entity is named.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        helper.delete(ids);
    }

    /**
     * 更新干部台账
     *
     * @param fillTaskId       任务ID
     * @param reportClassifyId 报表分类ID
     */
    public void update(Long fillTaskId, Long reportClassifyId, String entityId) {
        FillTaskQueryService service = new FillTaskQueryService();
        DynamicObject fillTaskObj = service.queryFillTask4GzUpdate(fillTaskId);
        String fillTaskStatus = fillTaskObj.getString("fastfillstatus");
        // Only status "D" triggers updateIsModifyAfterFills(true), and only for this one task.
        if ("D".equals(fillTaskStatus)) {
            FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
            fillTaskService.updateIsModifyAfterFills(Collections.singletonList(fillTaskId), true);
        }

        // Every record of the task receives the task's exeunit as fillunit, together with the
        // given classification id.
        DynamicObject exeunit = fillTaskObj.getDynamicObject("exeunit");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        DynamicObject[] records = helper.query("fillunit,reportclassify", new QFilter("filltask", "=", fillTaskId).toArray());
        for (DynamicObject obj : records) {
            obj.set("fillunit", exeunit);
            obj.set("reportclassify", reportClassifyId);
        }
        helper.update(records);
    }

    /**
     * 保存干部台账信息
     *
     * @param objs 动态对象集合
     */
    public void save(List<DynamicObject> objs) {
        // Every object is written in one batch save call, including new ones built with
        // generateObj.
        hrBaseServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }
}
