/*
 * Background worker that, each time it is started, downloads an update archive from a fixed URL to
 * update.zip under the app's storage path using three threads, then unzips it in place when the
 * Downloader reports completion.
 */
package com.midevo.ieileen.app.common.service;

import android.app.IntentService;
import android.content.Intent;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.common.utils.Downloader;
import com.midevo.ieileen.app.common.utils.FileUtil;

public class DownloadIntentService extends IntentService {
    public DownloadIntentService(String name) {
        super(name);
    }

    /**
     * No-argument constructor the system uses to create the service; the name labels its worker
     * thread.
     */
    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String downloadurl = "http://api.example/config/_design/config/_view/byProjectAndTag?key=[%22iEileen%22,%22androidUpdateInfo%22]";
        String localfile = App.SDCARD_PATH+"update.zip";
        int threadcount = 3;

        Downloader downloader = null;
        if(downloader==null) {
            downloader = new Downloader(downloadurl, localfile, threadcount, this,new Downloader.DownloadListener(){

                @Override
                public void onFinish() {
                    // Extracts into the same directory the archive was saved to, with the same
                    // update.zip name.
                    FileUtil.unzipFile(App.SDCARD_PATH,App.SDCARD_PATH+"update.zip");
                }
            });
        }


        // Skips starting another transfer while this Downloader reports one in progress.
        if(!downloader.isdownloading()) {
            downloader.getDownloaderInfors();
            downloader.download();
        }


    }

}
