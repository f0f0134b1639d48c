/*
 * Runs downloads through the application's DownloadManager against the local test server. The
 * recording listener writes every callback as a short string into events, in order. Each test
 * builds or fetches a task, adds it with that listener and idles until a final event. It then
 * checks the event order, the saved file and what unzips from it. The manager is taken from the
 * application, and a task stays findable by id after success.
 */
package com.talrodex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through the application's DownloadManager with tasks built as PhotoListFragment and ManuscriptMainActivity build them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private LocalServer server;
    private DownloadManager manager;
    /**
     * Filled by the listener from the manager's callbacks and read after idling ends.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = TestSupport.server();
        manager = IEileenApplication.getInstance().getDownloadManager();
    }

    /** A task built as PhotoListFragment builds its own. */
    private DownloadTask task(String id, String url) {
        DownloadTask task = new DownloadTask();
        task.setName(id);
        task.setId(id);
        task.setUrl(url);
        // The save path names the zip file itself; tests read and unzip that path.
        task.setDownloadSavePath(App.SDCARD_PATH + "download");
        return task;
    }

    private DownloadListener listener() {
        return new DownloadListener() {
            public void onDownloadStart(DownloadTask task) {
                events.add("start");
            }

            public void onDownloadUpdated(DownloadTask task, long finishedSize, long trafficSpeed) {
                // Each update records bytes done over the task's total, so the last one shows
                // whether the whole file arrived.
                events.add("update " + finishedSize + "/" + task.getDownloadTotalSize());
            }

            public void onDownloadPaused(DownloadTask task) {
                events.add("paused");
            }

            public void onDownloadResumed(DownloadTask task) {
                events.add("resumed");
            }

            public void onDownloadSuccessed(DownloadTask task) {
                events.add("success");
            }

            public void onDownloadCanceled(DownloadTask task) {
                events.add("canceled");
            }

            public void onDownloadFailed(DownloadTask task) {
                events.add("failed");
            }

            public void onDownloadRetry(DownloadTask task) {
                events.add("retry");
            }
        };
    }

    @Test
    public void galleryPackIsDownloadedToItsSavePathAndUnzips() throws Exception {
        DownloadTask task = task("gallery", "http://media.example/pack/iEileen/android/img_pack/gallery_v1.1.1.zip");
        // Deleted first so that the comparison below shows this unzip wrote the file.
        new File(App.SDCARD_PATH + "gallery/photo/config.js").delete();

        manager.addDownloadTask(task, listener());
        TestSupport.idleUntil(() -> events.contains("success"));

        File zip = new File(App.SDCARD_PATH + "download");
        assertEquals("start", events.get(0));
        // The last update before success reports done and total both equal to the saved file's
        // length.
        assertEquals("update " + zip.length() + "/" + zip.length(), events.get(events.size() - 2));
        assertEquals("success", events.get(events.size() - 1));
        assertSame(task, manager.findDownloadTaskById("gallery"));
        // First argument is the destination folder, second the zip path.
        assertTrue(FileUtil.unzipFile(App.SDCARD_PATH, task.getDownloadSavePath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/packs/gallery_v1.1.1/gallery/photo/config.js").toPath()),
                Files.readAllBytes(new File(App.SDCARD_PATH + "gallery/photo/config.js").toPath()));
    }

    @Test
    public void cancelEndsTheRunQuietlyAndAStartAgainCompletes() throws Exception {
        // Taken from the application's own download list.
        DownloadTask task = IEileenApplication.getInstance().getDownloadList().get("task1");
        // the server answers nothing while the test holds it, so the cancel comes before any byte
        synchronized (server) {
            manager.addDownloadTask(task, listener());
            manager.cancelDownload(manager.findDownloadTaskById("task1"));
        }
        // Waits on isActive, since after a cancel no success or failed event marks the end;
        // canceled must be the only event, with no start.
        TestSupport.idleUntil(() -> !task.isActive());
        assertEquals(List.of("canceled"), events);

        events.clear();
        // The same task object is added again and runs to success from start.
        manager.addDownloadTask(task, listener());
        TestSupport.idleUntil(() -> events.contains("success"));
        assertEquals("start", events.get(0));
        assertTrue(FileUtil.unzipFile(App.SDCARD_PATH + "manuscript/", task.getDownloadSavePath()));
        assertTrue(new File(App.SDCARD_PATH + "manuscript/lust/original_4.png").isFile());
    }

    @Test
    public void missingPackIsRetriedThenFails() {
        DownloadTask task = task("missing", "http://media.download.example/pack/iEileen/android/img_pack/none_v1.1.1.zip");
        manager.addDownloadTask(task, listener());
        TestSupport.idleUntil(() -> events.contains("failed"));
        // A pack the server lacks gives three retries and then one failure.
        assertEquals(List.of("start", "retry", "retry", "retry", "failed"), events);
    }
}
