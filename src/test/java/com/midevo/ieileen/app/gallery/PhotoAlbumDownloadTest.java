/*
 * Checks the album's first run with no pack on the device. It covers the download screen, the
 * start and cancel buttons, the progress bar, the toasts shown along the way, the unzip onto the
 * SD card, and the stored pack version that decides whether the album opens. setUp clears the
 * album folders and stores 1.1.0, so every test begins at the download screen. Each test ends
 * either with 40 groups listed and 1.1.1 stored, or back at the start button with nothing listed.
 */
package com.midevo.ieileen.app.gallery;

import static com.midevo.ieileen.app.gallery.GallerySupport.openAlbum;
import static com.midevo.ieileen.app.gallery.GallerySupport.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.widget.HorizontalListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: the album downloads and unzips its pack before it shows anything else. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumDownloadTest {

    private PhotoInfoActivity album;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        GallerySupport.noPack();
    }

    private int visibility(int id) {
        return album.findViewById(id).getVisibility();
    }

    private String packVersion() {
        return DBHelper.getInstance(album).getDownloadGalleryInfoVersion("1");
    }

    private int groupsListed() {
        HorizontalListView list = (HorizontalListView) album.findViewById(R.id.listView);
        // A null adapter means the list was never filled, counted as 0 groups.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void downloadUnzipsThePackAndShowsTheGroups() {
        album = openAlbum();
        assertEquals(View.VISIBLE, visibility(R.id.tv_test_download_start));
        assertEquals(View.GONE, visibility(R.id.ll_test_download));

        album.findViewById(R.id.tv_test_download_start).performClick();
        // Polls until the last expected toast appears; the full sequence of toasts is then
        // compared in order.
        TestSupport.idleUntil(() -> toasts().contains("解压相册成功"));

        assertEquals(Arrays.asList("正在获取服务器数据，请稍等...", "开始下载", "正在为您解压相册 ，请稍候", "解压相册成功"), toasts());
        ProgressBar progress = (ProgressBar) album.findViewById(R.id.pb_test_download);
        // A finished download leaves the bar full, with progress equal to a positive max.
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(View.GONE, visibility(R.id.downloadLayout));
        assertEquals("1.1.1", packVersion());
        assertTrue(new File(App.SDCARD_PATH, "gallery/photo/config.js").isFile());
        assertEquals(40, groupsListed());
        assertEquals("1", ((TextView) album.findViewById(R.id.postionTextView)).getText().toString());
        assertEquals("40", ((TextView) album.findViewById(R.id.sumTextView)).getText().toString());
    }

    @Test
    public void cancelStopsTheDownloadAndStartBeginsAgain() throws Exception {
        album = openAlbum();
        album.findViewById(R.id.tv_test_download_start).performClick();
        // one main-looper task at a time: the progress bar shows before any later download event is handled
        long end = System.currentTimeMillis() + 15000;
        // runOneTask handles one queued message per pass. While the looper is idle the loop sleeps
        // 5 ms so the download can post more, and it fails after 15 s.
        while (visibility(R.id.ll_test_download) != View.VISIBLE) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }

        // Cancel hides the progress row and shows start again at once, with no idling needed.
        album.findViewById(R.id.tv_test_download_cancel).performClick();
        assertEquals(View.GONE, visibility(R.id.ll_test_download));
        assertEquals(View.VISIBLE, visibility(R.id.tv_test_download_start));

        album.findViewById(R.id.tv_test_download_start).performClick();
        TestSupport.idleUntil(() -> toasts().contains("解压相册成功"));
        // the cancelled run neither unzipped nor stored anything
        assertEquals(1, Collections.frequency(toasts(), "正在为您解压相册 ，请稍候"));
        assertEquals("1.1.1", packVersion());
        assertEquals(40, groupsListed());
    }

    @Test
    public void aFailedUnzipAsksForTheDownloadAgain() throws Exception {
        // a file stands where the album's folder has to go
        assertTrue(new File(App.SDCARD_PATH, "gallery").createNewFile());
        // With a plain file named gallery in the way, the unzip fails. The screen returns to the
        // start button, the version stays 1.1.0 and nothing is listed.
        album = openAlbum();
        album.findViewById(R.id.tv_test_download_start).performClick();
        TestSupport.idleUntil(() -> toasts().contains("解压相册失败，请重新下载"));

        assertEquals(View.VISIBLE, visibility(R.id.downloadLayout));
        assertEquals(View.VISIBLE, visibility(R.id.tv_test_download_start));
        assertEquals(View.GONE, visibility(R.id.ll_test_download));
        assertEquals("1.1.0", packVersion());
        assertEquals(0, groupsListed());
    }

    @Test
    public void onlyThePackVersionOfTheAppOpensTheAlbum() throws Exception {
        GallerySupport.packInstalled();
        // the files are there, but the stored version is an older one
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).updateDownloadGalleryInfoVersion("1", "1.1.0");
        // Files are present but the stored version is older, so the download screen shows and the
        // list gets no adapter at all.
        album = openAlbum();
        assertEquals(View.VISIBLE, visibility(R.id.downloadLayout));
        assertEquals(View.VISIBLE, visibility(R.id.tv_test_download_start));
        assertNull(((HorizontalListView) album.findViewById(R.id.listView)).getAdapter());

        DBHelper.getInstance(album).updateDownloadGalleryInfoVersion("1", "1.1.1");
        // Storing 1.1.1 is all that changes, and the same files now open the album with 40 groups.
        album = openAlbum();
        assertEquals(View.GONE, visibility(R.id.downloadLayout));
        assertEquals(40, groupsListed());
    }
}
