/*
 * Client-side proxy for a remote IObjectWrapper binder; its package-private constructor limits
 * creation to this package, as in ObjectWrapperStub.asInterface.
 */
package app.objectwrapper;

import android.os.IBinder;
import app.ipc.RemoteProxy;

public final class ObjectWrapperProxy extends RemoteProxy
        implements ObjectWrapper
{

    ObjectWrapperProxy(IBinder binder)
    {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
