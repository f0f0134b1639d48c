/*
 * Drives the photo album activity under Robolectric with the pack already installed. The tests
 * cover choosing a group from the horizontal list, paging the view pager, opening and leaving the
 * full-screen photo, flipping the two-sided photo, sharing, and reopening at the remembered group.
 * The helpers read state from the album field: the page counter, whether the list fragment is
 * hidden, and the GalleryView rows currently laid out. Pages are looked up through
 * PhotoInfoFragment.getInstance(), so they come from whatever instance that static accessor
 * returns for the album just opened.
 */
package com.midevo.ieileen.app.gallery;

import static com.midevo.ieileen.app.gallery.GallerySupport.caption;
import static com.midevo.ieileen.app.gallery.GallerySupport.idle;
import static com.midevo.ieileen.app.gallery.GallerySupport.swipe;
import static com.midevo.ieileen.app.gallery.GallerySupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoFragment;
import com.midevo.ieileen.app.gallery.photofragment.PhotoDetailFragment;
import com.midevo.ieileen.app.gallery.photofragment.PhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.TwoPhotoFragment;
import com.midevo.ieileen.app.gallery.widget.GalleryView;
import com.midevo.ieileen.app.gallery.widget.HorizontalListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 19: groups, pages with captions and counter, the full-screen photo, the flip, sharing, the remembered group. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumBrowseTest {

    /**
     * Each test sets this before calling the helpers, since they all find their views through it.
     */
    private PhotoInfoActivity album;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Copying the stub pack and storing version 1.1.1 lets the album open straight to its
        // groups rather than the download screen.
        GallerySupport.packInstalled();
    }

    private String counter() {
        // Joins position and total, giving for example "2/40" once the group at index 1 is shown.
        return ((TextView) album.findViewById(R.id.postionTextView)).getText() + "/"
                + ((TextView) album.findViewById(R.id.sumTextView)).getText();
    }

    private boolean listShown() {
        // A missing fragment under this tag would make this throw NullPointerException rather than
        // return false.
        return !album.getSupportFragmentManager().findFragmentByTag("photoListFragment").isHidden();
    }

    private PhotoFragment page(int group) {
        return PhotoInfoFragment.getInstance().getPhotoFragment(group);
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null when the frame holds no BitmapDrawable, as for a photo file that could not
        // be read.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private GalleryView row(int group) {
        // Only rows currently laid out are searched, so a group scrolled off screen gives null.
        HorizontalListView list = (HorizontalListView) album.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((GalleryView) list.getChildAt(i)).getGroupPosition() == group) {
                return (GalleryView) list.getChildAt(i);
            }
        }
        return null;
    }

    private void chooseGroup(int group) {
        HorizontalListView list = (HorizontalListView) album.findViewById(R.id.listView);
        // Swipes leftward (300 to 20 px) until the last laid-out row reaches the group, at most 40
        // times. The matching row is then tapped at (50,50). If the group never appears, nothing
        // is tapped and the caller's assertions fail.
        for (int i = 0; i < 40 && ((GalleryView) list.getChildAt(list.getChildCount() - 1)).getGroupPosition() < group; i++) {
            swipe(list, 300, 20);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((GalleryView) list.getChildAt(i)).getGroupPosition() == group) {
                tap(list.getChildAt(i), 50, 50);
                return;
            }
        }
    }

    @Test
    public void aChosenGroupPagesWithCaptionsAndOpensAPhotoFullScreen() {
        album = GallerySupport.openAlbum();
        assertTrue(listShown());
        assertEquals("1/40", counter());
        // the list shows each group's photos at half size
        GalleryView first = (GalleryView) ((HorizontalListView) album.findViewById(R.id.listView)).getChildAt(0);
        // 80 px is half of the first group's 160 px width listed in config.js, so this waits until
        // the thumbnail has loaded at half size.
        TestSupport.idleUntil(() -> ((BitmapDrawable) first.getImageViewList().get(0).getDrawable()).getBitmap().getWidth() == 80);

        // Index 1 is the second group, so the list hides and the counter reads 2/40.
        chooseGroup(1);
        assertFalse(listShown());
        assertEquals("2/40", counter());
        assertTrue(caption(page(1)), caption(page(1)).startsWith("第０２组："));

        // A rightward swipe (20 to 300 px) pages back one group, to index 0.
        swipe(album.findViewById(R.id.photoViewPager), 20, 300);
        assertEquals("1/40", counter());
        assertTrue(caption(page(0)), caption(page(0)).startsWith("第０１组："));

        // The first group's single photo opens the detail fragment on its original file. The 1000
        // ms idle lets the transition finish before the fragment is looked up.
        page(0).getImageViewList().get(0).performClick();
        idle(1000);
        PhotoDetailFragment detail = (PhotoDetailFragment) album.getSupportFragmentManager().findFragmentByTag("photoDetailFragment");
        assertEquals("gallery/photo/originalphoto00_1.png", detail.getImgFilePath());
        ImageView full = (ImageView) detail.getView().findViewById(R.id.imageView);
        assertEquals(240, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

        // Each back press undoes one level: first the detail fragment, then the pager returns to
        // the list, then the activity finishes.
        album.onBackPressed();
        idle(1000);
        assertNull(album.getSupportFragmentManager().findFragmentByTag("photoDetailFragment"));
        assertFalse(listShown());
        album.onBackPressed();
        idle(1000);
        assertTrue(listShown());
        album.onBackPressed();
        assertTrue(album.isFinishing());
    }

    @Test
    public void theTwoSidedPhotoFlipsOverAndBack() {
        album = GallerySupport.openAlbum();
        // Index 39 is the last group, the only one whose single photo gets the two-sided page.
        chooseGroup(39);
        assertEquals("40/40", counter());
        ImageView front = page(39).getImageViewList().get(0);
        ImageView back = page(39).getImageViewList().get(1);
        // Frame 0 is the front and frame 1 the back, which starts hidden.
        assertEquals(View.INVISIBLE, back.getVisibility());

        // the turn button is drawn in the photo's lower right corner
        tap(front, front.getWidth() - 2, front.getHeight() - 2);
        assertEquals(View.INVISIBLE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        // The same corner on the back turns the photo to its front again.
        tap(back, back.getWidth() - 2, back.getHeight() - 2);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    @Test
    public void aTapWhoseFingerWobblesAPixelStillOpensTheGroup() {
        album = GallerySupport.openAlbum();
        View row = row(1);
        long down = SystemClock.uptimeMillis();
        // The MOVE shifts y by one pixel between DOWN and UP. The group still opens, so a
        // one-pixel move must stay below whatever distance the row treats as a drag.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, 50, 51, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 50, 51, 0));
        idle(2000);
        assertFalse(listShown());
        assertEquals("2/40", counter());
    }

    @Test
    public void anUnreadablePhotoLeavesItsFrameBlankAndTheOthersInPlace() {
        // Deleting the third group's second photo before the album opens makes that frame's load
        // fail.
        assertTrue(new File(App.SDCARD_PATH, "gallery/photo/photo02_2.png").delete());
        album = GallerySupport.openAlbum();
        chooseGroup(2);
        assertEquals("3/40", counter());
        // Frame 1 stays empty while frame 3 of the same page still gets its bitmap.
        assertNull(bitmap(page(2).getImageViewList().get(1)));
        assertNotNull(bitmap(page(2).getImageViewList().get(3)));
        // back at the list the group's frames fly home, each at its own place
        album.onBackPressed();
        idle(2000);
        assertTrue(listShown());
        assertEquals(View.VISIBLE, row(2).getImageViewList().get(3).getVisibility());
        // 80 px wide is the half-size thumbnail, so the returned frame is shown at list size.
        assertEquals(80, bitmap(row(2).getImageViewList().get(3)).getWidth());
    }

    @Test
    public void aPageRecreatedFromItsSavedStateShowsItsOwnGroup() {
        album = GallerySupport.openAlbum();
        // The group-1 page is saved from the pager's child manager and restored into a new
        // TwoPhotoFragment. No arguments are set on that fragment, so its group position can only
        // come from the saved state.
        Fragment.SavedState state = PhotoInfoFragment.getInstance().getChildFragmentManager().saveFragmentInstanceState(page(1));
        PhotoFragment again = new TwoPhotoFragment();
        again.setInitialSavedState(state);
        album.getSupportFragmentManager().beginTransaction().add(R.id.fragmentLayout, again).commitNow();
        assertEquals(1, again.getGroupPosition());
        assertEquals(60, bitmap(again.getImageViewList().get(1)).getWidth());
    }

    /** Taps share and returns the picture the share sheet was given. */
    private Bitmap share() {
        // Clearing the static first means any picture read afterwards came from this click.
        ReflectionHelpers.setStaticField(ShareActivity.class, "shareImg", null);
        album.findViewById(R.id.shareBtn).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gallery", intent.getStringExtra("tag"));
        // Under Robolectric the started activity is only recorded, not run, so the picture is read
        // from ShareActivity's static field.
        return ReflectionHelpers.getStaticField(ShareActivity.class, "shareImg");
    }

    @Test
    public void shareHandsThePageToTheShareSheet() {
        album = GallerySupport.openAlbum();
        // Group 0 holds one photo, group 1 two and group 2 four. Each leftward swipe below moves
        // on one group.
        chooseGroup(0);
        // one photo: the picture is composed from the page
        assertEquals(840, share().getWidth());
        // two and four photos: the group's prepared picture in gallery/photoShare (150x200)
        swipe(album.findViewById(R.id.photoViewPager), 300, 20);
        assertEquals(200, share().getHeight());
        swipe(album.findViewById(R.id.photoViewPager), 300, 20);
        assertEquals(150, share().getWidth());
    }

    @Test
    public void theAlbumReopensAtTheLastGroup() {
        // Built by hand rather than through openAlbum, so the controller can pause, stop and
        // destroy the activity after home is pressed.
        ActivityController<PhotoInfoActivity> controller = Robolectric.buildActivity(PhotoInfoActivity.class).setup();
        album = controller.get();
        idle(100);
        chooseGroup(1);
        // Choosing group 1 and swiping forward leaves group 2 as the last one seen before leaving.
        swipe(album.findViewById(R.id.photoViewPager), 300, 20);
        album.findViewById(R.id.homeBtn).performClick();
        assertTrue(album.isFinishing());
        controller.pause().stop().destroy();

        album = GallerySupport.openAlbum();
        assertEquals("3/40", counter());
        // The list's first laid-out row is group 2, so the list itself was scrolled to the
        // remembered group, not just the pager.
        assertEquals(2, ((GalleryView) ((HorizontalListView) album.findViewById(R.id.listView)).getChildAt(0)).getGroupPosition());
    }
}
