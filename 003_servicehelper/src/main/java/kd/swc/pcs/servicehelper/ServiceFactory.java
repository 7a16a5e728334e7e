/*
 * Looks up service implementations by interface name: a static map links an interface's simple
 * name to an implementation class name, and each lookup returns the shared singleton of that
 * class.
 */
package kd.swc.pcs.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>(16);

    static {
        serviceMap.put("IPcsCostWriteService", "kd.swc.pcs.mservice.PcsCostWriteService");
    }

    /**
     * 根据接口获取服务
     */
    public static <T> T getService(Class<T> clazz) {
        String simpleName = clazz.getSimpleName();
        // Only the simple name is used, so the interface's package plays no part in the lookup.
        return (T) getService(simpleName);
    }

    /**
     * 根据服务名获取已注册实现类的单例实例
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // An unregistered name fails at once, with the name put into the localized message.
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "swc-pcs-servicehelper", new Object[0]), serviceName));
        }

        // The instance is created and registered on first request and reused on later calls.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
