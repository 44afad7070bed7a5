package app.objectwrapper;

import android.os.IBinder;
import android.os.IInterface;
import app.ipc.RemoteStub;

public interface ObjectWrapper extends IInterface
{
    public abstract static class ObjectWrapperStub extends RemoteStub
            implements ObjectWrapper
    {

        /**
         * Null binder yields null; a binder in this process returns its own object, and any other
         * binder gets a proxy.
         */
        public static ObjectWrapper asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(iinterface instanceof ObjectWrapper)
                return (ObjectWrapper)iinterface;
            else
                return new ObjectWrapperProxy(ibinder);
        }

        public ObjectWrapperStub()
        {
            // Same descriptor that asInterface queries.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
    }

}
