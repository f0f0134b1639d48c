/*
 * Times the splash screen on Robolectric's main looper. The dark overlay fades, music starts and a
 * word is drawn, and the home screen opens five seconds after start. setUp records the clock
 * before building the activity. idleUntilSplashTime then advances the looper to a time measured
 * from that start, so the checks are set against splash time rather than test time.
 */
package com.midevo.ieileen.app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Transformation;

import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.divination.widget.WordView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private long start;
    private ActivityController<StartupActivity> controller;
    private StartupActivity splash;

    @Before
    public void setUp() {
        TestSupport.server();
        // Read before setup, since setup itself moves the clock.
        start = SystemClock.uptimeMillis();
        // setup() already runs the frames of the 3 s dark fade, so the clock is at about 3 s after it
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        splash = controller.get();
    }

    private void idleUntilSplashTime(long ms) {
        // Idles for the gap between now and start + ms; with start 100 and now 3100,
        // idleUntilSplashTime(4900) idles 1900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()));
    }

    @Test
    public void wordRevealsWithMusicThenHomeOpensAfterFiveSeconds() {
        Transformation dark = new Transformation();
        splash.findViewById(R.id.darkImgView).getAnimation().getTransformation(SystemClock.uptimeMillis(), dark);
        // Once the fade has run, the overlay's alpha is 0.
        assertEquals(0f, dark.getAlpha(), 0.01f);
        WordView word = (WordView) splash.findViewById(R.id.wordImgView);
        // Just before five seconds the music plays, the word is partly drawn and no other screen
        // has started.
        idleUntilSplashTime(4900);
        assertTrue(IEileenApplication.getInstance().getMpMediaPlayer().isPlaying());
        assertTrue(word.getDrawWidth() > 0);
        assertNull(shadowOf(splash).getNextStartedActivity());

        idleUntilSplashTime(5100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backStopsTheMusicAndNoHomeFollows() {
        idleUntilSplashTime(3500);
        assertTrue(IEileenApplication.getInstance().getMpMediaPlayer().isPlaying());
        splash.onBackPressed();
        // Back releases the player, so the application no longer holds one.
        assertNull(IEileenApplication.getInstance().getMpMediaPlayer());
        assertTrue(splash.isFinishing());
        // The activity is destroyed before idling past five seconds; the null check below then
        // shows no home launch followed.
        controller.pause().stop().destroy();
        idleUntilSplashTime(6000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
