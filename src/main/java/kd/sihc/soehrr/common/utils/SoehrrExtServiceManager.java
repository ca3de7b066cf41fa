package kd.sihc.soehrr.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.sihc.soebs.business.service.message.ICustomMessageService;
import kd.sdk.sihc.soehrr.extpoint.filltask.IAutoFillFormatDataService;
import kd.sihc.soehrr.business.domain.quickfill.format.StdAutoFillFormatDataService;

/**
 * Finds the extension services registered for the module's extension points.
 */
public class SoehrrExtServiceManager {
    private static final Map<String, ICustomMessageService> CUSTOM_MESSAGE_SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, IAutoFillFormatDataService> AUTO_FILL_FORMATS = new ConcurrentHashMap<>();

    /** Registers the custom message service of a message template (by the template's name). */
    public static void registerCustomMessageService(String msgTemplateName, ICustomMessageService service) {
        CUSTOM_MESSAGE_SERVICES.put(msgTemplateName, service);
    }

    /** The custom message service registered for the template, or null. */
    public static ICustomMessageService getCustomMessageService(String msgTemplateName) {
        return msgTemplateName == null ? null : CUSTOM_MESSAGE_SERVICES.get(msgTemplateName);
    }

    /** Registers the format service of a quick-fill data source (an entity). */
    public static void registerAutoFillFormatData(String dataSource, IAutoFillFormatDataService service) {
        AUTO_FILL_FORMATS.put(dataSource, service);
    }

    /** The format service registered for the data source, else the standard one. */
    public static IAutoFillFormatDataService getAutoFillFormatData(String dataSource) {
        IAutoFillFormatDataService service = dataSource == null ? null : AUTO_FILL_FORMATS.get(dataSource);
        return service == null ? new StdAutoFillFormatDataService() : service;
    }
}
