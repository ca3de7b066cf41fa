package kd.sihc.soehrr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.fetchdata.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;

/** Finds the extension services that the module's configuration names. */
public class SoehrrExtServiceManager {
    /** The fetch service whose class the config's data strategy names (extsrvpath), built for the config. */
    public static AbstractReportDetailService getFetchDataService(MtDetailConfig mtDetailConfig) {
        DynamicObject dataStrategy = new HRBaseServiceHelper("soehrr_datastrategy").queryOne("extsrvpath", mtDetailConfig.getDataStrategyId());
        String path = dataStrategy == null ? null : dataStrategy.getString("extsrvpath");
        if (HRStringUtils.isEmpty(path)) {
            throw new KDBizException("No fetch service is set on data strategy " + mtDetailConfig.getDataStrategyId());
        }
        try {
            return Class.forName(path).asSubclass(AbstractReportDetailService.class)
                    .getConstructor(MtDetailConfig.class).newInstance(mtDetailConfig);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("Cannot build the fetch service " + path + ": " + e);
        }
    }
}
