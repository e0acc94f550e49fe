/*
 * Gives callers an ISomcHook from a hardware binder, preferring an in-process implementation and
 * otherwise a proxy checked against the remote interface chain. castFrom and both getService
 * overloads only obtain a binder and delegate to asInterface, so a null binder, a descriptor
 * mismatch or a RemoteException while reading the chain all end in null.
 */
package vendor.somc.hardware.radio.V1_0;

import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

public final class ISomcHook_CC {
    public static ISomcHook asInterface(IHwBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IHwInterface localInterface = iBinder.queryLocalInterface("vendor.somc.hardware.radio@1.0::ISomcHook");
        if (localInterface != null && (localInterface instanceof ISomcHook)) {
            return (ISomcHook) localInterface;
        }
        ISomcHook proxy = new ISomcHook.Proxy(iBinder);
        try {
            // Only hand out the proxy if the remote side implements this interface
            for (String descriptor : proxy.interfaceChain()) {
                if (descriptor.equals("vendor.somc.hardware.radio@1.0::ISomcHook")) {
                    return proxy;
                }
            }
            // The chain was read but lacks this descriptor, so the proxy is dropped.
            return null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public static ISomcHook castFrom(IHwInterface iHwInterface) {
        return iHwInterface == null ? null : asInterface(iHwInterface.asBinder());
    }

    public static ISomcHook getService(String serviceName) throws RemoteException {
        return asInterface(HwBinder.getService("vendor.somc.hardware.radio@1.0::ISomcHook", serviceName));
    }

    public static ISomcHook getService() throws RemoteException {
        return asInterface(HwBinder.getService("vendor.somc.hardware.radio@1.0::ISomcHook", "default"));
    }
}
