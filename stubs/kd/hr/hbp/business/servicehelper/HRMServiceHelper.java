// Stand-in for the host platform's HR micro-service call; it answers the services other modules offer from the store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if ("soebs".equals(app) && "IEvalMsgTempService".equals(service) && "getMsgTemps".equals(method)) {
            return HRBaseServiceHelper.create("soebs_msgtemplate").loadDynamicObjectArray(new QFilter[]{(QFilter) args[0]});
        }
        throw new UnsupportedOperationException("no stand-in for " + cloud + "/" + app + "/" + service + "." + method);
    }
}
