/*
 * Exercises the user utilities against the local server. The first test writes a PNG into the
 * app's files folder, uploads it through uploadPic with a live activity, waits on the listener for
 * the returned path, downloads that path, compares the bytes, and then checks that a file never
 * uploaded comes back empty. The second test signs a user up and logs in, logs out, saves an
 * out-of-date name on the device, marks a purchase as paid on the server and reruns the
 * application's onCreate. It then checks that the saved login is restored, refreshed from the
 * server, and that the purchase is recorded both in the preferences and on the AVOS user.
 */
package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertArrayEquals;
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
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    @Test
    public void anAvatarIsUploadedAndDownloadedBack() throws Exception {
        IEileenApplication app = Accounts.app();
        File file = new File(app.getFilesDir(), "avatar.png");
        // Any image resource serves as the upload payload; its bytes are kept to compare with the
        // download.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ieileen_start_coordinate.png"));
        Files.write(file.toPath(), png);
        // uploadPic takes an activity, so a real one is built and set up.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Results pass through atomic references; null means no answer yet, and the waits below
        // poll for a non-null value.
        final AtomicReference<String> path = new AtomicReference<String>();
        UserUtils.uploadPic(file.getPath(), "http://venus.service.example/api/index.php/common/user/avatar.json", screen,
                new UserUtils.OnUploadListener() {
                    public JsonObjectBaseAuthRequest onSuccess(String p) {
                        path.set(p);
                        return null;
                    }

                    public JsonObjectBaseAuthRequest onFail(String p) {
                        // A failure stores a marker instead of null, so the wait ends and the
                        // assertion message shows it.
                        path.set("failed");
                        return null;
                    }
                });
        TestSupport.idleUntil(() -> path.get() != null);
        // The returned path must lie under the server's upload location.
        assertTrue(path.get(), path.get().startsWith("http://venus.service.example/upload/"));

        final AtomicReference<byte[]> body = new AtomicReference<byte[]>();
        UserUtils.OnDownloadListener download = new UserUtils.OnDownloadListener() {
            public JsonObjectBaseAuthRequest onSuccess(InputStream in) {
                try {
                    body.set(in.readAllBytes());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return null;
            }

            public JsonObjectBaseAuthRequest onFail() {
                // A failure stores an empty array, so the wait ends and the result can be told
                // apart from a real body.
                body.set(new byte[0]);
                return null;
            }
        };
        UserUtils.downloadUserPic(path.get(), download);
        TestSupport.idleUntil(() -> body.get() != null);
        assertArrayEquals(png, body.get());
        // Cleared so the next wait lasts until the second download answers.
        body.set(null);
        // A file that was never uploaded must end in failure, seen here as zero bytes.
        UserUtils.downloadUserPic("http://venus.service.example/upload/none.jpg", download);
        TestSupport.idleUntil(() -> body.get() != null);
        assertEquals(0, body.get().length);
    }

    @Test
    public void theNextLaunchRestoresTheSavedLoginRefreshesItAndRunsThePurchaseCheck() {
        IEileenApplication app = Accounts.app();
        String phone = Accounts.newPhone();
        User user = Accounts.signUpOnServer(phone, "secret1", "Eileen");
        Accounts.logIn(phone, "secret1");
        // The session is dropped both on AVOS and in the application object, so the next launch
        // finds only what is saved on the device.
        AVUser.logOut();
        app.setUser(null);
        // the name stored on this device is older than the server's
        User stale = UserUtils.getUserInfoFromXml(app);
        stale.setName("Old");
        UserUtils.saveUserInfoIntoXml(app, stale);
        String goods = "973f1d758c666ff189d790c8eedc7325";
        // The server's paid flag is set for this user and goods id only for the launch, and
        // cleared in finally so later tests see it unpaid.
        LocalServer.setPaid(user.getUserid(), goods, true);
        try {
            // Reruns startup as a new launch would; the wait ends once the purchase flag reaches
            // the userInfo preferences.
            app.onCreate();
            TestSupport.idleUntil(() -> app.getSharedPreferences("userInfo", 0).getBoolean("isBuyIEileen", false));
        } finally {
            LocalServer.setPaid(user.getUserid(), goods, false);
        }
        // The restored user is the signed-up one, and the name is refreshed from the server in
        // both the app and the saved XML.
        assertEquals(user.getUserid(), UserUtils.getUserFromApplication(app).getUserid());
        assertEquals(phone, UserUtils.getUserFromApplication(app).getPhone());
        assertEquals("Eileen", UserUtils.getUserFromApplication(app).getName());
        assertEquals("Eileen", UserUtils.getUserInfoFromXml(app).getName());
        assertTrue(UserUtils.isBuy(app));
        // AVOS is logged in again as the same user, and its purchase field is set as well.
        assertEquals(user.getUserid(), AVUser.getCurrentUser().getUsername());
        assertEquals("YES", AVUser.getCurrentUser().getString("io_yuedu_iEileen_tymPurchase"));
    }
}
