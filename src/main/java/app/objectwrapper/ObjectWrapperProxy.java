package app.objectwrapper;

import android.os.IBinder;
import k7.a_2;

public final class ObjectWrapperProxy extends a_2
        implements ObjectWrapper
{

    /**
     * Package-private; asInterface creates it for binders from another process.
     */
    ObjectWrapperProxy(IBinder ibinder)
    {
        super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
