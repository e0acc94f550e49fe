/*
 * Defines a binder interface with one call, somcHookRaw, which sends an int type and a byte vector
 * one way, plus the base introspection calls. Stub is the receiving side: an implementer supplies
 * somcHookRaw, and onTransact picks a branch by transaction code, checks the interface token,
 * calls the matching method and, for calls that return something, writes a status and the result
 * into the reply. Proxy is the sending side: each method writes the same token and arguments in
 * the same order into a parcel, transacts on the wrapped binder with the same code and decodes any
 * reply. Both classes must agree on every code, token and field order, so a change to one needs
 * the matching change in the other.
 */
package vendor.somc.hardware.radio.V1_0;

import android.hidl.base.V1_0.DebugInfo;
import android.hidl.base.V1_0.IBase;
import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public interface ISomcHookIndication extends IBase {
    /**
     * Stub and Proxy use this descriptor as the token for somcHookRaw, queryLocalInterface matches
     * it exactly, and interfaceChain lists it first.
     */
    public static final String kInterfaceName = "vendor.somc.hardware.radio@1.0::ISomcHookIndication";

    IHwBinder asBinder();

    DebugInfo getDebugInfo() throws RemoteException;

    ArrayList<byte[]> getHashChain() throws RemoteException;

    ArrayList<String> interfaceChain() throws RemoteException;

    String interfaceDescriptor() throws RemoteException;

    boolean linkToDeath(IHwBinder.DeathRecipient deathRecipient, long cookie);

    void notifySyspropsChanged() throws RemoteException;

    void ping() throws RemoteException;

    void setHALInstrumentation() throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient deathRecipient);

    /**
     * Through a Proxy this call is sent with flag 1 and reply is never read, so the caller gets no
     * status back from the receiver.
     */
    void somcHookRaw(int type, ArrayList<Byte> data) throws RemoteException;

    /**
     * Subclasses only supply somcHookRaw; the base methods here are final and answer locally
     * without any transaction.
     */
    public static abstract class Stub extends HwBinder implements ISomcHookIndication {
        @Override
        public final ArrayList<String> interfaceChain() {
            // Lists this interface, then the base one. ISomcHookIndication_CC.asInterface keeps a
            // remote binder only if this list contains kInterfaceName.
            return new ArrayList<>(Arrays.asList(ISomcHookIndication.kInterfaceName, IBase.kInterfaceName));
        }

        @Override
        public final ArrayList<byte[]> getHashChain() {
            // Returns an empty list, so onTransact writes a vector of zero hashes. onTransact
            // copies exactly 32 bytes from each entry, so an entry shorter than that would throw
            // ArrayIndexOutOfBoundsException.
            return new ArrayList<>(Arrays.asList(new byte[][]{}));
        }

        @Override
        public final void setHALInstrumentation() {
        }

        @Override
        public final boolean linkToDeath(IHwBinder.DeathRecipient deathRecipient, long cookie) {
            // Returns true without keeping the recipient.
            return true;
        }

        @Override
        public final void ping() {
        }

        @Override
        public final DebugInfo getDebugInfo() {
            // Fixed values: pid -1, with ptr and arch zero; nothing is read from the running
            // process.
            DebugInfo debugInfo = new DebugInfo();
            debugInfo.pid = -1;
            debugInfo.ptr = 0;
            debugInfo.arch = 0;
            return debugInfo;
        }

        @Override
        public final void notifySyspropsChanged() {
            SystemProperties.reportSyspropChanged();
        }

        @Override
        public final boolean unlinkToDeath(IHwBinder.DeathRecipient deathRecipient) {
            return true;
        }

        @Override
        public final String interfaceDescriptor() {
            return ISomcHookIndication.kInterfaceName;
        }

        @Override
        public IHwInterface queryLocalInterface(String descriptor) {
            // Only an exact match returns this. Any other descriptor, including IBase's or null,
            // gives null, and ISomcHookIndication_CC.asInterface then falls back to a Proxy.
            if (ISomcHookIndication.kInterfaceName.equals(descriptor)) {
                return this;
            }
            return null;
        }

        public void registerAsService(String serviceName) throws RemoteException {
            registerService(serviceName);
        }

        public String toString() {
            return interfaceDescriptor() + "@Stub";
        }

        /**
         * Each branch enforces the token that the Proxy wrote for that code before reading any
         * argument: this interface's token for code 1 and IBase's for all other codes. A code with
         * no branch leaves reply untouched and sends nothing.
         */
        public void onTransact(int code, HwParcel request, HwParcel reply, int flags) throws RemoteException {
            if (code == 1) {
                request.enforceInterface(ISomcHookIndication.kInterfaceName);
                // Reads the int and then the byte vector, the order in which Proxy.somcHookRaw
                // writes them. No status is written or sent, which matches the one-way call.
                somcHookRaw(request.readInt32(), request.readInt8Vector());
                return;
            } else if (code == 256067662) {
                request.enforceInterface(IBase.kInterfaceName);
                ArrayList<String> interfaceChain = interfaceChain();
                // The status goes before the payload because Proxy.interfaceChain calls
                // verifySuccess before readStringVector.
                reply.writeStatus(HwParcel.STATUS_SUCCESS);
                reply.writeStringVector(interfaceChain);
                reply.send();
                return;
            } else if (code == 256131655) {
                request.enforceInterface(IBase.kInterfaceName);
                // Sends a success status with no payload and calls no method.
                reply.writeStatus(HwParcel.STATUS_SUCCESS);
                reply.send();
                return;
            } else if (code == 256136003) {
                request.enforceInterface(IBase.kInterfaceName);
                String interfaceDescriptor = interfaceDescriptor();
                reply.writeStatus(HwParcel.STATUS_SUCCESS);
                reply.writeString(interfaceDescriptor);
                reply.send();
                return;
            } else if (code == 256398152) {
                request.enforceInterface(IBase.kInterfaceName);
                ArrayList<byte[]> hashChain = getHashChain();
                reply.writeStatus(HwParcel.STATUS_SUCCESS);
                // Vector header: data pointer at 0, element count at 8, ownership flag at 12
                HwBlob blob = new HwBlob(16);
                int size = hashChain.size();
                blob.putInt32(8, size);
                blob.putBool(12, false);
                // Each hash gets its own 32-byte slot, so hash i fills bytes i*32 through i*32+31.
                // With three hashes the buffer is 96 bytes and the third hash starts at byte 64.
                // With zero hashes the buffer is 0 bytes.
                HwBlob hashBlob = new HwBlob(size * 32);
                for (int index = 0; index < size; index++) {
                    long offset = index * 32;
                    long position = offset + 0;
                    for (int byteIndex = 0; byteIndex < 32; byteIndex++) {
                        hashBlob.putInt8(position, hashChain.get(index)[byteIndex]);
                        position++;
                    }
                }
                // Places the data buffer at offset 0 of the header. Proxy.getHashChain reads it
                // back with readEmbeddedBuffer using that same parent offset.
                blob.putBlob(0, hashBlob);
                reply.writeBuffer(blob);
                reply.send();
                return;
            } else if (code == 256462420) {
                request.enforceInterface(IBase.kInterfaceName);
                // No reply is sent here or in the 257120595 branch, which matches the flag-1 calls
                // the Proxy makes for these codes.
                setHALInstrumentation();
                return;
            } else if (code == 256921159) {
                request.enforceInterface(IBase.kInterfaceName);
                ping();
                reply.writeStatus(HwParcel.STATUS_SUCCESS);
                reply.send();
                return;
            } else if (code == 257049926) {
                request.enforceInterface(IBase.kInterfaceName);
                DebugInfo debugInfo = getDebugInfo();
                reply.writeStatus(HwParcel.STATUS_SUCCESS);
                // DebugInfo writes its own fields after the status, and Proxy.getDebugInfo reads
                // them back with readFromParcel in the same order.
                debugInfo.writeToParcel(reply);
                reply.send();
            } else if (code == 257120595) {
                request.enforceInterface(IBase.kInterfaceName);
                notifySyspropsChanged();
            }
        }

        public IHwBinder asBinder() {
            return this;
        }
    }

    /**
     * Each transacting method builds a fresh request and reply, and releases the reply in finally
     * so it is freed even when transact or verifySuccess throws.
     */
    public static final class Proxy implements ISomcHookIndication {
        private IHwBinder mRemote;

        public Proxy(IHwBinder remote) {
            // Null is rejected here, so every later call on mRemote has a binder.
            Objects.requireNonNull(remote);
            this.mRemote = remote;
        }

        public IHwBinder asBinder() {
            return this.mRemote;
        }

        /**
         * Printing a Proxy makes a remote interfaceDescriptor call. If that call throws
         * RemoteException, a fixed name is returned instead.
         */
        public String toString() {
            try {
                return interfaceDescriptor() + "@Proxy";
            } catch (RemoteException unused) {
                return "[class or subclass of vendor.somc.hardware.radio@1.0::ISomcHookIndication]@Proxy";
            }
        }

        @Override
        public void somcHookRaw(int type, ArrayList<Byte> data) throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(ISomcHookIndication.kInterfaceName);
            request.writeInt32(type);
            request.writeInt8Vector(data);
            HwParcel reply = new HwParcel();
            try {
                // Flag 1 makes this a one-way transaction, so verifySuccess is not called and
                // nothing is read from reply.
                this.mRemote.transact(1, request, reply, 1);
                request.releaseTemporaryStorage();
            } finally {
                reply.release();
            }
        }

        @Override
        public ArrayList<String> interfaceChain() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                this.mRemote.transact(256067662, request, reply, 0);
                // Checks the status the Stub wrote first and throws on failure before the string
                // vector is read.
                reply.verifySuccess();
                request.releaseTemporaryStorage();
                return reply.readStringVector();
            } finally {
                reply.release();
            }
        }

        @Override
        public String interfaceDescriptor() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                this.mRemote.transact(256136003, request, reply, 0);
                reply.verifySuccess();
                request.releaseTemporaryStorage();
                return reply.readString();
            } finally {
                reply.release();
            }
        }

        @Override
        public ArrayList<byte[]> getHashChain() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                this.mRemote.transact(256398152, request, reply, 0);
                reply.verifySuccess();
                request.releaseTemporaryStorage();
                ArrayList<byte[]> arrayList = new ArrayList<>();
                // Reads the 16-byte vector header. The hash count is at offset 8, where the Stub's
                // onTransact puts it.
                HwBlob blob = reply.readBuffer(16);
                int count = blob.getInt32(8);
                // Reads count * 32 bytes of hash data embedded under the header at parent offset
                // 0, and the final true allows a null buffer. For a count of 2 this reads 64
                // bytes.
                HwBlob hashBlob = reply.readEmbeddedBuffer(count * 32, blob.handle(), 0, true);
                arrayList.clear();
                for (int index = 0; index < count; index++) {
                    // Copies each 32-byte slot into a new array, so the returned hashes do not
                    // depend on the reply after it is released.
                    byte[] hash = new byte[32];
                    long offset = index * 32;
                    long position = offset + 0;
                    for (int byteIndex = 0; byteIndex < 32; byteIndex++) {
                        hash[byteIndex] = hashBlob.getInt8(position);
                        position++;
                    }
                    arrayList.add(hash);
                }
                return arrayList;
            } finally {
                reply.release();
            }
        }

        @Override
        public void setHALInstrumentation() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                // One-way, so only the request is sent and reply stays empty.
                this.mRemote.transact(256462420, request, reply, 1);
                request.releaseTemporaryStorage();
            } finally {
                reply.release();
            }
        }

        @Override
        public boolean linkToDeath(IHwBinder.DeathRecipient deathRecipient, long cookie) {
            // Forwards to the wrapped binder, whereas Stub.linkToDeath only returns true.
            return this.mRemote.linkToDeath(deathRecipient, cookie);
        }

        @Override
        public void ping() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                this.mRemote.transact(256921159, request, reply, 0);
                // A status other than success makes ping throw; there is no payload to read.
                reply.verifySuccess();
                request.releaseTemporaryStorage();
            } finally {
                reply.release();
            }
        }

        @Override
        public DebugInfo getDebugInfo() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                this.mRemote.transact(257049926, request, reply, 0);
                reply.verifySuccess();
                request.releaseTemporaryStorage();
                DebugInfo debugInfo = new DebugInfo();
                // Reads the fields in the order Stub.onTransact writes them with writeToParcel.
                debugInfo.readFromParcel(reply);
                return debugInfo;
            } finally {
                reply.release();
            }
        }

        @Override
        public void notifySyspropsChanged() throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(IBase.kInterfaceName);
            HwParcel reply = new HwParcel();
            try {
                // One-way. The Stub branch for this code calls notifySyspropsChanged and sends no
                // reply.
                this.mRemote.transact(257120595, request, reply, 1);
                request.releaseTemporaryStorage();
            } finally {
                reply.release();
            }
        }

        @Override
        public boolean unlinkToDeath(IHwBinder.DeathRecipient deathRecipient) {
            return this.mRemote.unlinkToDeath(deathRecipient);
        }
    }
}
