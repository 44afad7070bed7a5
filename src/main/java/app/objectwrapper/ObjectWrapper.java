/*
 * Binder interface glue for the IObjectWrapper descriptor. asInterface returns the local object
 * when the binder lives in this process, otherwise wraps the binder in ObjectWrapperProxy, and
 * returns null for a null binder.
 */
package app.objectwrapper;

import android.os.IBinder;
import android.os.IInterface;
import app.ipc.RemoteStub;

public interface ObjectWrapper extends IInterface
{
    public abstract static class ObjectWrapperStub extends RemoteStub
            implements ObjectWrapper
    {

        public static ObjectWrapper asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            // The local lookup matches only if this descriptor equals the one the stub constructor
            // registers.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(localInterface instanceof ObjectWrapper)
                return (ObjectWrapper)localInterface;
            else
                return new ObjectWrapperProxy(binder);
        }

        public ObjectWrapperStub()
        {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
    }

}
