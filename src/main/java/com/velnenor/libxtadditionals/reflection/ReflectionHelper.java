/*
 * Wraps Java reflection so that the lookup and call failures it catches reach callers as
 * IllegalArgumentException, with the original exception as cause. The helpers build on one
 * another: the name-based getMethod loads the class and delegates to the Class-based one,
 * getSystemServiceInstance chains two lookups and two static invocations, and hasClassAndMethod
 * turns a failed lookup into false.
 */
package com.velnenor.libxtadditionals.reflection;

import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the reflection helpers. Every reflective failure reaches the caller as an
 * IllegalArgumentException with the original as cause.
 */
public class ReflectionHelper {

    /**
     * Instances come only from subclasses; every helper is static.
     */
    protected ReflectionHelper() {
    }

    protected static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            // Class.getMethod finds only public methods, inherited ones included.
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    protected static Method getMethod(String className, String name, Class<?>... parameterTypes) {
        try {
            // Only ClassNotFoundException needs converting here; lookup failures are already
            // converted by the Class-based overload.
            return getMethod(Class.forName(className), name, parameterTypes);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    protected static Object invokeMethod(Method method, Object receiver, Object... args) {
        try {
            // A null receiver invokes a static method. An exception thrown by the target arrives
            // as InvocationTargetException, so the real failure is the cause of the cause.
            return method.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    protected static Object getField(Class<?> cls, String name, Object receiver) {
        try {
            // Class.getField finds only public fields; a static field ignores the receiver.
            Field f = cls.getField(name);
            return f.get(receiver);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The service binder from ServiceManager, wrapped by the stub's asInterface.
     */
    protected static Object getSystemServiceInstance(String stubClassName, String serviceName) {
        Method getService = getMethod("android.os.ServiceManager", "getService", String.class);
        // The receiver is null because ServiceManager.getService is static.
        IBinder binder = (IBinder) invokeMethod(getService, null, serviceName);
        Method asInterface = getMethod(stubClassName, "asInterface", IBinder.class);
        return invokeMethod(asInterface, null, binder);
    }

    protected static boolean hasClassAndMethod(String className, String name, Class<?>... parameterTypes) {
        try {
            getMethod(className, name, parameterTypes);
            return true;
        } catch (IllegalArgumentException e) {
            // Any conversion above, from a missing class or a missing method, gives false here.
            return false;
        }
    }
}
