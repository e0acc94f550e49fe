/*
 * Resolves a hardware binder into an ISomcHookResponse: both getService overloads fetch the binder
 * by descriptor and instance name, castFrom unwraps an existing interface, and all of them funnel
 * into asInterface. That path returns null for a null binder, a descriptor mismatch, or a
 * RemoteException while the interface chain is read, though lookup exceptions from getService
 * still propagate.
 */
package vendor.somc.hardware.radio.V1_0;

import android.os.HwBinder;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

public final class ISomcHookResponse_CC {
    public static ISomcHookResponse asInterface(IHwBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A match here means the implementation lives in this process, so it is returned as-is
        // with no binder transaction.
        IHwInterface localInterface = iBinder.queryLocalInterface("vendor.somc.hardware.radio@1.0::ISomcHookResponse");
        if (localInterface != null && (localInterface instanceof ISomcHookResponse)) {
            return (ISomcHookResponse) localInterface;
        }
        ISomcHookResponse proxy = new ISomcHookResponse.Proxy(iBinder);
        try {
            // Only hand out the proxy if the remote side implements this interface
            for (String descriptor : proxy.interfaceChain()) {
                if (descriptor.equals("vendor.somc.hardware.radio@1.0::ISomcHookResponse")) {
                    return proxy;
                }
            }
            return null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public static ISomcHookResponse castFrom(IHwInterface iHwInterface) {
        return iHwInterface == null ? null : asInterface(iHwInterface.asBinder());
    }

    public static ISomcHookResponse getService(String serviceName) throws RemoteException {
        return asInterface(HwBinder.getService("vendor.somc.hardware.radio@1.0::ISomcHookResponse", serviceName));
    }

    public static ISomcHookResponse getService() throws RemoteException {
        return asInterface(HwBinder.getService("vendor.somc.hardware.radio@1.0::ISomcHookResponse", "default"));
    }
}
