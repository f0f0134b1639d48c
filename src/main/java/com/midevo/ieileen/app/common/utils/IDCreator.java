/*
 * Uses each download task's own id as its download identifier.
 */
package com.midevo.ieileen.app.common.utils;

import com.talrodex.download.DownloadTask;
import com.talrodex.download.DownloadTaskIDCreator;

public class IDCreator implements DownloadTaskIDCreator{
    @Override
    public String createId(DownloadTask downloadTask) {
        return downloadTask.getId();
    }
}
