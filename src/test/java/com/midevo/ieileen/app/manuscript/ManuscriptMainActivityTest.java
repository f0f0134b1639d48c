/*
 * These Robolectric tests cover the manuscript screen, a pager of three manuscript pages. Page 0
 * opens its reader at once. Pages 1 and 2 also need a logged-in user and a downloaded pack whose
 * stored version is current. Each test drives the screen through views looked up by tag inside the
 * pager and reads the manuscript that opens from the next started intent. Some tests lock the
 * local server's monitor so the pack downloads stay pending while the in-progress views are
 * checked.
 */
package com.midevo.ieileen.app.manuscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.activity.LoginMainActivity;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptInfoActivity;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;

import java.io.File;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManuscriptMainActivityTest {

    private IEileenApplication app;
    private DBHelper db;
    /**
     * The tests lock this object in synchronized blocks to keep pack downloads from finishing
     * until the block ends.
     */
    private LocalServer server;

    @Before
    public void setUp() {
        app = (IEileenApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        // the database helper and the SD card folder outlive a test, so no manuscript starts out downloaded
        db = DBHelper.getInstance(app);
        // The keys "1" and "2" are pages 1 and 2, and "-1" is the version that counts as not
        // downloaded; a reader that finds a page missing resets the key to "-1".
        db.updateDownloadManuscriptInfoVersion("1", "-1");
        db.updateDownloadManuscriptInfoVersion("2", "-1");
        // Removing the unpacked files as well means the file checks in a test only see what that
        // test downloaded.
        Utils.deleteAll(new File(App.SDCARD_PATH + "manuscript"));
    }

    /** Logs in as LoginMainActivity does, once the launch has read the stored session. */
    private void logIn() {
        TestSupport.idleUntil(() -> app.getCurrentUser() != null);
        User user = new User("10001", "Eileen", "13800000000", "", "", User.UserType.BR);
        // The user is written to the stored XML and also set on the running application.
        UserUtils.saveUserInfoIntoXml(app, user);
        UserUtils.setUserToApplication(app, user);
    }

    private static View view(ManuscriptMainActivity a, String tag) {
        // Tags carry the page index, such as "llContent1" or "tvStart2", so one pager-wide search
        // finds the right page's view.
        return a.findViewById(R.id.viewpager_manuscript).findViewWithTag(tag);
    }

    private static int visibility(ManuscriptMainActivity a, String tag) {
        return view(a, tag).getVisibility();
    }

    private static String toastText() {
        // Only the latest toast is read, so each assertion must come right after the action that
        // shows its toast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** Taps a page with the finger and returns the manuscript that opens, or -1. */
    private static int open(ManuscriptMainActivity a, int page) {
        View v = view(a, "llContent" + page);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a long press or a swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The click is handled through the main looper, so it must run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a locked page returns -1 and
        // leaves no intent behind.
        return next == null ? -1 : next.getIntExtra("manuscriptType", -1);
    }

    /** Opens the reader as the page tap asks. */
    private static ManuscriptInfoActivity read(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManuscriptInfoActivity.class);
        // setup() takes the reader through create, start and resume, so any check that the reader
        // makes on its pages has run by the time this returns.
        return Robolectric.buildActivity(ManuscriptInfoActivity.class, intent.putExtra("manuscriptType", type)).setup().get();
    }

    @Test
    public void firstOpensAtOnceTheOthersAskForLoginThenDownloadAndOpen() {
        // No user is logged in yet, so only page 0 is open.
        ActivityController<ManuscriptMainActivity> c = Robolectric.buildActivity(ManuscriptMainActivity.class).setup();
        ManuscriptMainActivity a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_manuscript);
        String[] titles = a.getResources().getStringArray(R.array.manuscript_titles);
        for (int i = 0; i < 3; i++) {
            // The pager only builds pages near the current item, so turning to each page first
            // makes its title view findable.
            pager.setCurrentItem(i);
            assertEquals(titles[i], ((TextView) view(a, "llContent" + i).findViewById(R.id.tv_manuscript_tile)).getText());
        }
        assertEquals(View.GONE, visibility(a, "tvLogin0"));
        assertEquals(0, open(a, 0));
        assertEquals(View.VISIBLE, visibility(a, "tvLogin1"));
        assertEquals(-1, open(a, 1));
        view(a, "tvLogin1").performClick();
        // Tapping the login prompt, not the page, starts the login screen.
        assertEquals(LoginMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        logIn();
        // The screen reads the login state again on resume; without this round trip the login
        // prompts would stay visible.
        c.pause().resume();
        // the packs are held back until both pages show their progress bars
        synchronized (server) {
            for (int i = 1; i <= 2; i++) {
                assertEquals(View.GONE, visibility(a, "tvLogin" + i));
                view(a, "tvStart" + i).performClick();
            }
            assertEquals("正在获取服务器数据，请稍等...", toastText());
            // Both progress rows appear while the monitor is still held, which shows that both
            // downloads are running at the same time.
            TestSupport.idleUntil(() -> visibility(a, "llDownload1") == View.VISIBLE
                    && visibility(a, "llDownload2") == View.VISIBLE);
            assertEquals(View.GONE, visibility(a, "tvStart1"));
        }
        // Leaving the synchronized block releases the packs, and the rows close once each pack is
        // downloaded and unpacked.
        TestSupport.idleUntil(() -> visibility(a, "llDownload1") == View.GONE
                && visibility(a, "llDownload2") == View.GONE);
        assertEquals("解压成功", toastText());
        for (int i = 1; i <= 2; i++) {
            ProgressBar pb = (ProgressBar) view(a, "pb" + i);
            assertTrue(pb.getMax() > 0);
            // A finished bar is full: its progress equals a maximum above zero.
            assertEquals(pb.getMax(), pb.getProgress());
            assertEquals(View.GONE, visibility(a, "tvStart" + i));
            assertEquals(i, open(a, i));
        }
        // each pack holds the pages its reader loads
        for (int pages : new int[] {R.array.manuscript_lust_original, R.array.manuscript_tan_lust_original}) {
            for (String page : a.getResources().getStringArray(pages)) {
                // The page path doubles as the failure message.
                assertTrue(page, FileUtil.isExists(page));
            }
        }
    }

    @Test
    public void aCancelledDownloadOffersTheStartAgainAndCanBeRestarted() {
        logIn();
        ManuscriptMainActivity a = Robolectric.buildActivity(ManuscriptMainActivity.class).setup().get();
        // the pack is held back, so the cancel comes while the download runs
        synchronized (server) {
            view(a, "tvStart2").performClick();
            TestSupport.idleUntil(() -> visibility(a, "llDownload2") == View.VISIBLE);
            // The cancel lands while the pack is held back, so the start button must return before
            // any data arrives.
            view(a, "tvCancel2").performClick();
            assertEquals(View.GONE, visibility(a, "llDownload2"));
            assertEquals(View.VISIBLE, visibility(a, "tvStart2"));
        }
        view(a, "tvStart2").performClick();
        // Once the lock is released the restarted download completes, and "1.1.1" is the version
        // stored when it does.
        TestSupport.idleUntil(() -> "1.1.1".equals(db.getDownloadManuscriptInfoVersion("2")));
        assertEquals(View.GONE, visibility(a, "llDownload2"));
        assertEquals(2, open(a, 2));
    }

    @Test
    public void pagesOpenOnlyForALoggedInUserWithTheStoredVersion() {
        db.updateDownloadManuscriptInfoVersion("1", "1.1.1");
        // Page 1 holds the current version and opens, but "1.0.0" on page 2 does not count as a
        // download, so the start button comes back.
        db.updateDownloadManuscriptInfoVersion("2", "1.0.0");
        ManuscriptMainActivity a = Robolectric.buildActivity(ManuscriptMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(a, "tvLogin1"));
        assertEquals(View.GONE, visibility(a, "tvStart1"));
        // Without a login, even a page with the current version stays closed.
        assertEquals(-1, open(a, 1));

        logIn();
        // A fresh activity is built so it reads the login made after the first one was created.
        ActivityController<ManuscriptMainActivity> c = Robolectric.buildActivity(ManuscriptMainActivity.class).setup();
        a = c.get();
        assertEquals(View.GONE, visibility(a, "tvLogin1"));
        assertEquals(View.GONE, visibility(a, "tvStart1"));
        assertEquals(1, open(a, 1));
        assertEquals(View.GONE, visibility(a, "tvLogin2"));
        assertEquals(View.VISIBLE, visibility(a, "tvStart2"));
        assertEquals(-1, open(a, 2));

        // a logout elsewhere closes the downloaded page again when this screen comes back
        UserUtils.logout(app);
        c.pause().resume();
        assertEquals(View.VISIBLE, visibility(a, "tvLogin1"));
        assertEquals(-1, open(a, 1));
    }

    @Test
    public void aPackWithAMissingPageSaysSoClosesAndIsOfferedAgain() {
        logIn();
        ActivityController<ManuscriptMainActivity> c = Robolectric.buildActivity(ManuscriptMainActivity.class).setup();
        ManuscriptMainActivity a = c.get();
        view(a, "tvStart2").performClick();
        TestSupport.idleUntil(() -> "1.1.1".equals(db.getDownloadManuscriptInfoVersion("2")));
        // assertTrue also proves that the page file existed after unpacking.
        assertTrue(new File(App.SDCARD_PATH + "manuscript/tanLust/original_2.png").delete());

        // The screen still opens the reader, because the stored version looks complete; the
        // missing file is only found by the reader.
        assertEquals(2, open(a, 2));
        c.pause();
        ManuscriptInfoActivity info = read(2);
        // The reader closes itself when it finds the missing page.
        TestSupport.idleUntil(info::isFinishing);
        assertEquals("手稿内容不完整，请重新下载", toastText());
        assertEquals("-1", db.getDownloadManuscriptInfoVersion("2"));
        // Resuming makes the screen read the reset version, so page 2 offers the download again.
        c.resume();
        assertEquals(View.VISIBLE, visibility(a, "tvStart2"));
        assertEquals(-1, open(a, 2));
    }
}
