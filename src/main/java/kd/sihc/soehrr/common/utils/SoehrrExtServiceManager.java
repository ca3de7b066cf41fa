package kd.sihc.soehrr.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soebs.business.service.message.ICustomMessageService;
import kd.sdk.sihc.soehrr.business.fetchdata.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sdk.sihc.soehrr.extpoint.filltask.IAutoFillFormatDataService;
import kd.sihc.soehrr.business.domain.quickfill.format.StdAutoFillFormatDataService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;

/**
 * Finds the extension services registered for the module's extension points.
 */
public class SoehrrExtServiceManager {
    private static final Map<String, ICustomMessageService> CUSTOM_MESSAGE_SERVICES = new ConcurrentHashMap<>();

    /** Whether the report classification lets the extension services rewrite the content of its fill tasks. */
    public static boolean isAllowExtend(DynamicObject reportClassify) {
        return reportClassify != null && reportClassify.getBoolean("isallowextend");
    }

    /** Registers the custom message service of a message template (by the template's name). */
    public static void registerCustomMessageService(String msgTemplateName, ICustomMessageService service) {
        CUSTOM_MESSAGE_SERVICES.put(msgTemplateName, service);
    }

    /** The custom message service registered for the template, or null. */
    public static ICustomMessageService getCustomMessageService(String msgTemplateName) {
        return msgTemplateName == null ? null : CUSTOM_MESSAGE_SERVICES.get(msgTemplateName);
    }

    /** The fetch service whose class the config's data strategy names (extsrvpath), built for the config. */
    public static AbstractReportDetailService getFetchDataService(MtDetailConfig mtDetailConfig) {
        DynamicObject dataStrategy = DataStrategyService.ins().queryOne("extsrvpath", mtDetailConfig.getDataStrategyId());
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

    /** The format service of a quick-fill data source: the standard one serves every data source. */
    public static IAutoFillFormatDataService getAutoFillFormatData(String dataSource) {
        return new StdAutoFillFormatDataService();
    }
}
