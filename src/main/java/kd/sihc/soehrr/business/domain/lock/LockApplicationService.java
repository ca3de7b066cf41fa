/*
 * Finds the data-lock records that other users hold on given objects of one entity, through a
 * single shared query helper. Callers get back lock rows carrying the user and client fields.
 */
package kd.sihc.soehrr.business.domain.lock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 数据锁相关服务
 */
public class LockApplicationService {
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");

    /**
     * 检测其他用户持有的锁信息列表
     *
     * @param entityId 实体ID
     * @param pkIdLIst 主键ID列表
     * @return 锁信息列表
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst) {
        List<String> idStrList = new ArrayList<>(10);
        // The objectid filter is given string values, so each key is converted with String.valueOf
        // first; for example, 1001L becomes "1001".
        pkIdLIst.forEach(pkId -> idStrList.add(String.valueOf(pkId)));
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        // Locks held by the current user are excluded, so the caller's own locks never show up as
        // a conflict.
        QFilter userQFilter = new QFilter("user.id", "!=", UserServiceHelper.getCurrentUserId());
        return DATA_LOCK_HELPER.query("user,client", new QFilter[]{objectIdQFilter, entityKeyQFilter, userQFilter});
    }
}
