/*
 * Value object that Dao writes to and reads from the download_info table; startPos and endPos
 * bound one thread's slice and compeleteSize counts the bytes done in it.
 */
package com.midevo.ieileen.app.common.model;

/**
 * Byte range and progress of one thread of the multi-thread Downloader.
 */
public class DownloadInfo {

    private int threadId;
    /**
     * The offsets are int, so positions beyond Integer.MAX_VALUE bytes cannot be represented.
     */
    private int startPos;
    private int endPos;
    private int compeleteSize;
    private String url;

    public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.url = url;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    public String getUrl() {
        return url;
    }
}
