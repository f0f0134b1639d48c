package com.midevo.ieileen.app.marshal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.MainKKViewPager;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.gallery.object.BeautifulChar;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the reader tests share: opening the reader from home, its pages, and touches on the words of a page. */
final class Reader {

    private Reader() {
    }

    /** Taps the "少帅" card on the home carousel and starts the screen it asks for. */
    static ActivityController<ActivityMain> openFromHome() {
        TestSupport.server();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup card = (ViewGroup) ((MainKKViewPager) home.findViewById(R.id.main_kkviewpager))
                .findViewFromObject(1);
        card.getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityMain> reader = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        idle();
        return reader;
    }

    /** Leaves the reader as a user does (back) and opens it again from home. */
    static ActivityController<ActivityMain> reopen(ActivityController<ActivityMain> reader) {
        reader.get().findViewById(R.id.tv_marshal_back).performClick();
        reader.pause().stop().destroy();
        return openFromHome();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Turns the pager to a page, as a swipe ends. */
    static View turnTo(ActivityMain a, int position) {
        ActivityMain.marshalViewPager.setCurrentItem(position);
        idleFor(1000);
        return page(a);
    }

    static View page(ActivityMain a) {
        return a.marshalViewPagerAdapter.findViewFromObject(ActivityMain.marshalViewPager.getCurrentItem());
    }

    static String file(ActivityMain a) {
        return ActivityMain.bigPageInfoList.get(ActivityMain.marshalViewPager.getCurrentItem()).getFileName();
    }

    /** The bottom right corner of a word on the page, where it is drawn on screen. */
    static float[] at(ReaderTextView page, String id) {
        return at(page, null, id);
    }

    /** The same for a word with this text (the analysis markers "yw" and "xx" share their ids). */
    static float[] at(ReaderTextView page, String text, String id) {
        for (BeautifulParagraph p : paragraphs(page.getBigPageInfo().getFileName())) {
            for (BeautifulLine line : p.getLines()) {
                for (BeautifulChar c : line.getChars()) {
                    if (c.getId().equals(id) && (text == null || text.equals(c.getC()))) {
                        return new float[] {ScreenUtils.dp2px(c.getL()) + ReaderTextView.leftPadding
                                + ReaderTextView.wordPaint.measureText(c.getC()),
                                ScreenUtils.dp2px(c.getT()) + ReaderTextView.topPadding + ReaderTextView.getFONT_SIZE()};
                    }
                }
            }
        }
        throw new AssertionError("no " + id);
    }

    private static List<BeautifulParagraph> paragraphs(String file) {
        try (InputStreamReader in = new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(file), "UTF-8")) {
            return Utils.createMideVoGson().fromJson(in, new TypeToken<List<BeautifulParagraph>>() {
            }.getType());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void touch(View v, int action, float[] xy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, xy[0], xy[1], 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A short tap. */
    static void tap(View v, float[] xy) {
        touch(v, MotionEvent.ACTION_DOWN, xy);
        touch(v, MotionEvent.ACTION_UP, xy);
        idleFor(1000);
    }

    /** Taps on a page less than 500 ms (real time) apart count once: waits that long. */
    static void pause() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses until the long press fires, then moves the finger a little and lifts it. */
    static void longPress(View v, float[] xy) {
        touch(v, MotionEvent.ACTION_DOWN, xy);
        idleFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50);
        touch(v, MotionEvent.ACTION_MOVE, new float[] {xy[0] + 5, xy[1]});
        touch(v, MotionEvent.ACTION_UP, new float[] {xy[0] + 5, xy[1]});
        idle();
    }

    /** Opens the font menu (closing one still open) and returns its view. */
    static View fontMenu(ActivityMain a) {
        Fragment old = a.getSupportFragmentManager().findFragmentByTag("font");
        if (old != null) {
            ((DialogFragment) old).dismiss();
        }
        a.findViewById(R.id.tv_marshal_font).performClick();
        Reader.idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("font")).getDialog()
                .getWindow().getDecorView();
    }

    /** Signs a new user up on the AVOS store, with these fields on its record, and keeps it signed in. */
    static AVUser signUp(String... fields) {
        AVUser user = new AVUser();
        user.setUsername("reader" + System.nanoTime());
        user.setPassword("secret");
        for (int i = 0; i < fields.length; i += 2) {
            user.put(fields[i], fields[i + 1]);
        }
        user.signUpInBackground(null);
        return user;
    }

    /** Opens the bookmark or underline list from the bottom bar (closing one still open) and returns its list. */
    static ListView list(ActivityMain a, int buttonId, int listId) {
        Fragment old = a.getSupportFragmentManager().findFragmentByTag("underLine");
        if (old != null) {
            ((DialogFragment) old).dismiss();
        }
        a.findViewById(buttonId).performClick();
        idle();
        return (ListView) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("underLine"))
                .getDialog().findViewById(listId);
    }

    /** Swipes a row to the left and taps the delete button it shows. */
    static void swipeDelete(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        float[] from = {row.getWidth() - 20, row.getTop() + row.getHeight() / 2};
        touch(list, MotionEvent.ACTION_DOWN, from);
        touch(list, MotionEvent.ACTION_MOVE, new float[] {from[0] - 40, from[1]});
        touch(list, MotionEvent.ACTION_MOVE, new float[] {from[0] - 150, from[1]});
        touch(list, MotionEvent.ACTION_UP, new float[] {from[0] - 150, from[1]});
        idleFor(500);
        View delete = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertEquals(row.getWidth() + delete.getWidth(), row.getScrollX() + row.getWidth());
        delete.performClick();
        idleFor(500);
    }
}
