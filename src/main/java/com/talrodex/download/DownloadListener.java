package com.talrodex.download;

/**
 * Callbacks of one download task, delivered on the main thread.
 */
public interface DownloadListener {

    void onDownloadStart(DownloadTask task);

    /** finishedSize in bytes, trafficSpeed in bytes per second */
    void onDownloadUpdated(DownloadTask task, long finishedSize, long trafficSpeed);

    void onDownloadPaused(DownloadTask task);

    void onDownloadResumed(DownloadTask task);

    void onDownloadSuccessed(DownloadTask task);

    void onDownloadCanceled(DownloadTask task);

    void onDownloadFailed(DownloadTask task);

    void onDownloadRetry(DownloadTask task);
}
