package com.brarinix.fenrinia.api.r;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Subclass of DefaultHttpClient that registers its own http and https schemes
 * by overriding the createClientConnectionManager() method.
 *
 * @see org.apache.http.impl.client.DefaultHttpClient
 */
final class AllowAllHttpClient extends DefaultHttpClient {

    /**
     * DefaultHttpClient calls this when it builds its connection manager. It registers plain http
     * on port 80 and https on port 443.
     */
    @Override
    protected final ClientConnectionManager createClientConnectionManager() {

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        PlainSocketFactory psf = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", psf, 80));

        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        // The https scheme uses the library's default SSL socket factory with the
        // browser-compatible hostname verifier set on it.
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);

        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        HttpParams params = getParams();
        // SingleClientConnManager holds one connection at a time, so a client instance serves one
        // request at a time.
        return new SingleClientConnManager(params, schemeRegistry);
    }
}
