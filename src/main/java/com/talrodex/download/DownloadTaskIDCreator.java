package com.talrodex.download;

/**
 * Gives each task its id (the key of findDownloadTaskById).
 */
public interface DownloadTaskIDCreator {

    String createId(DownloadTask task);
}
