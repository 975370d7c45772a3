/*
 * HTTP client whose HTTPS connections check servers against certificates from a keystore bundled
 * as a raw resource. The base client calls createClientConnectionManager when it first needs a
 * connection manager, after the constructor has stored the context used to open that resource.
 */
package com.fennovo.net;

import android.content.Context;

import com.fennovo.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class WlanHttpClient extends DefaultHttpClient {

    final Context context;

    public WlanHttpClient(Context context) {
        this.context = context;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));
        // SingleClientConnManager serves one connection at a time.
        return new SingleClientConnManager(getParams(), registry);
    }

    private SSLSocketFactory createSslSocketFactory() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.wlanmap);
            try {
                keyStore.load(in, "password".toCharArray());
            } finally {
                in.close();
            }
            // The single keystore argument is used as the trust store; strict verification also
            // requires the host name to match the certificate.
            SSLSocketFactory factory = new SSLSocketFactory(keyStore);
            factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            // Any load failure becomes an AssertionError, an unchecked error, so no connection
            // manager is built.
            throw new AssertionError(e);
        }
    }
}
