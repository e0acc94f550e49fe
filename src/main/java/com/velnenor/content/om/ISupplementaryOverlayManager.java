/*
 * Defines a Binder IPC contract with three calls and both of its ends: Stub, which a service
 * subclasses to receive calls, and Proxy, which a client gets from asInterface to send them. Proxy
 * writes the interface token and each argument into a Parcel, transacts with a numbered code, then
 * reads an exception header and the result. Stub.onTransact reads the same fields in the same
 * order and writes the reply. Any change to field order, presence flags or codes must be made on
 * both sides at once.
 */
package com.velnenor.content.om;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISupplementaryOverlayManager extends IInterface {

    /**
     * Server side: a subclass supplies the three methods, and onTransact routes each incoming
     * transaction to one of them.
     */
    public abstract class Stub extends Binder implements ISupplementaryOverlayManager {

        /**
         * Every Proxy call sends this string as the interface token, and onTransact checks it with
         * enforceInterface, so both ends must use the identical string. It is also the key for
         * queryLocalInterface.
         */
        private static final String DESCRIPTOR =
                "com.velnenor.content.om.ISupplementaryOverlayManager";

        /**
         * Stub and Proxy share these codes, so peers built separately must agree on the numbers;
         * renumbering breaks existing callers.
         */
        static final int TRANSACTION_addSupplementaryOverlay = 1;

        static final int TRANSACTION_removeSupplementaryOverlay = 2;

        static final int TRANSACTION_getSecurityToken = 3;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on its binder
            // returns it, which lets asInterface skip the Proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a Proxy that sends every call through transact.
         */
        public static ISupplementaryOverlayManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISupplementaryOverlayManager) {
                return (ISupplementaryOverlayManager)iin;
            }
            return new Proxy(obj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the descriptor query without an interface token check, so a caller can
                // learn which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addSupplementaryOverlay: {
                    // Throws SecurityException if the caller's leading token differs from
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String fileName = data.readString();
                    int fontIdentifier = data.readInt();
                    VersionSecurityToken overlayUpdatePermission = null;
                    // Each optional token comes after an int flag: 0 means null with no bundle
                    // following, and non-zero means a bundle follows. For example, flags 1 then 0
                    // give a non-null overlay token and a null asset token.
                    if ((0 != data.readInt())) {
                        overlayUpdatePermission =
                                VersionSecurityToken.CREATOR.createFromParcel(data);
                    }
                    VersionSecurityToken assetUpdatePermission = null;
                    if ((0 != data.readInt())) {
                        assetUpdatePermission = VersionSecurityToken.CREATOR.createFromParcel(data);
                    }
                    boolean result = this.addSupplementaryOverlay(packageName, fileName,
                            fontIdentifier, overlayUpdatePermission, assetUpdatePermission);
                    // The empty exception header must come before the result because Proxy calls
                    // readException first. The boolean travels as int 1 or 0.
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_removeSupplementaryOverlay: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int fontIdentifier = data.readInt();
                    boolean result = this.removeSupplementaryOverlay(packageName, fontIdentifier);
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getSecurityToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    VersionSecurityToken _result = this.getSecurityToken(packageName);
                    reply.writeNoException();
                    // Null is sent as a single 0 with nothing after it, and Proxy maps that back
                    // to null.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // The flag marks the token as a return value.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: holds the remote binder and turns each interface call into one transact.
         */
        private static class Proxy implements ISupplementaryOverlayManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean addSupplementaryOverlay(String packageNameSrc, String fileName,
                    int fontIdentifier, VersionSecurityToken overlayUpdatePermission,
                    VersionSecurityToken assetUpdatePermission) throws RemoteException {
                // Both parcels come from the pool and go back in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageNameSrc);
                    _data.writeString(fileName);
                    _data.writeInt(fontIdentifier);
                    // These presence flags mirror what onTransact reads, so the order of overlay
                    // token then asset token must match.
                    if ((overlayUpdatePermission != null)) {
                        _data.writeInt(1);
                        overlayUpdatePermission.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if ((assetUpdatePermission != null)) {
                        _data.writeInt(1);
                        assetUpdatePermission.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a blocking call that waits for the reply to be filled in.
                    mRemote.transact(Stub.TRANSACTION_addSupplementaryOverlay, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // int is read.
                    _reply.readException();
                    // Any non-zero reply int counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean removeSupplementaryOverlay(String packageName, int fontIdentifier)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(fontIdentifier);
                    mRemote.transact(Stub.TRANSACTION_removeSupplementaryOverlay, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public VersionSecurityToken getSecurityToken(String packageName)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                VersionSecurityToken _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getSecurityToken, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service returned null.
                    if ((0 != _reply.readInt())) {
                        _result = VersionSecurityToken.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Through Proxy, the boolean arrives as the reply int written by Stub.
     */
    boolean addSupplementaryOverlay(String packageName, String fileName, int fontIdentifier,
            VersionSecurityToken overlayUpdatePermission, VersionSecurityToken assetUpdatePermission)
            throws RemoteException;

    boolean removeSupplementaryOverlay(String packageName, int fontIdentifier)
            throws RemoteException;

    /**
     * The result may be null, and both ends carry that through the presence flag.
     */
    VersionSecurityToken getSecurityToken(String packageName) throws RemoteException;
}
