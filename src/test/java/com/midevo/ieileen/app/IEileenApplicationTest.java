/*
 * Checks what the application does when the process starts, with online parameters written to a
 * temporary JSON file before the class runs. The file holds an advertisement valid from one day
 * ago to one day ahead and four resource packs. Each test starts from a fresh database slot and no
 * unpacked share picture, and puts both back afterwards. runStartedService drains the
 * started-service queue up to one service, then runs that service through TestSupport.
 */
package com.midevo.ieileen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.avos.avoscloud.AVOSCloud;
import com.midevo.ieileen.app.common.activity.AdvertisementActivity;
import com.midevo.ieileen.app.common.service.DownloadPicIntentService;
import com.midevo.ieileen.app.common.service.UpdateAdvertisementService;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What the process start does, and where the online parameters it receives lead: advertisements and resource packs. */
@RunWith(RobolectricTestRunner.class)
public class IEileenApplicationTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private static File config;

    private IEileenApplication app;
    private Field dbInstance;
    private Object sharedDb;

    /**
     * Formats the current time plus offset; time(-DAY) and time(DAY) put now inside the
     * advertisement's period.
     */
    private static String time(long offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Builds one pack entry; for example pack(2, "main_v2") names main_v2.zip at the pack path
     * ending in main_v2.zip.
     */
    private static JSONObject pack(int version, String name) throws Exception {
        return new JSONObject().put("min", 0).put("max", 1000).put("version", version).put("downloadName", name + ".zip")
                .put("downloadUrl", "http://media.example/pack/iEileen/android/img_pack/" + name + ".zip");
    }

    // the online parameters must be there before the application starts, as the online service gives them
    @BeforeClass
    public static void onlineParameters() throws Exception {
        JSONObject main = new JSONObject().put("start_time", time(-DAY)).put("end_time", time(DAY))
                .put("image_url", "http://files.example/adv/main.png").put("link_url", "http://home.example/")
                .put("show_type", "image").put("times", 3);
        JSONObject adv = new JSONObject().put("version", "7").put("advertisement", new JSONObject().put("Main", main));
        // Only the main pack has a positive version (2), which is the version
        // newerMainPackFetchedAtStartReplacesTheShippedPictures expects stored.
        JSONObject packs = new JSONObject().put("main", pack(2, "main_v2")).put("manuscript", pack(-1, "Lust_v1.1.1"))
                .put("gallery", pack(-1, "gallery_v1.1.1")).put("marshal", pack(-1, "tanLust_v1.1.1"));
        config = File.createTempFile("avos_config", ".json");
        // Each parameter value is itself a JSON string wrapping a data object, so the file is a
        // JSON object of JSON strings.
        Files.write(config.toPath(), new JSONObject().put("adv_json", new JSONObject().put("data", adv).toString())
                .put("update_json", new JSONObject().put("data", packs).toString()).toString().getBytes(StandardCharsets.UTF_8));
        // Cleared, and the file deleted, in noOnlineParameters once the class is done.
        System.setProperty("avos.config", config.getPath());
    }

    @AfterClass
    public static void noOnlineParameters() {
        System.clearProperty("avos.config");
        config.delete();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = IEileenApplication.getInstance();
        // the database helper outlives a test: this test starts from a new install's database and puts the shared one back after
        dbInstance = DBHelper.class.getDeclaredField("db");
        dbInstance.setAccessible(true);
        sharedDb = dbInstance.get(null);
        dbInstance.set(null, null);
        // Deleted before and after each test, so the compared picture can only come from this
        // test's pack.
        new File(App.SDCARD_PATH + "main/share.png").delete();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the instance saved in setUp, so later tests see the shared database again.
        dbInstance.set(null, sharedDb);
        new File(App.SDCARD_PATH + "main/share.png").delete();
    }

    /** Runs the service the application started, as Android would, and waits for its threads. */
    private void runStartedService(Class<? extends IntentService> expected) {
        // Idling the main looper first lets the service starts the application posted take place.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips other started services until the expected one; if it was never started, the queue
        // returns null and the test ends with a NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(expected.getName()));
        TestSupport.handleIntent(expected);
    }

    @Test
    public void startPreparesFoldersAndTheOnlineParametersStartBothServicesOnce() {
        assertTrue(new File(App.SDCARD_PATH + "cache").isDirectory());
        assertNotNull(app.getTypeFaceSiYuan());

        shadowOf(Looper.getMainLooper()).idle();
        // The advertisement service is started before the picture service.
        assertEquals(UpdateAdvertisementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DownloadPicIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the parameters arrive again later: nothing more is started
        AVOSCloud.initialize(app, "YOUR_AVOS_APP_ID", "YOUR_AVOS_APP_KEY");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void advertisementFetchedAtStartShowsOnTheHomeScreen() {
        runStartedService(UpdateAdvertisementService.class);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the advertisement stored, the home screen opens AdvertisementActivity on setup,
        // marked with the image show type.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("advertisement", intent.getStringExtra("openType"));
        assertEquals("image", intent.getStringExtra("showType"));
        ActivityController<AdvertisementActivity> ad = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup();
        // A non-null drawable shows the advertised image was loaded into the view.
        assertNotNull(((ImageView) ad.get().findViewById(R.id.img_advertisement)).getDrawable());
        ad.get().findViewById(R.id.tv_advertisement_close).performClick();
        assertTrue(ad.get().isFinishing());
    }

    @Test
    public void newerMainPackFetchedAtStartReplacesTheShippedPictures() throws Exception {
        runStartedService(DownloadPicIntentService.class);

        // The expected bytes come from the unpacked pack in the stubs folder, which the downloaded
        // copy must match byte for byte.
        byte[] packed = Files.readAllBytes(new File("stubs/packs/main_v2/main/share.png").toPath());
        try (InputStream in = FileUtil.getFileInputStream(app, "main/share.png")) {
            assertArrayEquals(packed, in.readAllBytes());
        }
        DBHelper db = DBHelper.getInstance(app);
        // The stored version for this key must equal the main pack's version 2 from the
        // parameters.
        assertEquals(2, db.getDownloadPicVersion(app, 1, db.getReadableDatabase()));
    }
}
