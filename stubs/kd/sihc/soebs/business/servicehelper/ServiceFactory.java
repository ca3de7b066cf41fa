// Stand-in for the sibling module's service factory: one shared instance per class, made by its no-argument
// constructor (the host's TypesContainer keeps them).
package kd.sihc.soebs.business.servicehelper;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    public static Object getService(Class<?> serviceClass) {
        return TypesContainer.getOrRegisterSingletonInstance(serviceClass.getName());
    }
}
