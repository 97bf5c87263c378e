// Stand-in for the host platform's kd.bos.service.ServiceFactory.
package kd.bos.service;

import java.util.ServiceLoader;

public class ServiceFactory {

    /** The first implementation of the service declared through java.util.ServiceLoader, or null. */
    public static <T> T getService(Class<T> serviceClass) {
        return ServiceLoader.load(serviceClass).findFirst().orElse(null);
    }
}
