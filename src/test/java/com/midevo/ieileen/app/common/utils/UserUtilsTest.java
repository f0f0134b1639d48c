package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.Accounts;
import com.midevo.ieileen.app.common.model.JsonObjectBaseAuthRequest;
import com.midevo.ieileen.app.common.model.User;

import java.io.File;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    /**
     * Android's own DefaultHttpClient routes through the system proxy (http.proxyHost), as the app
     * expects; the Maven httpclient 4.5 used on the JVM does not, so this gives it Android's planner.
     * A test using it runs in a sandbox of its own, with its own local server, so it puts the proxy
     * back to the other sandboxes' server when it ends.
     */
    @Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
    public static class ShadowSystemProxyHttpClient {
        @RealObject
        private AbstractHttpClient real;

        @Implementation
        protected HttpRoutePlanner createHttpRoutePlanner() {
            return new ProxySelectorRoutePlanner(real.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
        }
    }

    @Test
    @Config(shadows = ShadowSystemProxyHttpClient.class)
    public void anAvatarIsUploadedAndDownloadedBack() throws Exception {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        try {
            uploadAndDownload();
        } finally {
            if (port != null) {
                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", port);
            }
        }
    }

    private void uploadAndDownload() throws Exception {
        IEileenApplication app = Accounts.app();
        File file = new File(app.getFilesDir(), "avatar.jpg");
        Files.write(file.toPath(), "avatar-bytes".getBytes(StandardCharsets.UTF_8));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> path = new AtomicReference<String>();
        UserUtils.uploadPic(file.getPath(), "http://venus.service.example/api/index.php/common/user/avatar.json", screen,
                new UserUtils.OnUploadListener() {
                    public JsonObjectBaseAuthRequest onSuccess(String p) {
                        path.set(p);
                        return null;
                    }

                    public JsonObjectBaseAuthRequest onFail(String p) {
                        path.set("failed");
                        return null;
                    }
                });
        TestSupport.idleUntil(() -> path.get() != null);
        assertTrue(path.get(), path.get().startsWith("http://venus.service.example/upload/"));

        final AtomicReference<String> body = new AtomicReference<String>();
        UserUtils.OnDownloadListener download = new UserUtils.OnDownloadListener() {
            public JsonObjectBaseAuthRequest onSuccess(InputStream in) {
                body.set(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                return null;
            }

            public JsonObjectBaseAuthRequest onFail() {
                body.set("failed");
                return null;
            }
        };
        UserUtils.downloadUserPic(path.get(), download);
        TestSupport.idleUntil(() -> body.get() != null);
        assertTrue(body.get(), body.get().contains("avatar-bytes"));
        body.set(null);
        UserUtils.downloadUserPic("http://venus.service.example/upload/none.jpg", download);
        TestSupport.idleUntil(() -> body.get() != null);
        assertEquals("failed", body.get());
    }

    @Test
    public void theNextLaunchRestoresTheSavedLoginAndRunsThePurchaseCheck() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        User user = Accounts.signUpOnServer(phone, "secret1", "Eileen");
        Accounts.logIn(phone, "secret1");
        AVUser.logOut();
        app.setUser(null);
        String goods = "973f1d758c666ff189d790c8eedc7325";
        LocalServer.setPaid(user.getUserid(), goods, true);
        try {
            app.onCreate();
            TestSupport.idleUntil(() -> app.getSharedPreferences("userInfo", 0).getBoolean("isBuyIEileen", false));
        } finally {
            LocalServer.setPaid(user.getUserid(), goods, false);
        }
        assertEquals(user.getUserid(), UserUtils.getUserFromApplication(app).getUserid());
        assertEquals(phone, UserUtils.getUserFromApplication(app).getPhone());
        assertTrue(UserUtils.isBuy(app));
        assertEquals(user.getUserid(), AVUser.getCurrentUser().getUsername());
        assertEquals("YES", AVUser.getCurrentUser().getString("io_yuedu_iEileen_tymPurchase"));
    }
}
