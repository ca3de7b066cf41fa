package kd.sihc.soehrr.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.sihc.soebs.business.service.message.ICustomMessageService;

/**
 * Finds the extension services registered for the module's extension points.
 */
public class SoehrrExtServiceManager {
    private static final Map<String, ICustomMessageService> CUSTOM_MESSAGE_SERVICES = new ConcurrentHashMap<>();

    /** Registers the custom message service of a message template (by the template's name). */
    public static void registerCustomMessageService(String msgTemplateName, ICustomMessageService service) {
        CUSTOM_MESSAGE_SERVICES.put(msgTemplateName, service);
    }

    /** The custom message service registered for the template, or null. */
    public static ICustomMessageService getCustomMessageService(String msgTemplateName) {
        return msgTemplateName == null ? null : CUSTOM_MESSAGE_SERVICES.get(msgTemplateName);
    }
}
