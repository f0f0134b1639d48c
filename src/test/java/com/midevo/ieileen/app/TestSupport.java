package com.midevo.ieileen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import localserver.LocalServer;

/** What the tests share: the local server as the app's backend, media info for MediaPlayer, and waiting on the main looper. */
public final class TestSupport {

    private static LocalServer server;
    private static String port;

    private TestSupport() {
    }

    /** Starts the local server once per class loader and points the app's http traffic at it. */
    public static synchronized LocalServer server() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // nineoldandroids keeps running animations per thread; a former test's leftovers (their frames
        // dropped with its looper queue) would keep new animations from getting frames
        ValueAnimator.clearAllAnimations();
        if (server == null) {
            try {
                server = LocalServer.startAsProxy();
                port = System.getProperty("http.proxyPort");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // a test in another sandbox (another graphics mode) started its own server and took the JVM-wide proxy
        System.setProperty("http.proxyPort", port);
        return server;
    }

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an IntentService's onHandleIntent as a start would, then waits for the plain threads it started. */
    public static void handleIntent(Class<? extends IntentService> service) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildIntentService(service).create().handleIntent();
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().matches("Thread-\\d+")) {
                    t.join(15000);
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
