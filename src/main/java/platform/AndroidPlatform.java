/*
 * Supplies OkHttp's Platform hooks on Android 10 and later by delegating TLS work to a list of
 * socket adapters. The constructor builds that list once, in a fixed order, keeping only adapters
 * whose isSupported returns true. configureTlsExtensions and getSelectedProtocol each scan the
 * list for the first adapter whose matchesSocket accepts the socket and hand the call to it.
 * Certificate chain cleaning prefers AndroidCertificateChainCleaner, cleartext checks go to
 * NetworkSecurityPolicy, and Companion.createIfSupported builds an instance only when the static
 * supported flag is true.
 */
package platform;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.Android10SocketAdapter;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.tls.CertificateChainCleaner;

public final class AndroidPlatform extends Platform {
  public static final Companion Companion = new Companion(null);
  /**
   * Computed once when the class loads: true only on Android with SDK_INT at least Q, which is API
   * level 29.
   */
  private static final boolean supported = Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  /**
   * Fixed after construction; if it ends up empty, both TLS calls find no match and do nothing or
   * return null.
   */
  private final List<SocketAdapter> providers;

  public AndroidPlatform() {
    SocketAdapter candidate;
    final ArrayList<SocketAdapter> arrayList = new ArrayList<>();
    // List order matters: the TLS calls use the first kept adapter whose matchesSocket accepts the socket.
    SocketAdapter[] list = new SocketAdapter[]{Android10SocketAdapter.Companion.buildIfSupported(), new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory()), new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory()), new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory())};
    // listOfNotNull drops the first entry when Android10SocketAdapter.buildIfSupported returns
    // null, so a null is never asked isSupported.
    final Iterator<SocketAdapter> iterator = CollectionsKt.listOfNotNull(list).iterator();
    // Keep only the socket adapters that are supported on this device.
    while (iterator.hasNext()) {
      candidate = iterator.next();
      // Adapters whose isSupported returns false are dropped for the life of this instance.
      if (candidate.isSupported()) {
        arrayList.add(candidate);
      }
    }
    this.providers = arrayList;
  }

  public static final boolean isSupported() {
    return AndroidPlatform.supported;
  }

  @Override
  public CertificateChainCleaner buildCertificateChainCleaner(final X509TrustManager x509TrustManager) {
    // This falls back to the base implementation when AndroidCertificateChainCleaner is not supported.
    CertificateChainCleaner cleaner = AndroidCertificateChainCleaner.Companion.buildIfSupported(x509TrustManager);
    if (cleaner == null) {
      cleaner = super.buildCertificateChainCleaner(x509TrustManager);
    }
    return cleaner;
  }

  @Override
  public void configureTlsExtensions(final SSLSocket sslSocket, final String hostname, final List<Protocol> protocols) {
    SocketAdapter candidate;
    final Iterator<SocketAdapter> iterator = this.providers.iterator();
    // Use the first socket adapter that matches the socket.
    while (true) {
      if (iterator.hasNext()) {
        candidate = iterator.next();
        if (candidate.matchesSocket(sslSocket)) {
          break;
        }
        continue;
      }
      else {
        candidate = null;
        break;
      }
    }
    // With no matching adapter, configureTlsExtensions does nothing and getSelectedProtocol returns null.
    if (candidate != null) {
      candidate.configureTlsExtensions(sslSocket, hostname, protocols);
    }
  }

  @Override
  public String getSelectedProtocol(final SSLSocket sslSocket) {
    SocketAdapter candidate;

    // Same first-match search as configureTlsExtensions, so both calls use the same adapter for a
    // socket as long as matchesSocket gives the same answer.
    final Iterator<SocketAdapter> iterator = this.providers.iterator();
    while (true) {
      if (iterator.hasNext()) {
        candidate = iterator.next();
        if (candidate.matchesSocket(sslSocket)) {
          break;
        }
        continue;
      }
      else {
        candidate = null;
        break;
      }
    }
    String selectedProtocol;
    if (candidate != null) {
      selectedProtocol = candidate.getSelectedProtocol(sslSocket);
    }
    else {
      selectedProtocol = null;
    }
    return selectedProtocol;
  }

  /**
   * The hostname goes straight to the NetworkSecurityPolicy singleton, so the app's network
   * security configuration decides per host.
   */
  @Override
  public boolean isCleartextTrafficPermitted(final String hostname) {
    // The decision for the host is delegated to the platform NetworkSecurityPolicy.
    return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * The marker argument is ignored; this constructor only delegates to the private one so the
     * static Companion field can be created.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final Platform createIfSupported() {
      Platform instance;
      // Returns null instead of throwing on unsupported devices, so callers must check the result
      // before use.
      if (this.isSupported()) {
        instance = new AndroidPlatform();
      }
      else {
        instance = null;
      }
      return instance;
    }

    public final boolean isSupported() {
      return AndroidPlatform.isSupported();
    }
  }
}
