/*
 * Tests the divination intro pager and how the home carousel chooses between the intro and the
 * hall. Each test starts the app through Divinations.app(), so frames advance only when idle is
 * called and timed animations move in clock steps. The tests drag the pager to check that a page
 * can't be left while its animation runs. They also check that finishing the last page's timing
 * stores the startup flag and shows buttons to the sample and the hall. Other checks confirm that
 * closing the intro during its last page does not crash when the delayed fade comes due, and that
 * a restored intro animates its first page again.
 */
package com.midevo.ieileen.app.divination.activity;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.MainKKViewPager;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DivinationStartupActivityTest {

    /** Taps the home carousel's "Divine" card twice (to the centre, then open) and returns what it starts. */
    private static String openDivine(MainActivity home) {
        MainKKViewPager carousel = (MainKKViewPager) home.findViewById(R.id.main_kkviewpager);
        // The page at adapter position 2 holds the Divine card as its first child.
        View card = ((ViewGroup) carousel.findViewFromObject(2)).getChildAt(0);
        card.performClick();
        card.performClick();
        // Returns the class name of the next activity the home screen asked to start.
        return started(home);
    }

    @Test
    public void leavingTheIntroWhileItsLastPageAnimatesKeepsTheAppRunning() {
        app();
        ActivityController<DivinationStartupActivity> intro = Robolectric.buildActivity(DivinationStartupActivity.class).setup();
        // The first page's animation runs before the pager jumps straight to the last page without
        // a smooth scroll.
        idle(1500);
        ((ViewPager) intro.get().findViewById(R.id.pager)).setCurrentItem(3, false);
        idle(1000);
        // The intro is closed in mid-animation; the test passes only if the later idle raises
        // nothing.
        intro.pause().stop().destroy();
        idle(4000); // the last page's buttons were to fade in 4 s after its animation started
    }

    @Test
    public void introShowsOnFirstVisitOnlyAndLeadsToSampleOrHall() {
        app();
        // On a first visit the startup flag isn't set, so the Divine card leads to the intro.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        assertEquals(DivinationStartupActivity.class.getName(), openDivine(home));

        DivinationStartupActivity intro = Robolectric.buildActivity(DivinationStartupActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        idle(1500);
        // A drag from x 280 to 20 is a leftward swipe toward the next page.
        drag(pager, 280, 20);
        assertEquals("no swiping while the first page animates", 0, pager.getCurrentItem());
        // After 5 s of clock time each page's animation lets the swipe through, and the pager
        // moves exactly one page.
        for (int page = 1; page < 4; page++) {
            idle(5000);
            drag(pager, 280, 20);
            idle(1000);
            assertEquals(page, pager.getCurrentItem());
        }
        // The flag is still unset on reaching the last page; it is written only after that page's
        // 5 s pass, when the start button also shows.
        assertFalse(Utils.readBooleanInfoFromXml(intro, "divination_startup", "startup"));
        idle(5000);
        assertTrue(Utils.readBooleanInfoFromXml(intro, "divination_startup", "startup"));
        View start = intro.findViewById(R.id.tv_divination_welcome_start_game);
        assertEquals(View.VISIBLE, start.getVisibility());
        // Start finishes the intro and opens the sample; the pass button then opens the hall.
        start.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(DivinationStartupMain3Activity.class.getName(), started(intro));
        intro.findViewById(R.id.tv_divination_welcome_pass).performClick();
        assertEquals(DivinationMainActivity.class.getName(), started(intro));

        // With the flag stored, the same card now goes straight to the hall.
        assertEquals(DivinationMainActivity.class.getName(), openDivine(home));
    }

    @Test
    public void restoredFirstPageAnimatesAfterTheScreenTurns() {
        app();
        ActivityController<DivinationStartupActivity> turned = Robolectric.buildActivity(DivinationStartupActivity.class).setup();
        idle(100);
        Bundle state = new Bundle();
        // Saving state and destroying the activity stands in for a rotation, and the new intro is
        // built from that bundle.
        turned.saveInstanceState(state).pause().stop().destroy();
        ViewPager pager = (ViewPager) Robolectric.buildActivity(DivinationStartupActivity.class).setup(state).get().findViewById(R.id.pager);
        // The restored first page has to animate again and so block the swipe, as on a fresh
        // start.
        idle(1500);
        drag(pager, 280, 20);
        assertEquals("no swiping while the first page animates", 0, pager.getCurrentItem());
    }
}
