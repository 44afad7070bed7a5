package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy: writes the interface token into new requests and sends
 * transactions to the remote binder, releasing the parcels afterwards.
 */
public class RemoteProxy implements IInterface {

    /**
     * Set once and never replaced; every transaction from this proxy goes to this binder.
     */
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Every request must start with the interface token, because the stub checks it before reading
     * anything else. The transact methods recycle the parcel, so callers must not use it after
     * sending.
     */
    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends a two-way transaction with the given request code and rethrows any exception
     * written into the reply.
     */
    protected final void transactAndCheck(int requestCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(requestCode, data, reply, 0);
            reply.readException();
        } finally {
            // The request is recycled here as well as the reply, even when transact throws.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends a one-way transaction with the given request code.
     */
    protected final void transactOneWay(int requestCode, Parcel data) {
        try {
            remote.transact(requestCode, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException ex) {
            throw sneakyThrow(ex);
        } finally {
            data.recycle();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the checked exception passes through undeclared. The
        // RuntimeException return type lets callers write throw, so the compiler sees the branch
        // end.
        throw (T) thrown;
    }
}
