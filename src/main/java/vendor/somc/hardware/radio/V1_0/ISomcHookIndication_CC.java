/*
 * Turns an IHwBinder or a service name into an ISomcHookIndication. A Stub in the same process is
 * returned as it is. A remote binder is wrapped in a Proxy, which is kept only if the interface
 * chain it fetches over a transaction contains ISomcHookIndication's descriptor.
 */
package vendor.somc.hardware.radio.V1_0;

import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

import java.util.Iterator;

public final class ISomcHookIndication_CC {
    public static ISomcHookIndication asInterface(IHwBinder binder) {
        if (binder == null) {
            return null;
        }
        IHwInterface localInterface = binder.queryLocalInterface(ISomcHookIndication.kInterfaceName);
        if (localInterface != null && (localInterface instanceof ISomcHookIndication)) {
            return (ISomcHookIndication) localInterface;
        }
        ISomcHookIndication proxy = new ISomcHookIndication.Proxy(binder);
        try {
            Iterator<String> it = proxy.interfaceChain().iterator();
            while (it.hasNext()) {
                if (it.next().equals(ISomcHookIndication.kInterfaceName)) {
                    return proxy;
                }
            }
            // A chain without kInterfaceName, or a RemoteException while fetching it, returns null
            // instead of a Proxy.
            return null;
        } catch (RemoteException unused) {
            return null;
        }
    }

    public static ISomcHookIndication castFrom(IHwInterface iface) {
        if (iface == null) {
            return null;
        }
        // Goes back through the binder, so an object passed in is checked again by asInterface
        // rather than cast directly.
        return asInterface(iface.asBinder());
    }

    public static ISomcHookIndication getService(String serviceName) throws RemoteException {
        return asInterface(HwBinder.getService(ISomcHookIndication.kInterfaceName, serviceName));
    }

    public static ISomcHookIndication getService() throws RemoteException {
        return asInterface(HwBinder.getService(ISomcHookIndication.kInterfaceName, "default"));
    }
}
