package com.talrodex.download;

import java.util.concurrent.Future;

/**
 * One download: the file at url is saved to downloadSavePath (the file itself, not a folder).
 */
public class DownloadTask {

    private String id;
    private String name;
    private String url;
    private String downloadSavePath;

    volatile long downloadTotalSize;
    volatile long downloadFinishedSize;

    // state kept by DownloadManager: serial changes on every start and cancel, so a worker whose
    // serial is outdated has been cancelled
    volatile DownloadListener listener;
    volatile int serial;
    Future<?> future;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownloadSavePath() {
        return downloadSavePath;
    }

    public void setDownloadSavePath(String downloadSavePath) {
        this.downloadSavePath = downloadSavePath;
    }

    public long getDownloadTotalSize() {
        return downloadTotalSize;
    }

    public long getDownloadFinishedSize() {
        return downloadFinishedSize;
    }

    boolean isActive() {
        return future != null && !future.isDone();
    }
}
