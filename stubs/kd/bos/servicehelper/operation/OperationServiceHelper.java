// Stand-in for the host platform: runs an entity's operation on objects; "save" writes them to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceHelper {
    public static void executeOperate(String operationKey, String entityName, DynamicObject[] objs, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        HRBaseServiceHelper.create(entityName).save(objs);
    }
}
