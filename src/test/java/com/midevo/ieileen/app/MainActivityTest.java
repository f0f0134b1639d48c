/*
 * Drives the home screen's four-card carousel and its bar buttons, and checks the background music
 * around leaving and coming back. setUp clears any stored advertisement so none opens over the
 * home screen. tapCard clicks a card's first child and returns the next activity started, or null.
 * A null result means the tap only moved that card to the middle; a second tap on the middle card
 * opens its section.
 */
package com.midevo.ieileen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.midevo.ieileen.app.common.activity.SettingActivity;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.activity.DivinationStartupActivity;
import com.midevo.ieileen.app.divination.activity.DivinationStartupMain3Activity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.startup.StartupActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity home;
    private MainKKViewPager pager;

    @Before
    public void setUp() {
        TestSupport.server();
        // the database outlives a test: no advertisement left by another one opens over the home screen
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).clearAdvertisement();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        pager = (MainKKViewPager) home.findViewById(R.id.main_kkviewpager);
    }

    /**
     * Idling after the click lets any posted start or page change finish before the
     * started-activity queue is read.
     */
    private String tapCard(int position) {
        ((ViewGroup) pager.findViewFromObject(position)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void cardsOpenTheirSectionsAndBarButtonsOpenTheirScreens() {
        assertEquals(4, pager.getAdapter().getCount());
        // The carousel opens on card 1, so that card opens on the first tap.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ActivityMain.class.getName(), tapCard(1));

        // a neighbour card comes to the middle first; the next tap opens it
        assertNull(tapCard(2));
        assertEquals(2, pager.getCurrentItem());
        // The first visit to divination goes to its startup screen; once the startup preference is
        // true, the same card goes straight to the main divination screen.
        assertEquals(DivinationStartupActivity.class.getName(), tapCard(2));
        Utils.writeBooleanInfo2Xml(home, "divination_startup", "startup", true);
        assertEquals(DivinationMainActivity.class.getName(), tapCard(2));
        // From card 3 back to card 0 each tap moves the pager one card, so 2, 1 and 0 all return
        // null before card 0 opens.
        assertNull(tapCard(3));
        assertEquals(PhotoInfoActivity.class.getName(), tapCard(3));
        assertNull(tapCard(2));
        assertNull(tapCard(1));
        assertNull(tapCard(0));
        assertEquals(ManuscriptMainActivity.class.getName(), tapCard(0));

        home.findViewById(R.id.tv_main_share_dialog).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen is told it was opened from the main screen through the tag extra.
        assertEquals("main", share.getStringExtra("tag"));
        home.findViewById(R.id.tv_main_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.tv_buy).performClick();
        assertEquals(DivinationStartupMain3Activity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingASectionFadesTheMusicOutAndComingBackResumesIt() {
        IEileenApplication app = IEileenApplication.getInstance();
        MediaPlayer player = app.getMpMediaPlayer();
        assertTrue(player.isPlaying());

        tapCard(1);
        // Stopping the home screen starts a fade: the music is still playing at 2.5 s and has
        // stopped by 3.5 s.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(player.isPlaying());

        // Coming back reuses the same player object and plays it again rather than creating a new
        // one.
        controller.restart().resume();
        assertSame(player, app.getMpMediaPlayer());
        assertTrue(player.isPlaying());

        // Back releases the application's player, so getMpMediaPlayer returns null, and finishes
        // the home screen.
        home.onBackPressed();
        assertNull(app.getMpMediaPlayer());
        assertTrue(home.isFinishing());
    }

    @Test
    public void backDuringTheFadeEndsItSoTheNextLaunchKeepsItsMusic() {
        IEileenApplication app = IEileenApplication.getInstance();
        tapCard(1);
        controller.pause().stop();
        // Only 0.5 s into the 3 s fade when the screen comes back and back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.restart().resume();
        home.onBackPressed();
        assertNull(app.getMpMediaPlayer());

        // launched again within the 3 s fade: the splash starts new music at 1 s
        Robolectric.buildActivity(StartupActivity.class).setup();
        // The new splash's music is playing at 1 s, so the fade that back ended did not stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(app.getMpMediaPlayer().isPlaying());
    }
}
