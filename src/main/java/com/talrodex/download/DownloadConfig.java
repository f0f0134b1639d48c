/*
 * Holds the download settings, built through Builder. The builder starts with a download folder
 * under the app's private files directory and one thread, and its chained setters override those
 * values. build copies all three values into a config whose package-private getters
 * DownloadManager reads.
 */
package com.talrodex.download;

import android.content.Context;

import java.io.File;

/**
 * Settings of DownloadManager: default save folder (for tasks without a save path), number of
 * downloads that run at the same time, and the task id creator.
 */
public class DownloadConfig {

    private String downloadSavePath;
    private int maxDownloadThread;
    private DownloadTaskIDCreator downloadTaskIDCreator;

    private DownloadConfig(Builder builder) {
        downloadSavePath = builder.downloadSavePath;
        maxDownloadThread = builder.maxDownloadThread;
        downloadTaskIDCreator = builder.downloadTaskIDCreator;
    }

    String getDownloadSavePath() {
        return downloadSavePath;
    }

    int getMaxDownloadThread() {
        return maxDownloadThread;
    }

    DownloadTaskIDCreator getDownloadTaskIDCreator() {
        return downloadTaskIDCreator;
    }

    public static class Builder {

        private String downloadSavePath;
        /**
         * DownloadManager.init uses this as both the core and the maximum pool size, so the
         * default of one runs tasks one after another; zero or less makes the ThreadPoolExecutor
         * constructor throw.
         */
        private int maxDownloadThread = 1;
        /**
         * Left null unless set; addDownloadTask then keeps whatever id the task already carries.
         */
        private DownloadTaskIDCreator downloadTaskIDCreator;

        public Builder(Context context) {
            // For example, a files directory F gives F/download; a task without its own save path
            // is saved as this folder, a separator and the task name.
            downloadSavePath = context.getFilesDir().getAbsolutePath() + File.separator + "download";
        }

        public Builder setDownloadSavePath(String downloadSavePath) {
            this.downloadSavePath = downloadSavePath;
            return this;
        }

        public Builder setMaxDownloadThread(int maxDownloadThread) {
            this.maxDownloadThread = maxDownloadThread;
            return this;
        }

        public Builder setDownloadTaskIDCreator(DownloadTaskIDCreator downloadTaskIDCreator) {
            this.downloadTaskIDCreator = downloadTaskIDCreator;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
