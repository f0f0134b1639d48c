package com.midevo.ieileen.app;

import java.net.ProxySelector;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Android's own DefaultHttpClient routes through the system proxy (http.proxyHost), as the app
 * expects; the Maven httpclient 4.5 used on the JVM does not, so this gives it Android's planner.
 * robolectric.properties registers it for every run.
 */
@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
public class ShadowSystemProxyHttpClient {
    @RealObject
    private AbstractHttpClient real;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(real.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
    }
}
