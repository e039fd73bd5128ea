/*
 * Adapts a javax TLS socket factory built around ArrisTrustManager to the Apache HttpClient
 * SSLSocketFactory type, so Apache connections check servers with that trust manager. The
 * constructor picks the platform factory by API level, the two createSocket overrides forward to
 * it, and connectSocket is refused.
 */
package com.brivivik.whs.util.network;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public class ArrisSSLSocketFactory extends SSLSocketFactory {
    //***************************************
    //* fields
    //***************************************
    private static final String TAG = ArrisSSLSocketFactory.class.getSimpleName();
    /**
     * Set once in the constructor; sockets come from this factory, not from the Apache parent.
     */
    private final javax.net.ssl.SSLSocketFactory mSocketFactory;

    /**
     * Returns null after logging when construction throws, so callers must check the result before
     * use.
     */
    public static SSLSocketFactory getDefault(int handshakeTimeoutMillis) {
        SSLSocketFactory sf = null;

        try {
            sf = new ArrisSSLSocketFactory(handshakeTimeoutMillis);
        } catch (Exception e) {
            Log.e(TAG, "failed to create Arris SSL Socket Factory", e);
        }
        return sf;
    }

    public ArrisSSLSocketFactory(int handshakeTimeoutMillis)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);

        TrustManager[] trustManagers = new TrustManager[1];
        trustManagers[0] = new ArrisTrustManager();

        // API 15 and up get a platform factory that applies handshakeTimeoutMillis; on API 14 and
        // below a plain TLS context is used and the timeout argument has no effect.
        if (Build.VERSION.SDK_INT > 14) {
            SSLCertificateSocketFactory sslsocketFactory = (SSLCertificateSocketFactory)
                    SSLCertificateSocketFactory.getDefault(handshakeTimeoutMillis);
            sslsocketFactory.setTrustManagers(trustManagers);
            mSocketFactory = sslsocketFactory;
        } else {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, trustManagers, null);
            mSocketFactory = sslcontext.getSocketFactory();
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host,
                               int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return mSocketFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the delegate factory.
        return mSocketFactory.createSocket();
    }

    // Not supported by this factory.
    @Override
    public Socket connectSocket(Socket s, String host, int port,
                                InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        throw new UnsupportedOperationException();
    }


}
