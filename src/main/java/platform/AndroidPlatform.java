package platform;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import sc.c0_2;

public final class AndroidPlatform extends cd.k_2 {
  public static final Companion Companion = new Companion(null);
  /**
   * This is evaluated once at class load and needs both the base check and API level 29 or higher.
   */
  private static final boolean supported = cd.k_2.c.h() && Build.VERSION.SDK_INT >= 29;
  private final List<dd.k_2> providers;

  public AndroidPlatform() {
    Object candidate;
    final ArrayList arrayList = new ArrayList();
    // List order matters: e and h use the first kept adapter whose a accepts the socket.
    dd.k_2[] list = new dd.k_2[]{dd.a_2.a.a(), new dd.j_2(dd.f_2.g.d()), new dd.j_2(dd.i_2.b.a()), new dd.j_2(dd.g_2.b.a())};
    final Iterator iterator = wb.j_2.i(list).iterator();
    // Keep only the socket adapters that are supported on this device.
    while (iterator.hasNext()) {
      candidate = iterator.next();
      // Adapters whose f returns false are dropped for the life of this instance.
      if (((dd.k_2)candidate).f()) {
        arrayList.add(candidate);
      }
    }
    this.providers = (List)arrayList;
  }

  public static final boolean isSupported() {
    return AndroidPlatform.supported;
  }

  @Override
  public fd.c_2 c(final X509TrustManager x509TrustManager) {
    // This falls back to the base implementation when dd.b_2.d.a returns null.
    fd.c_2 cleaner = dd.b_2.d.a(x509TrustManager);
    if (cleaner == null) {
      cleaner = super.c(x509TrustManager);
    }
    return cleaner;
  }

  @Override
  public void e(final SSLSocket sslSocket, final String s, final List<? extends c0_2> list) {
    Object candidate;
    final Iterator iterator = this.providers.iterator();
    // Use the first socket adapter that matches the socket.
    while (true) {
      if (iterator.hasNext()) {
        candidate = iterator.next();
        if (((dd.k_2)candidate).a(sslSocket)) {
          break;
        }
        continue;
      }
      else {
        candidate = null;
        break;
      }
    }
    final dd.k_2 socketAdapter = (dd.k_2)candidate;
    // With no matching adapter, e does nothing and h returns null.
    if (socketAdapter != null) {
      socketAdapter.h(sslSocket, s, list);
    }
  }

  @Override
  public String h(final SSLSocket sslSocket) {
    Object candidate;

    final Iterator iterator = this.providers.iterator();
    while (true) {
      if (iterator.hasNext()) {
        candidate = iterator.next();
        if (((dd.k_2)candidate).a(sslSocket)) {
          break;
        }
        continue;
      }
      else {
        candidate = null;
        break;
      }
    }
    final dd.k_2 socketAdapter = (dd.k_2)candidate;
    String selectedProtocol;
    if (socketAdapter != null) {
      selectedProtocol = socketAdapter.g(sslSocket);
    }
    else {
      selectedProtocol = null;
    }
    return selectedProtocol;
  }

  @Override
  public boolean j(final String s) {
    // The decision for host s is delegated to the platform NetworkSecurityPolicy.
    return cd.a_2.a(NetworkSecurityPolicy.getInstance(), s);
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * The marker is ignored, and this only delegates to the private constructor.
     */
    public Companion(hc.g_2 marker) {
      this();
    }

    /**
     * Returns null when unsupported, so callers must handle the absent platform.
     */
    public final cd.k_2 createIfSupported() {
      Object instance;
      if (this.isSupported()) {
        instance = new AndroidPlatform();
      }
      else {
        instance = null;
      }
      return (cd.k_2)instance;
    }

    public final boolean isSupported() {
      return AndroidPlatform.isSupported();
    }
  }
}
