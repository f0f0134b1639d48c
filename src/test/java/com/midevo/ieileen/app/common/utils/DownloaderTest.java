/*
 * Drives the ranged downloader end to end against the local test server: the download service
 * splits the served file into three byte ranges, fetches them on their own threads, records each
 * range's progress in the Dao store and unzips the result over the SD-card folder. Each test
 * starts with no downloaded zip and no unzipped image, measures how many bytes the server sends
 * for the update URL, and loads the expected image. Checks then compare the unzipped image and
 * require the three stored ranges to be complete and to add up to that measured length. Other
 * tests cover resuming from stored ranges, a resume whose first range is already full, and a URL
 * whose size can't be learned.
 */
package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.model.DownloadInfo;
import com.midevo.ieileen.app.common.service.DownloadIntentService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 3-thread ranged Downloader with its Dao store, as DownloadIntentService runs it. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * This string is both the download source and the key Dao stores the ranges under, so every
     * Dao lookup here must pass exactly it.
     */
    private static final String URL = "http://api.example/config/_design/config/_view/byProjectAndTag?key=[%22iEileen%22,%22androidUpdateInfo%22]";

    private Context context;
    private int servedLength;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the served length is read below.
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        // Leftovers from earlier tests are removed so the unzipped-file check can only pass on
        // this run's output.
        new File(App.SDCARD_PATH + "update.zip").delete();
        new File(App.SDCARD_PATH + "main/share.png").delete();
        // One plain request gives the total that assertStoredComplete compares the summed ranges
        // against.
        try (InputStream in = new URL(URL).openStream()) {
            servedLength = in.readAllBytes().length;
        }
        // the local server zips the pack anew for each request, so downloads are checked by what they unzip to
        png = Files.readAllBytes(new File("stubs/packs/update/main/share.png").toPath());
    }

    /**
     * Scans every thread in the JVM and waits up to 10 seconds for each Downloader.MyThread, so
     * nothing is asserted about the store while a range thread may still write to it.
     */
    private static void joinDownloaderThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Downloader.MyThread) {
                t.join(10000);
            }
        }
    }

    /**
     * A finished download must leave exactly three ranges, each with a completed size equal to its
     * inclusive span (a range from 0 to 99 must show 100), and the sizes must add up to the served
     * length.
     */
    private void assertStoredComplete() {
        List<DownloadInfo> infos = new Dao(context).getInfos(URL);
        assertEquals(3, infos.size());
        int size = 0;
        for (DownloadInfo info : infos) {
            assertEquals(info.getEndPos() - info.getStartPos() + 1, info.getCompeleteSize());
            size += info.getCompeleteSize();
        }
        assertEquals(servedLength, size);
    }

    @Test
    public void updateServiceDownloadsInThreeRangesAndUnzips() throws Exception {
        File unzipped = new File(App.SDCARD_PATH + "main/share.png");
        // No ranges are stored before the first run, so the run below has to create them.
        assertFalse(new Dao(context).isHasInfors(URL));

        // The assertions right after rely on the download and the unzip having ended when this
        // returns.
        TestSupport.handleIntent(DownloadIntentService.class);
        assertArrayEquals(png, Files.readAllBytes(unzipped.toPath()));
        assertTrue(new Dao(context).isHasInfors(URL));
        assertStoredComplete();

        // a second start finds the stored ranges instead of splitting the file again
        TestSupport.handleIntent(DownloadIntentService.class);
        // The same three ranges and the same total after a second run show the stored ranges were
        // reused rather than added to.
        assertStoredComplete();
    }

    @Test
    public void interruptedDownloadResumesFromStoredRangesAndFinishesOnce() throws Exception {
        // An atomic counter is used because onFinish may be called from a range thread.
        AtomicInteger finished = new AtomicInteger();
        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            @Override
            public void onFinish() {
                finished.incrementAndGet();
            }
        };
        String localfile = App.SDCARD_PATH + "update.zip";
        // the process ended after the ranges were stored, before any byte came
        new Downloader(URL, localfile, 3, context, listener).getDownloaderInfors();

        // A fresh downloader reads the stored ranges back, all at zero progress, instead of
        // splitting the file again, and download() fetches them on its threads.
        Downloader downloader = new Downloader(URL, localfile, 3, context, listener);
        downloader.getDownloaderInfors();
        downloader.download();
        // After the first onFinish, the threads are joined so that a late second onFinish would
        // still be counted before the check.
        TestSupport.idleUntil(() -> finished.get() > 0);
        joinDownloaderThreads();

        // The listener must fire once for the whole file, not once per range.
        assertEquals(1, finished.get());
        assertStoredComplete();
        // The resumed file must be a valid zip whose image matches the expected bytes.
        assertTrue(FileUtil.unzipFile(App.SDCARD_PATH, localfile));
        assertArrayEquals(png, Files.readAllBytes(new File(App.SDCARD_PATH + "main/share.png").toPath()));
    }

    @Test
    public void aResumeWhoseFirstRangeIsDoneFinishesOnce() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        String localfile = App.SDCARD_PATH + "update.zip";
        // Only the ranges are stored and nothing is downloaded, as in the interrupted case.
        new Downloader(URL, localfile, 3, context, finished::incrementAndGet).getDownloaderInfors();
        Dao dao = new Dao(context);
        DownloadInfo first = dao.getInfos(URL).get(0);
        // For index 0 and this URL, records a completed size equal to the first range's inclusive
        // span, so that range looks finished.
        dao.updataInfos(0, first.getEndPos() - first.getStartPos() + 1, URL);

        // On resume the first range has no bytes left, yet the finish must still be reported once.
        Downloader downloader = new Downloader(URL, localfile, 3, context, finished::incrementAndGet);
        downloader.getDownloaderInfors();
        downloader.download();
        joinDownloaderThreads();
        // Only the threads are joined here; the count is read once they have ended.
        assertEquals(1, finished.get());
    }

    @Test
    public void aFileWhoseSizeIsUnknownStoresNoRanges() {
        // The downloader cannot learn a size for this URL, so nothing may be stored for it.
        String url = "http://media.download.example/pack/none.zip";
        new Downloader(url, App.SDCARD_PATH + "none.zip", 3, context, null).getDownloaderInfors();
        assertFalse(new Dao(context).isHasInfors(url));
    }
}
