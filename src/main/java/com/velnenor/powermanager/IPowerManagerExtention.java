/*
 * Defines a binder interface for reading the automatic screen brightness and for getting and
 * setting a brightness scaling factor, using the usual Stub and Proxy pair. A client passes an
 * IBinder to Stub.asInterface and gets back the local object when caller and service share a
 * process, or otherwise a Proxy. The Proxy marshals each call into a Parcel headed by the
 * interface token and sends it with a transaction code. On the service side, Stub.onTransact
 * checks the token, dispatches on the code to the abstract methods that a subclass implements, and
 * writes a no-exception header followed by any result.
 */
package com.velnenor.powermanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPowerManagerExtention extends IInterface {
    public abstract int getAutomaticScreenBrightness() throws RemoteException;

    public abstract void setScreenBrightnessScalingFactor(float factor) throws RemoteException;

    public abstract float getScreenBrightnessScalingFactor() throws RemoteException;

    static abstract class Stub extends Binder implements IPowerManagerExtention {
        /**
         * Transaction codes must match between Proxy and onTransact; note that code 2 is the
         * setter and 3 the getter.
         */
        static final int TRANSACTION_getAutomaticScreenBrightness = 1;
        static final int TRANSACTION_getScreenBrightnessScalingFactor = 3;
        static final int TRANSACTION_setScreenBrightnessScalingFactor = 2;
        private static final String DESCRIPTOR = "com.velnenor.powermanager.IPowerManagerExtention";

        /**
         * Registering the descriptor here is what lets queryLocalInterface in asInterface return
         * this object for same-process callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a binder without a matching local interface is wrapped in a
         * Proxy, so every call on it goes through transact.
         */
        public static IPowerManagerExtention asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IPowerManagerExtention)) {
                return new Proxy(iBinder);
            }
            return (IPowerManagerExtention) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read the data parcel in the same order the Proxy wrote it: the token
         * first, then the arguments.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getAutomaticScreenBrightness:
                    // enforceInterface throws a SecurityException if the caller's token does not
                    // match DESCRIPTOR, which rejects parcels meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    int automaticScreenBrightness = getAutomaticScreenBrightness();
                    reply.writeNoException();
                    reply.writeInt(automaticScreenBrightness);
                    return true;
                case TRANSACTION_setScreenBrightnessScalingFactor /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    setScreenBrightnessScalingFactor(data.readFloat());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getScreenBrightnessScalingFactor /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    float screenBrightnessScalingFactor = getScreenBrightnessScalingFactor();
                    reply.writeNoException();
                    reply.writeFloat(screenBrightnessScalingFactor);
                    return true;
                // This framework query returns the descriptor and skips the token check, because
                // callers send no token for it.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling instead of this interface's
                    // methods.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPowerManagerExtention {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int getAutomaticScreenBrightness() throws RemoteException {
                // Both parcels are pooled objects; the finally block returns them to the pool even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getAutomaticScreenBrightness, data, reply, 0);
                    // readException rethrows any exception that the remote side recorded in place
                    // of writeNoException, before the result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setScreenBrightnessScalingFactor(float factor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The float follows the token, which matches readFloat in the case for code 2
                    // in onTransact.
                    data.writeFloat(factor);
                    this.mRemote.transact(Stub.TRANSACTION_setScreenBrightnessScalingFactor, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getScreenBrightnessScalingFactor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getScreenBrightnessScalingFactor, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
