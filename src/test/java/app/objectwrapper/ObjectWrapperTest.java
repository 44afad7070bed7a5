/*
 * Checks the three results of ObjectWrapperStub.asInterface: null for null, the same object for a
 * local ObjectWrapperStub, and otherwise an ObjectWrapperProxy around the given binder.
 */
package app.objectwrapper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectWrapperTest {

    @Test
    public void asInterfaceGivesNullTheLocalStubOrAProxy() {
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));

        ObjectWrapper.ObjectWrapperStub stub = new ObjectWrapper.ObjectWrapperStub() {
            @Override
            protected boolean handleRequest(int requestCode, Parcel data, Parcel reply, int flags) {
                return false;
            }
        };
        assertSame(stub, ObjectWrapper.ObjectWrapperStub.asInterface(stub));

        // A plain Binder is no ObjectWrapperStub, so asInterface wraps it and asBinder returns
        // that same Binder.
        Binder remote = new Binder();
        ObjectWrapper proxy = ObjectWrapper.ObjectWrapperStub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        assertSame(remote, proxy.asBinder());
    }
}
