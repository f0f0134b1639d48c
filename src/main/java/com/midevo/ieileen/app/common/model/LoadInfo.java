package com.midevo.ieileen.app.common.model;

/**
 * Summary of a Downloader download: file size, bytes done, url.
 */
public class LoadInfo {

    private int fileSize;
    private int complete;
    private String urlstring;

    public LoadInfo(int fileSize, int complete, String urlstring) {
        this.fileSize = fileSize;
        this.complete = complete;
        this.urlstring = urlstring;
    }
}
