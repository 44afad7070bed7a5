/*
 * An SSLSocket with no network behind it. The four extension methods only store into or return
 * public fields, and every SSLSocket override does nothing or returns an empty array, false/true
 * defaults or null. Tests call the code under test with it, then read the fields to see what was
 * set, or preset alpnSelected to control what is read back.
 */
package com.google.android.gms.org.conscrypt;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Test fixture: a socket of the Play services TLS provider as OkHttp's socket adapters see it
 * (class in this package, OpenSSLSocketImpl with the TLS extension methods), recording what it is
 * given.
 */
public class OpenSSLSocketImpl extends SSLSocket {
    /**
     * Stays false until setUseSessionTickets is called, so false means the method was never
     * reached.
     */
    public boolean useSessionTickets;
    public String hostname;
    /**
     * Stores the array reference as given, with no copy and no parsing.
     */
    public byte[] alpnProtocols;
    /**
     * Set directly by tests, and null until then, which is what getAlpnSelectedProtocol returns if
     * nothing is selected.
     */
    public byte[] alpnSelected;

    public void setUseSessionTickets(boolean use) { useSessionTickets = use; }
    public void setHostname(String name) { hostname = name; }
    public void setAlpnProtocols(byte[] protocols) { alpnProtocols = protocols; }
    public byte[] getAlpnSelectedProtocol() { return alpnSelected; }

    @Override public String[] getSupportedCipherSuites() { return new String[0]; }
    @Override public String[] getEnabledCipherSuites() { return new String[0]; }
    @Override public void setEnabledCipherSuites(String[] suites) { }
    @Override public String[] getSupportedProtocols() { return new String[0]; }
    @Override public String[] getEnabledProtocols() { return new String[0]; }
    @Override public void setEnabledProtocols(String[] protocols) { }
    /**
     * There is no session, because no handshake ever runs.
     */
    @Override public SSLSession getSession() { return null; }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { }
    /**
     * Does nothing, so no connection or handshake happens.
     */
    @Override public void startHandshake() { }
    @Override public void setUseClientMode(boolean mode) { }
    @Override public boolean getUseClientMode() { return true; }
    @Override public void setNeedClientAuth(boolean need) { }
    @Override public boolean getNeedClientAuth() { return false; }
    @Override public void setWantClientAuth(boolean want) { }
    @Override public boolean getWantClientAuth() { return false; }
    @Override public void setEnableSessionCreation(boolean flag) { }
    @Override public boolean getEnableSessionCreation() { return true; }
}
