/*
 * Updates downloadable picture packs from the update_json remote config value. onHandleIntent
 * parses it and, on a separate thread, processes four sections in turn, each tagged with a type
 * number from 1 to 4. download checks that the target file stays inside the storage directory,
 * that the installed app version lies within the section's min and max, and that the stored pack
 * version is older; it then fetches and unzips the archive and records the new version only after
 * both succeed. A toast reports success after all four sections.
 */
package com.midevo.ieileen.app.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.HttpUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.widget.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class DownloadPicIntentService extends IntentService {
    /**
     * One helper, obtained when the service object is created, serves both the stored-version read
     * and the version update.
     */
    DBHelper dbHelper = DBHelper.getInstance(DownloadPicIntentService.this);

    public DownloadPicIntentService() {
        super("DownloadIntentService");
    }

    public DownloadPicIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String json = AVAnalytics.getConfigParams(DownloadPicIntentService.this, "update_json", "");
        // An empty string is the default passed above for an absent parameter, so nothing runs
        // then.
        if (!"".equalsIgnoreCase(json)) {
            try {
                final JSONObject response = new JSONObject(json);

                // onHandleIntent returns without waiting for this thread, so the downloads keep
                // running after the handler has finished.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // A missing section or key throws here or in download, which ends the
                            // remaining sections and skips the toast; the exception is swallowed.
                            JSONObject data = response.getJSONObject("data");
                            JSONObject main = data.getJSONObject("main");
                            JSONObject manuscript = data.getJSONObject("manuscript");
                            JSONObject gallery = data.getJSONObject("gallery");
                            JSONObject marshal = data.getJSONObject("marshal");

                            // These numbers are the type keys under which each section's pack
                            // version is stored and compared.
                            download(main, 1);
                            download(manuscript, 2);
                            download(gallery, 3);
                            download(marshal,4);
                            MyToast.showToast(getApplicationContext(), "张爱玲更新成功", 0, Toast.LENGTH_SHORT);
                        }catch (Exception e){

                        }
                    }
                }).start();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    private void download(JSONObject jsonObject, int type) throws JSONException {
        int minVersion = jsonObject.getInt("min");
        int maxVersion = jsonObject.getInt("max");
        int version = jsonObject.getInt("version");
        String fileName = jsonObject.getString("downloadName");
        // Rejects download names that resolve outside the storage directory, such as ones
        // containing ../, before any network access.
        if (!isInsideDir(App.SDCARD_PATH, fileName)) {
            return;
        }

        int sysVersion = Utils.getVersion(DownloadPicIntentService.this);

        int currentVersion = dbHelper.getDownloadPicVersion(getApplicationContext(), type, dbHelper.getReadableDatabase());
        // Example: app version 12 with min 10 and max 15, stored pack version 2 and offered
        // version 3 downloads; a stored version of 3 skips.
        if(sysVersion>=minVersion&&sysVersion<=maxVersion&&currentVersion<version){

            String url = jsonObject.getString("downloadUrl");
            // The version is recorded only when both download and unzip return true, so a failed
            // step leaves the old version and is retried on a later run.
            if(HttpUtils.downloadtHttpFile(url, App.SDCARD_PATH + fileName)) {
                if(FileUtil.unzipFile(App.SDCARD_PATH, App.SDCARD_PATH+fileName)){
                    dbHelper.updateDownloadPicInfo(type, version);
                }
            }
        }

    }

    private static boolean isInsideDir(String basePath, String name) {
        try {
            // For a base path ending in a separator, such as /sdcard/app/, appending a character
            // and taking the parent yields /sdcard/app; a null parent falls back to the working
            // directory.
            File parent = new File(basePath + "a").getParentFile();
            File base = (parent == null ? new File(".") : parent).getCanonicalFile();
            File target = new File(basePath + name).getCanonicalFile();
            // Canonical paths resolve .. segments; the trailing separator stops a sibling such as
            // /sdcard/app2 from matching /sdcard/app.
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            // Any failure to resolve a path counts as outside, so that section is skipped.
            return false;
        }
    }

}
