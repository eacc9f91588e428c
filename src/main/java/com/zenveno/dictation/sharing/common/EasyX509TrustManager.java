/*
 * Wraps the platform's standard X509 trust manager: client checks and the accepted issuers are
 * delegated to it, while server chains pass unchecked. The constructor picks the standard manager
 * from a TrustManagerFactory and fails if none is available, so every method can use it without a
 * null check.
 */
package com.zenveno.dictation.sharing.common;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for a profile whose SSL verification the user turned off: any server certificate
 * chain is accepted. The accepted issuers and client checks come from the default trust manager
 * built over the given key store (null: the system's).
 */
public class EasyX509TrustManager implements X509TrustManager {

    /**
     * The first X509TrustManager the factory offers. The constructor throws rather than leave it
     * null.
     */
    private X509TrustManager standardTrustManager = null;

    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        // The platform's default algorithm, the same one a plain SSL connection would use.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With a null key store, the factory uses the system's trusted certificates.
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        for (TrustManager trustmanager : trustmanagers) {
            if (trustmanager instanceof X509TrustManager) {
                standardTrustManager = (X509TrustManager) trustmanager;
                break;
            }
        }
        if (standardTrustManager == null) {
            // Reported as NoSuchAlgorithmException, so callers handle it like the factory's own
            // construction failures.
            throw new NoSuchAlgorithmException("no X509TrustManager available");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Client chains still get the full standard check and can throw CertificateException.
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    /**
     * Accepts every server certificate chain, since verification is turned off.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // For example, built with null this returns the system's trusted roots.
        return standardTrustManager.getAcceptedIssuers();
    }
}
