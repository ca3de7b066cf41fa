/*
 * getService keeps one instance per class in a concurrent map; computeIfAbsent runs the reflective
 * no-argument constructor at most once per class, so callers racing on first use get the same
 * object.
 */
package kd.sihc.soehrr.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one shared instance of each service class, made by its public no-argument constructor.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getConstructor().newInstance();
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                     | InvocationTargetException e) {
                // A failed construction leaves no entry, so a later call tries again.
                throw new IllegalStateException("cannot create service " + type.getName(), e);
            }
        }));
    }
}
