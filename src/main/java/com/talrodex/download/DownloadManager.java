/*
 * Downloads files over HTTP on a fixed-size thread pool and reports progress through a listener on
 * the main thread. init must run before addDownloadTask, which reads the config, the executor and
 * the handler. Each start and each cancel increments the task's serial number. A worker and every
 * event it posts carry the serial they started with, so once the serial moves on, the old worker
 * stops at its next check and its queued events are dropped. Tasks stay in an id-keyed map that
 * this class never empties.
 */
package com.talrodex.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads tasks over HTTP, at most maxDownloadThread at the same time, each into its save path.
 * A failed transfer is retried MAX_RETRY times. Listener callbacks run on the main thread; after a
 * cancel no further callback of that run arrives.
 */
public class DownloadManager {

    /**
     * Counts retries only: the loop in download makes up to four attempts, the first try plus
     * three retries.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Milliseconds, used for both the connect timeout and each read timeout.
     */
    private static final int TIMEOUT = 15 * 1000;
    // least time between two onDownloadUpdated callbacks, ms
    private static final long UPDATE_INTERVAL = 500;

    private static final int START = 0;
    private static final int UPDATE = 1;
    private static final int SUCCESS = 2;
    private static final int CANCEL = 3;
    private static final int FAIL = 4;
    private static final int RETRY = 5;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static DownloadManager instance;

    private DownloadConfig config;
    private ExecutorService executor;
    private Handler handler;
    /**
     * Insertion order is kept, so getAllDownloadTask lists tasks in the order their ids were first
     * added; putting an existing id again keeps its place.
     */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void init(DownloadConfig config) {
        this.config = config;
        // idle threads end after a minute, so a finished download leaves no thread behind
        ThreadPoolExecutor pool = new ThreadPoolExecutor(config.getMaxDownloadThread(),
                config.getMaxDownloadThread(), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void addDownloadTask(final DownloadTask task, DownloadListener listener) {
        // The creator's id replaces any id set on the task, so the lookup below matches the id the
        // map is keyed on.
        if (config.getDownloadTaskIDCreator() != null) {
            task.setId(config.getDownloadTaskIDCreator().createId(task));
        }
        DownloadTask running = tasks.get(task.getId());
        // Re-adding a task that is queued or running only swaps its listener. A finished, failed
        // or cancelled task with the same id is replaced and started again.
        if (running != null && running.isActive()) {
            // already queued or downloading: only the listener changes
            running.listener = listener;
            return;
        }
        if (task.getDownloadSavePath() == null) {
            // For example, the folder D and the name a.zip give D/a.zip.
            task.setDownloadSavePath(config.getDownloadSavePath() + File.separator + task.getName());
        }
        task.listener = listener;
        // The new serial invalidates events still queued from an earlier run of this same task
        // object.
        final int serial = ++task.serial;
        tasks.put(task.getId(), task);
        task.future = executor.submit(new Runnable() {
            @Override
            public void run() {
                download(task, serial);
            }
        });
    }

    public synchronized void cancelDownload(DownloadTask task) {
        if (task == null || !task.isActive()) {
            return;
        }
        int serial = ++task.serial;
        // false does not interrupt a running worker; the changed serial makes it stop at its next
        // check. A still-queued run is removed, and the cancelled future makes isActive false.
        task.future.cancel(false);
        // Posted with the new serial, so CANCEL passes the check in deliver while every event of
        // the cancelled run is dropped.
        deliver(task, serial, CANCEL, 0, 0);
    }

    public synchronized DownloadTask findDownloadTaskById(String id) {
        return tasks.get(id);
    }

    /**
     * Not synchronized; the listener field is volatile, and deliver reads it when an event runs,
     * so events already posted go to the new listener.
     */
    public void updateDownloadTaskListener(DownloadTask task, DownloadListener listener) {
        if (task != null) {
            task.listener = listener;
        }
    }

    public synchronized List<DownloadTask> getAllDownloadTask() {
        return new ArrayList<DownloadTask>(tasks.values());
    }

    private void download(DownloadTask task, int serial) {
        deliver(task, serial, START, 0, 0);
        // Trace: attempts with retry 0, 1 and 2 fail and each posts RETRY; a failure at retry 3
        // posts FAIL. A false result from transfer (cancelled) returns without SUCCESS.
        for (int retry = 0; ; retry++) {
            try {
                if (transfer(task, serial)) {
                    deliver(task, serial, SUCCESS, 0, 0);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Once a cancel or restart has changed the serial, a failure ends the run quietly,
                // with no retry or FAIL.
                if (task.serial != serial) {
                    return;
                }
                if (retry == MAX_RETRY) {
                    deliver(task, serial, FAIL, 0, 0);
                    return;
                }
                deliver(task, serial, RETRY, 0, 0);
            }
        }
    }

    /** false when the task was cancelled during the transfer */
    private boolean transfer(DownloadTask task, int serial) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + task.getUrl());
            }
            // a run cancelled while connecting must not truncate the file a new run writes
            if (task.serial != serial) {
                return false;
            }
            // getContentLength gives -1 when the length is unknown or does not fit in an int.
            task.downloadTotalSize = conn.getContentLength();
            task.downloadFinishedSize = 0;
            File file = new File(task.getDownloadSavePath());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            long start = System.currentTimeMillis();
            // Zero makes the first chunk read post an update at once, since now minus zero is well
            // over the interval.
            long lastUpdate = 0;
            InputStream in = conn.getInputStream();
            // FileOutputStream truncates an existing file, so every attempt writes the file again
            // from its first byte.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    if (task.serial != serial) {
                        return false;
                    }
                    out.write(buffer, 0, length);
                    task.downloadFinishedSize += length;
                    long now = System.currentTimeMillis();
                    if (now - lastUpdate >= UPDATE_INTERVAL) {
                        lastUpdate = now;
                        deliverUpdate(task, serial, start, now);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Always sends a final update, so the listener sees the full size even if the last
            // chunk fell inside the interval.
            deliverUpdate(task, serial, start, System.currentTimeMillis());
            return true;
        } finally {
            conn.disconnect();
        }
    }

    private void deliverUpdate(DownloadTask task, int serial, long start, long now) {
        long finished = task.downloadFinishedSize;
        // Average speed since the transfer started: 1,048,576 bytes after 2000 ms gives 524,288
        // bytes per second; max(1, …) avoids dividing by zero within the first millisecond.
        deliver(task, serial, UPDATE, finished, finished * 1000 / Math.max(1, now - start));
    }

    private void deliver(final DownloadTask task, final int serial, final int event,
                         final long finished, final long speed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = task.listener;
                // A serial that moved on since posting means a cancel or restart came in between,
                // so the event is dropped; a null listener skips the event.
                if (listener == null || task.serial != serial) {
                    return;
                }
                switch (event) {
                    case START:
                        listener.onDownloadStart(task);
                        break;
                    case UPDATE:
                        listener.onDownloadUpdated(task, finished, speed);
                        break;
                    case SUCCESS:
                        listener.onDownloadSuccessed(task);
                        break;
                    case CANCEL:
                        listener.onDownloadCanceled(task);
                        break;
                    case FAIL:
                        listener.onDownloadFailed(task);
                        break;
                    case RETRY:
                        listener.onDownloadRetry(task);
                        break;
                }
            }
        });
    }
}
