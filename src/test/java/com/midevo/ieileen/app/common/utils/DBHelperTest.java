/*
 * Tests DBHelper's tables through the code that uses them: the advertisement config service, the
 * advertisement check a section runs, pack version records, per-user divinations and the user
 * table. setUp sets the singleton field to null so that getInstance builds a helper for this test
 * alone. tearDown restores the earlier helper and clears the AVOS user. Advertisements are fed by
 * writing a config file into the files directory and running the update service on it, with start
 * and end times built around the current clock.
 */
package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.activity.AdvertisementActivity;
import com.midevo.ieileen.app.common.model.Advertisement;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.service.UpdateAdvertisementService;
import com.midevo.ieileen.app.divination.module.Divination;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the tables of the ieileen database carry for their callers. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the L suffix makes the product a
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private DBHelper db;
    /**
     * The static field that holds DBHelper's shared instance, opened by reflection.
     */
    private Field instance;
    /**
     * The helper that was in the static field before this test; tearDown puts it back.
     */
    private Object saved;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // the database helper outlives a test: this test works on its own database and puts the shared one back after
        instance = DBHelper.class.getDeclaredField("db");
        instance.setAccessible(true);
        saved = instance.get(null);
        // Clearing the field makes the next getInstance call create a new helper instead of
        // returning the shared one.
        instance.set(null, null);
        db = DBHelper.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        instance.set(null, saved);
        // Tests that set an AVOS current user would otherwise leave it in place for the next test.
        AVUser.changeCurrentUser(null, false);
    }

    private static String time(long offset) {
        // Formats the current time plus the offset in the pattern the advertisement times use. A
        // negative offset gives a past time; for example, -DAY is this same moment yesterday.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
    }

    private void fetchAdvertisements(String version, int times) throws Exception {
        // The Main advertisement runs from a day ago to a day ahead, so it is inside its window
        // now; times is how often it may be shown.
        JSONObject main = new JSONObject().put("start_time", time(-DAY)).put("end_time", time(DAY))
                .put("image_url", "http://files.example/adv/main.png").put("link_url", "http://home.example/")
                .put("show_type", "1").put("times", times);
        JSONObject data = new JSONObject().put("version", version).put("advertisement", new JSONObject().put("Main", main));
        // The service reads its config from avos_config.json in the files directory, where
        // adv_json holds the data object as a JSON string rather than a nested object.
        Files.write(new File(app.getFilesDir(), "avos_config.json").toPath(), new JSONObject()
                .put("adv_json", new JSONObject().put("data", data).toString()).toString().getBytes(StandardCharsets.UTF_8));
        // Runs the service's intent handling directly, so the tables are already updated when this
        // returns.
        TestSupport.handleIntent(UpdateAdvertisementService.class);
    }

    @Test
    public void advertisementsAreFetchedAgainOnlyForANewVersion() throws Exception {
        fetchAdvertisements("1", 2);
        Advertisement ad = db.getAdvertisementByName("Main");
        assertEquals(2, ad.getTimes());
        assertEquals("http://home.example/", ad.getLinkUrl());
        // The image was downloaded and stored as bytes. 0x89 is the first byte of a PNG file, and
        // the mask compares it as unsigned.
        assertEquals(0x89, ad.getImage()[0] & 0xff);
        assertEquals("1", db.getAdvVersion(db.getReadableDatabase()));
        // Counts one play, so runTimes becomes 1.
        db.updateAdvertisementPlayTimes("Main");

        fetchAdvertisements("1", 5);
        ad = db.getAdvertisementByName("Main");
        // With the same version, nothing is replaced: times stays 2 despite the new 5, and the one
        // play is kept.
        assertEquals(2, ad.getTimes());
        assertEquals(1, ad.getRunTimes());

        fetchAdvertisements("2", 5);
        ad = db.getAdvertisementByName("Main");
        // A new version replaces the row: times takes the new 5, and the play count restarts at 0.
        assertEquals(5, ad.getTimes());
        assertEquals(0, ad.getRunTimes());
        assertEquals("2", db.getAdvVersion(db.getReadableDatabase()));
    }

    @Test
    public void advertisementShowsWithinItsTimeUntilItsTimesAreUsed() {
        // Fetches the image bytes from the same URL the service used.
        byte[] png = HttpUtils.getHttpImgByte("http://files.example/adv/main.png");
        db.addAdvertisement("Main", time(-DAY), time(DAY), "http://files.example/adv/main.png", "http://home.example/", "1", 1, png);
        // Album starts tomorrow, so it is outside its window now.
        db.addAdvertisement("Album", time(DAY), time(2 * DAY), "http://files.example/adv/main.png", "", "1", 1, png);

        // the sections call it from their own activity
        Activity section = Robolectric.buildActivity(Activity.class).setup().get();
        AdvertisementUtils.initAdvertisement(section, "Album");
        // Outside its window, the advertisement starts no activity.
        assertNull(shadowOf(section).getNextStartedActivity());

        AdvertisementUtils.initAdvertisement(section, "Main");
        Intent intent = shadowOf(section).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Main", intent.getStringExtra("advName"));
        assertEquals("1", intent.getStringExtra("showType"));
        AdvertisementActivity shown = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
        // The shown activity finds the stored image by the advName and showType extras and
        // displays it.
        assertNotNull(((ImageView) shown.findViewById(R.id.img_advertisement)).getDrawable());

        AdvertisementUtils.initAdvertisement(section, "Main");
        // Main allows one showing, and that showing has already been used, so this check starts
        // nothing.
        assertNull(shadowOf(section).getNextStartedActivity());
    }

    @Test
    public void packVersionsAreReplacedPerPackAndTable() {
        db.updateDownloadManuscriptInfoVersion("1", "1.1.1");
        db.updateDownloadManuscriptInfoVersion("2", "1.1.1");
        db.updateDownloadGalleryInfoVersion("1", "1.1.1");
        // a manuscript found broken is marked for a new download
        db.updateDownloadManuscriptInfoVersion("1", "-1");
        assertEquals("-1", db.getDownloadManuscriptInfoVersion("1"));
        assertEquals("1.1.1", db.getDownloadManuscriptInfoVersion("2"));
        assertEquals("1.1.1", db.getDownloadGalleryInfoVersion("1"));
        // A gallery pack with no record reads as "-1", the same value used above to mark a
        // manuscript for a new download.
        assertEquals("-1", db.getDownloadGalleryInfoVersion("2"));
    }

    @Test
    public void divinationsAreListedPerSignedInUserWithTheirPublishState() {
        Divination mine = new Divination();
        mine.setUserId("dbhelper-user");
        mine.setQuestion("问去日本。");
        mine.setPais("[[1,2],[3,4]]");
        mine.setScores("3,5,2");
        mine.setResult("中下下");
        Divination other = new Divination();
        other.setUserId("dbhelper-other");
        db.addDivination(mine);
        db.addDivination(other);
        // With no signed-in user the list is null, even though a row exists for this id.
        assertNull(db.getDivinationsByUserId("dbhelper-user", app));

        AVUser avUser = new AVUser();
        avUser.setUsername("dbhelper-user");
        // Both the AVOS current user and the application's user are set before the rows come back.
        AVUser.changeCurrentUser(avUser, false);
        UserUtils.setUserToApplication(app, new User("dbhelper-user", "Eileen", "", "", "", User.UserType.BR));
        List<Divination> list = db.getDivinationsByUserId("dbhelper-user", app);
        assertEquals(1, list.size());
        Divination d = list.get(0);
        assertEquals(mine.getId(), d.getId());
        assertEquals("问去日本。", d.getQuestion());
        assertEquals("[[1,2],[3,4]]", d.getPais());
        assertEquals("3,5,2", d.getScores());
        assertEquals("中下下", d.getResult());
        // The user name comes from the application's user, since it was never set on the
        // Divination.
        assertEquals("Eileen", d.getUserName());
        assertFalse(d.isPublished());

        db.updateDivinationPublish(mine.getId(), true);
        assertTrue(db.getDivinationsByUserId("dbhelper-user", app).get(0).isPublished());
        db.deleteDivination(mine.getId());
        // After the deletion the list is empty rather than null, because a user is now signed in.
        assertTrue(db.getDivinationsByUserId("dbhelper-user", app).isEmpty());
    }

    @Test
    public void aUserIsStoredWithItsPhoneAndAvatarInTheirColumns() {
        db.insertUser(new User("dbhelper-user", "Eileen", "13900000000", "", "http://files.example/a.png", User.UserType.BR));
        // Reads the row with raw SQL to check that phone and avatar are stored in the columns with
        // those names, not only that a getter returns them.
        Cursor c = db.getReadableDatabase().rawQuery("select phone, avatar from user", null);
        assertTrue(c.moveToFirst());
        assertEquals("13900000000", c.getString(0));
        assertEquals("http://files.example/a.png", c.getString(1));
        c.close();
    }
}
