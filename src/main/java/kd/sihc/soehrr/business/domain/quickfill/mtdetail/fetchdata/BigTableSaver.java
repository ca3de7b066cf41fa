/*
 * Creates one record per employee id in the entity behind the given service helper. Each record is
 * linked to the fill task with fillbusinessstatus "A". Saving happens in chunks of at most 10000,
 * with progress and total time logged.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BigTableSaver {

    private static final Log LOG = LogFactory.getLog(ReportDetailMaintainer.class);

    /**
     * 批量保存传入的ID列表到指定实体中
     * 会分批保存
     *
     * @param ids ID列表，表示需要保存的实体的ID
     * @param service 实体服务助手，用于保存数据
     */
    public static void batchSaveObjs(long fillTaskId, String logTag, List<Long> ids, HRBaseServiceHelper service) {
        // 记录开始时间，用于计算总耗时
        long now = System.currentTimeMillis();
        LOG.info("Start Save {} {} Id, size:{}", fillTaskId, logTag, ids.size());

        // 获取ID列表的大小，用于批量处理
        int totalCount = ids.size();
        // An empty list only logs and returns, so nothing is saved and no duration is logged.
        if (totalCount == 0) {
            LOG.info("No IDs to process for {} {}.", fillTaskId, logTag);
            return;
        }

        // Any exception stops the remaining chunks, is logged and is rethrown, so the caller
        // can roll back a partial save.
        try {
            // 分批处理，每次最多处理 1w 个ID
            int cursor = 0;
            int savedIdSize = 0;
            // Example: 25000 ids give chunks of 10000, 10000 and 5000. cursor and savedIdSize
            // advance by the same amount, so the loop ends exactly at totalCount.
            while (savedIdSize != totalCount) {
                int num = Math.min(10000, totalCount - savedIdSize);
                savedIdSize += num;


                // 获取当前批次的ID子列表
                List<Long> tmpIds = ids.subList(cursor, cursor + num);
                cursor += num;

                // 将ID转换为动态对象并保存数据
                convertIdsToDynamicObjects(tmpIds, fillTaskId, service);
                LOG.info("Processed {}/{} ids for {} {}.", cursor, totalCount, fillTaskId, logTag);
            }
        } catch (Exception e) {
            // 捕获并记录处理过程中的错误
            LOG.error("Error processing ids for {} {}: {}", fillTaskId, logTag, e.getMessage(), e);
            throw e;
        }

        // 记录保存完成时间和总耗时
        long duration = System.currentTimeMillis() - now;
        LOG.info("Finish Save {} {} Id, use {} ms", fillTaskId, logTag, duration);
    }

    private static void convertIdsToDynamicObjects(List<Long> ids, long fillTaskId, HRBaseServiceHelper service) {
        List<DynamicObject> objs = new ArrayList<>(ids.size());
        for (Long employeeId : ids) {
            DynamicObject obj = service.generateEmptyDynamicObject();
            obj.set("employee", employeeId);
            obj.set("filltask", fillTaskId);
            // Status "A" is the state ReportDetailMaintainer filters on when loading rows still
            // waiting for makeup.
            obj.set("fillbusinessstatus", "A");

            objs.add(obj);
        }
        service.save(objs.toArray(new DynamicObject[0]));
    }
}
