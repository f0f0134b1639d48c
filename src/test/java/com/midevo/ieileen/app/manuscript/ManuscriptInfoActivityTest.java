/*
 * Drives ManuscriptInfoActivity under Robolectric. The tests cover paging a right-to-left
 * ZoomViewPager with its counter, pinch zoom, the menu that a tap brings back, the translation
 * layer, sharing, and the read position synced with the signed-in user's server record. open
 * starts the activity for a manuscriptType and waits until the current page has a bitmap. The
 * touch helpers build multi-pointer MotionEvents at y=200 and dispatch them straight to the
 * ZoomImageView. The controller field holds the activity built by the latest open, so a test can
 * pause or destroy that one.
 */
package com.midevo.ieileen.app.manuscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptInfoActivity;
import com.midevo.ieileen.app.manuscript.widget.ZoomImageView;
import com.midevo.ieileen.app.manuscript.widget.ZoomViewPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ManuscriptInfoActivityTest {

    private ActivityController<ManuscriptInfoActivity> controller;

    /** Opens the first manuscript as its page on the list does, once its pages have loaded. */
    private ManuscriptInfoActivity open() {
        return open(0);
    }

    private ManuscriptInfoActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManuscriptInfoActivity.class);
        // manuscriptType picks the manuscript: 0 in most tests, 1 for the one whose pages are
        // copied onto the SD card.
        controller = Robolectric.buildActivity(ManuscriptInfoActivity.class, intent.putExtra("manuscriptType", type)).setup();
        ManuscriptInfoActivity a = controller.get();
        // Pages load off the main thread, so this waits until the current page's image holds a
        // bitmap.
        TestSupport.idleUntil(() -> page(a, R.id.zv_manuscript_info_item).getBitmap() != null);
        return a;
    }

    private static ZoomImageView page(ManuscriptInfoActivity a, int id) {
        // Views are looked up inside the pager's current page, so after a page turn the same id
        // finds the new page's view.
        return (ZoomImageView) ((ZoomViewPager) a.findViewById(R.id.vp_manuscript_info)).getCurrentView().findViewById(id);
    }

    private static void turnTo(ManuscriptInfoActivity a, int position) {
        ((ZoomViewPager) a.findViewById(R.id.vp_manuscript_info)).setCurrentItem(position);
        TestSupport.idleUntil(() -> page(a, R.id.zv_manuscript_info_item).getBitmap() != null);
    }

    /** The page loader threads alive. */
    private static long loaders() {
        // Counts threads named backgroundThread. The first test waits for this to return to its
        // starting value after the activity is destroyed.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("backgroundThread")).count();
    }

    private static String counter(ManuscriptInfoActivity a) {
        return ((TextView) a.findViewById(R.id.tv_manuscript_info_counter)).getText().toString();
    }

    private static float scale(View v) {
        float[] values = new float[9];
        ((ZoomImageView) v).getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the horizontal zoom factor, which a pinch out must
        // raise.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Builds one event with a pointer per x value, ids 0..n-1, all at y=200. down is the gesture's
     * start time and t is this event's time.
     */
    private static MotionEvent touch(long down, long t, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(down, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100));
        v.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers move apart from 40 to 240 px. */
    private static void pinchOut(View v) {
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 is packed into the action bits so the second finger's down is reported
        // for that index.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 140));
        v.dispatchTouchEvent(touch(t, t + 10, second, 140, 180));
        for (int i = 1; i <= 10; i++) {
            // Each of the 10 moves widens the gap by 20 px, from 40 px at (140,180) to 240 px at
            // (40,280).
            v.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 140 - 10 * i, 180 + 10 * i));
        }
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        v.dispatchTouchEvent(touch(t, t + 240, up, 40, 280));
        v.dispatchTouchEvent(touch(t, t + 250, MotionEvent.ACTION_UP, 40));
    }

    @Test
    public void pagesRightToLeftWithCounterZoomTranslationShareAndResume() {
        long loaders = loaders();
        ManuscriptInfoActivity a = open();
        View menu = a.findViewById(R.id.rl_top_menu);
        assertEquals("1/3", counter(a));
        // The pager runs right to left, so page 1 of 3 sits at item 2 and the counter shows 3
        // minus the item: item 1 gives 2/3 and item 0 gives 3/3.
        assertEquals(2, ((ZoomViewPager) a.findViewById(R.id.vp_manuscript_info)).getCurrentItem());
        turnTo(a, 1);
        assertEquals("2/3", counter(a));

        ZoomImageView original = page(a, R.id.zv_manuscript_info_item);
        float before = scale(original);
        pinchOut(original);
        assertTrue(scale(original) > before);

        // The menu starts hidden; a tap shows it, and choosing translation hides it again.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        tap(original);
        assertEquals(View.VISIBLE, menu.getVisibility());
        a.findViewById(R.id.img_translation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(View.INVISIBLE, original.getVisibility());
        assertEquals(View.VISIBLE, page(a, R.id.zv_manuscript_info_item_translation).getVisibility());
        turnTo(a, 0);
        assertEquals("3/3", counter(a));
        // The translation layer stays on after the page turn.
        assertEquals(View.VISIBLE, page(a, R.id.zv_manuscript_info_item_translation).getVisibility());

        tap(page(a, R.id.zv_manuscript_info_item_translation));
        a.findViewById(R.id.img_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("manuscript", share.getStringExtra("tag"));
        assertEquals("review", share.getStringExtra("manuscriptName"));

        a.findViewById(R.id.tv_manuscript_info_back).performClick();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        // Waits until the loader thread count is back to its value before the first open, then
        // reopens. The new activity lands on the last page read, 3/3.
        TestSupport.idleUntil(() -> loaders() == loaders);
        a = open();
        assertEquals("3/3", counter(a));
    }

    @Test
    public void theShareImageHoldsAWholeDownloadedPageAndItsFooter() throws Exception {
        File dir = new File(App.SDCARD_PATH + "manuscript/lust");
        dir.mkdirs();
        for (File f : new File("stubs/packs/Lust_v1.1.1/lust").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ManuscriptInfoActivity a = open(1);
        // The page's height once scaled to 760 px wide sets the minimum height expected of the
        // share picture.
        int page = BitmapUtils.zoomBitmap(page(a, R.id.zv_manuscript_info_item).getBitmap(), 760, 0).getHeight();
        a.findViewById(R.id.img_share).performClick();
        // The activity is only recorded, not started, so the composed picture is read from
        // ShareActivity's static field.
        Bitmap share = ReflectionHelpers.getStaticField(ShareActivity.class, "shareImg");
        // the 120 px header, 20 px, the page, 40 px and the 100 px footer
        assertTrue(share.getHeight() >= 120 + 20 + page + 40 + 100);
    }

    @Test
    public void theServerRecordWinsOnOpenAndPauseChangesOnlyThisManuscript() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AvosUserUtils.signAvosUser("13800000000", "", "10001", "Eileen", null);
        AVUser user = AvosUserUtils.getCurrentUser();
        assertNotNull(user);
        // The local position for type 0 is set to item 0 (which would show 3/3) while the server
        // record holds 2 for this manuscript (1/3). The counter reading 3/3 below therefore shows
        // the server value won.
        app.getSharedPreferences("manuscript_read_info", Context.MODE_PRIVATE).edit().putInt("type0", 0).commit();

        AvosUserUtils.update("iEileen_manuscript_readProgress", "{\"review\":2,\"lust\":3,\"tLust\":1}");
        ManuscriptInfoActivity a = open();
        assertEquals("3/3", counter(a));
        turnTo(a, 1);
        // Pausing writes the current item, 1, for this manuscript only; the other two entries keep
        // 3 and 1.
        controller.pause();
        JSONObject record = new JSONObject(user.getString("iEileen_manuscript_readProgress"));
        assertEquals(1, record.getInt("review"));
        assertEquals(3, record.getInt("lust"));
        assertEquals(1, record.getInt("tLust"));

        // a record without this manuscript leaves the page read on this phone
        AvosUserUtils.update("iEileen_manuscript_readProgress", "{\"lust\":3}");
        // With no entry for this manuscript on the server, the item saved locally by the last
        // pause, 1, gives 2/3.
        assertEquals("2/3", counter(open()));

        // with no record, the first pause writes one for all three manuscripts
        app.getSharedPreferences("manuscript_read_info", Context.MODE_PRIVATE).edit().clear().commit();
        AvosUserUtils.update("iEileen_manuscript_readProgress", "");
        // With local preferences cleared and an empty record, the page opens at 1/3. Pausing then
        // writes item 0 for each of the three manuscripts.
        assertEquals("1/3", counter(open()));
        controller.pause();
        record = new JSONObject(user.getString("iEileen_manuscript_readProgress"));
        assertEquals(0, record.getInt("review"));
        assertEquals(0, record.getInt("lust"));
        assertEquals(0, record.getInt("tLust"));
    }
}
