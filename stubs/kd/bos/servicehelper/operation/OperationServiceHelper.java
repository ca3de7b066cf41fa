// Stand-in for the host platform: runs an entity's operation on objects; "save" writes them to the store, "delete"
// removes them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceHelper {
    public static void executeOperate(String operationKey, String entityName, DynamicObject[] objs, OperateOption option) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityName);
        if ("save".equals(operationKey)) {
            helper.save(objs);
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject obj : objs) {
                helper.delete(new Object[]{obj.getPkValue()});
            }
        } else {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
    }
}
