package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.security.NetworkSecurityPolicy;

import com.google.android.gms.org.conscrypt.OpenSSLSocketImpl;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import okhttp3.Protocol;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.tls.BasicCertificateChainCleaner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidPlatformTest {

    @Test
    public void supportTlsCleartextAndChainCleaner() throws Exception {
        // Support is decided once, when the class loads (so all cases share this one test): pretend
        // to be on Android's runtime then.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            assertTrue(AndroidPlatform.isSupported());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        AndroidPlatform platform = (AndroidPlatform) AndroidPlatform.Companion.createIfSupported();

        OpenSSLSocketImpl socket = new OpenSSLSocketImpl();
        platform.configureTlsExtensions(socket, "example.com", Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        assertTrue(socket.useSessionTickets);
        assertEquals("example.com", socket.hostname);
        assertArrayEquals("\u0002h2\u0008http/1.1".getBytes("UTF-8"), socket.alpnProtocols);
        socket.alpnSelected = "h2".getBytes("UTF-8");
        assertEquals("h2", platform.getSelectedProtocol(socket));

        // The same socket type from another package matches no adapter: nothing set or selected.
        OpenSSLSocketImpl other = new OpenSSLSocketImpl() { };
        other.alpnSelected = socket.alpnSelected;
        platform.configureTlsExtensions(other, "example.com", Collections.singletonList(Protocol.HTTP_2));
        assertFalse(other.useSessionTickets);
        assertNull(other.hostname);
        assertNull(other.alpnProtocols);
        assertNull(platform.getSelectedProtocol(other));

        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        assertFalse(platform.isCleartextTrafficPermitted("example.com"));
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        assertTrue(platform.isCleartextTrafficPermitted("example.com"));

        assertTrue(platform.buildCertificateChainCleaner(new ExtendedTrustManager()) instanceof AndroidCertificateChainCleaner);
        assertTrue(platform.buildCertificateChainCleaner(new PlainTrustManager()) instanceof BasicCertificateChainCleaner);
    }

    public static class PlainTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    /** Has the host-aware check that Android's X509TrustManagerExtensions needs. */
    public static class ExtendedTrustManager extends PlainTrustManager {
        public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) {
            return Arrays.asList(chain);
        }
    }
}
