/*
 * Runs Binder transactions in-process through the RemoteStub and RemoteProxy base classes, and a
 * broadcast through ReceiverCompat. EchoStub records each request code and string it receives;
 * EchoProxy writes the string into a request parcel and sends it with transactAndCheck or
 * transactOneWay. Passing the stub itself as the proxy's IBinder makes each transaction a direct
 * local call, so received can be checked right after the call returns.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IpcTest {

    static final class EchoStub extends RemoteStub {
        final List<String> received = new ArrayList<>();

        EchoStub() {
            super("test.IEcho");
        }

        @Override
        protected boolean handleRequest(int requestCode, Parcel data, Parcel reply, int flags) {
            received.add(requestCode + ":" + data.readString());
            // A request without a reply parcel is still recorded; a reply parcel, when given, gets
            // the no-exception header.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    static final class EchoProxy extends RemoteProxy {
        EchoProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        void send(String text) throws RemoteException {
            Parcel data = newRequestParcel();
            data.writeString(text);
            // Request code 7 goes through transactAndCheck, which declares RemoteException.
            transactAndCheck(7, data);
        }

        void post(String text) {
            Parcel data = newRequestParcel();
            data.writeString(text);
            // Request code 9 goes one-way and declares no exception.
            transactOneWay(9, data);
        }
    }

    @Test
    public void transactionReachesHandleRequestOnlyWithTheRightToken() throws RemoteException {
        EchoStub stub = new EchoStub();
        new EchoProxy(stub, "test.IEcho").send("hello");
        new EchoProxy(stub, "test.IEcho").post("later");
        assertEquals(List.of("7:hello", "9:later"), stub.received);
        try {
            // A proxy whose interface token differs from the stub's descriptor gets
            // SecurityException, and the stub records nothing, as the next assert shows.
            new EchoProxy(stub, "test.IOther").send("intruder");
            fail("a wrong interface token must be refused");
        } catch (SecurityException expected) {
        }
        assertEquals(List.of("7:hello", "9:later"), stub.received);
    }

    @Test
    public void registeredReceiverGetsTheBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        ReceiverCompat.registerReceiverCompat(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter("test.PING"));
        context.sendBroadcast(new Intent("test.PING"));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receiver
        // before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("test.PING"), actions);
    }
}
