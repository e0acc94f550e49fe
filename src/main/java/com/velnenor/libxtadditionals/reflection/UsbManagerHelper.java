package com.velnenor.libxtadditionals.reflection;

import android.hardware.usb.UsbManager;

import com.velnenor.libxtadditionals.LibLog;

import java.lang.reflect.Method;

/**
 * Helper class for wrapping around {@link android.hardware.usb.UsbManager}.
 */
public class UsbManagerHelper extends ReflectionHelper {

    /**
     * These names must match the UsbManager members exactly, because they are looked up by
     * reflection at run time.
     */
    private static final String SET_CURRENT_FUNCTION = "setCurrentFunction";
    private static final String FIELD_USB_FUNCTION_MTP = "USB_FUNCTION_MTP";
    private static final String SET_USB_DATA_UNLOCKED = "setUsbDataUnlocked";
    /**
     * The USB MTP function name, read from {@link UsbManager}.
     */
    public static final String USB_FUNCTION_MTP = getUsbFunctionMtp();

    /**
     * Helper class, hiding the constructor.
     */
    private UsbManagerHelper() {
    }

    /**
     * Set which USB state will be entered when the current entered state is exited.
     * @param usbManager The UsbManager object to call this method from
     * @param function The string of what function to set.
     */
    public static void setCurrentFunction(final UsbManager usbManager, final String function) {
        try {
            // The parameter array must match the target signature exactly (a single String) or the
            // lookup will not find the method.
            Method m = getMethod(UsbManager.class, SET_CURRENT_FUNCTION, new Class<?>[] {
                    String.class
            });
            invokeMethod(m, usbManager, function);
        } catch (IllegalArgumentException e) {
            // The error is logged and rethrown, so callers still see the failure.
            LibLog.e("Error accessing method: " + SET_CURRENT_FUNCTION, e);
            throw e;
        }
    }

    /**
     * Enable/disable the USB accessories data lock.
     * @param usbManager The UsbManager object to call this method from
     * @param enabled enable/disable
     */
    public static void setUsbDataUnlocked(final UsbManager usbManager, final boolean enabled) {
        try {
            Method m = getMethod(UsbManager.class, SET_USB_DATA_UNLOCKED, new Class<?>[] {
                    boolean.class
            });
            invokeMethod(m, usbManager, enabled);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing method: " + SET_USB_DATA_UNLOCKED, e);
            throw e;
        }
    }

    /**
     * Runs while the class is initialised. An exception escaping here makes loading the class
     * fail, not just this lookup.
     */
    private static String getUsbFunctionMtp() {
        try {
            return (String) getField(UsbManager.class, FIELD_USB_FUNCTION_MTP, null);
        } catch (IllegalArgumentException e) {
            LibLog.e("Error accessing field: " + FIELD_USB_FUNCTION_MTP, e);
            throw e;
        }
    }
}
