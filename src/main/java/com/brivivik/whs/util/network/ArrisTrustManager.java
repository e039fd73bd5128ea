/*
 * Decides whether a server certificate chain is accepted, in a fixed order: argument checks, an
 * RSA auth type check, the platform's default X509 trust check, then a comparison of the leaf
 * certificate's public key against a pinned value or a key override stored in preferences. Any
 * failing step throws and stops the rest, so the pin comparison runs only after the platform check
 * passes.
 */
package com.brivivik.whs.util.network;

import android.os.Build;

import com.brivivik.whs.app.MoxiSharedPreferences;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class ArrisTrustManager implements X509TrustManager {
    // THE pinned public key. A constant String of characters that do not change.
    private static final String ARRIS_PUB_KEY = "30820122300d06092a864886f70d01010105000382010f003082010a02820101009a91e855e6f132102fadb0cd2b6dfd11f642f3f9de7bd1340fb806b66299e5a1d9485e23e4156acf7e4a2cc8acf563d64fe5f4be6011300181b1ada7b0ce10b1029b682393ccf65a1ed217a858fb5dfab9208857198bca1f7b0042e9123cd8426dac14104dc7eee21657ebe1cc11651977abbd30795d7cabc199cf9bba07ab5be81b2dec023904b1be0677ea7f25d96b6111c5450dce203a6c5e817b07173baccd6c1bf62b8d5d5ac646aa178122fa78cd5bd3d40fc5249311db842c0d6f6083e0794a7cce068d8d7da0b4adfdea4e722b603740ca06e18041be396b91c819ab909a8b38b79f9c77ebba9d4c32ce2489b43e999fa6c22d0d67fa0e7eb2334bc70203010001";

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType)
    throws CertificateException {
        // use input argument: chain to get the Server's X509Certificate object
        if (null == chain) {
            // Null and empty chains raise IllegalArgumentException, not CertificateException, so a
            // catch of CertificateException alone does not see them.
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // Perform customary SSL/TLS checks
        if (android.os.Build.VERSION.SDK_INT >= 19 ) {
            // From API 19 only the exact auth type RSA passes, so ECDHE_RSA is rejected there.
            if (null == authType || !authType.equalsIgnoreCase("RSA")) {
                throw new CertificateException("checkServerTrusted: AuthType is not RSA " +
                    "authType: " + authType);
            }
        } else {
            // Below API 19, names ending in _RSA are also accepted: ECDHE_RSA passes, ECDHE_ECDSA
            // fails.
            if ((null == authType)
                    || (!(authType.equalsIgnoreCase("RSA") || authType.toUpperCase().
                    endsWith("_RSA")))) {
                throw new CertificateException("checkServerTrusted: AuthType is not " +
                    "any RSA authType: " + authType);
            }
        }

        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance("X509");
            // A null KeyStore loads the platform's default trust anchors; each returned manager
            // must accept the chain.
            tmf.init((KeyStore)null);
            for(TrustManager trustManager: tmf.getTrustManagers()) {
                ((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateExpiredException ce) {
            // Listed before the general catch so expiry keeps its own exception type, though the
            // original message is replaced.
            throw new CertificateExpiredException("Certificate has expired");
        } catch (Exception e) {
            throw new CertificateException(e);
        }

        // Only the leaf certificate's key is pinned; the rest of the chain is covered by the
        // platform check above.
        String pubkey = getEncodedPublicKey(chain[0]);
        if (!ARRIS_PUB_KEY.equalsIgnoreCase(pubkey)) {
            // Does the public key match our MSO server certificate?
            if (!msoCertificateMatches(pubkey)) {
                // Arris key did not match nor did our msoserver parameter
                throw new CertificateException("checkServerTrusted: key[0] does not match pinned value");
            }
        }
    }

    private boolean msoCertificateMatches(String pubkey) {
        // Read on every check, so a changed override applies to the next handshake; an absent
        // value gives false.
        String msoCertKey = MoxiSharedPreferences.getInstance().getString("mso_pubkey_override", null);
        return msoCertKey != null && msoCertKey.equalsIgnoreCase(pubkey);
    }

    private String getEncodedPublicKey(X509Certificate serverCert) {
        RSAPublicKey pubKey = (RSAPublicKey) serverCert.getPublicKey();
        byte[] encodedBytes = pubKey.getEncoded();
        // Signum 1 reads the bytes as unsigned, and leading zero bytes vanish from the hex, e.g.
        // {0x00, 0x1A, 0xFF} becomes 1aff.
        BigInteger bi = new BigInteger(1, encodedBytes);
        return bi.toString(16);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] arg0, String arg1)
    throws CertificateException {
        //not used
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        //not used
        return null;
    }
}
