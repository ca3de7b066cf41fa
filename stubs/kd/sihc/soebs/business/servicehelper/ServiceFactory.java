// Stand-in for the sibling module's service factory: one shared instance per class, made by its no-argument
// constructor.
package kd.sihc.soebs.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(Class<?> serviceClass) {
        return SERVICES.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + type.getName(), e);
            }
        });
    }
}
