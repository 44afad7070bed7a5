package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder base for service implementations. Checks the interface token of ordinary
 * transactions, lets {@link Binder} handle the system codes above 0x00FFFFFF, and then
 * delegates to {@link #handleRequest(int, Parcel, Parcel, int)}.
 */
public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    public final IBinder asBinder() {
        return this;
    }

    public final boolean onTransact(int requestCode, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Ordinary codes must carry this interface's token; enforceInterface throws on a mismatch,
        // so handleRequest only sees requests meant for it.
        if (requestCode <= 0x00FFFFFF) {
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(requestCode, data, reply, flags)) {
            return true;
        }
        return handleRequest(requestCode, data, reply, flags);
    }

    protected abstract boolean handleRequest(int requestCode, Parcel data, Parcel reply, int flags)
            throws RemoteException;
}
