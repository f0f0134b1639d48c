/*
 * Refreshes stored advertisements from the adv_json remote config parameter. onHandleIntent
 * compares the config's data version with the one stored in the database, writes the new version,
 * and when they differ starts a thread that clears every stored advertisement and re-adds up to
 * four named slots. addData2DB reads one slot's fields, fetches its image bytes over HTTP and
 * stores them with the slot details. Any exception raised on the handler thread is swallowed.
 */
package com.midevo.ieileen.app.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdvertisementService extends IntentService {

    /**
     * Assigned in onHandleIntent and captured by the worker thread, which keeps using it after
     * onHandleIntent returns.
     */
    private DBHelper dbHelper;

    public UpdateAdvertisementService(String name) {
        super(name);
    }

    public UpdateAdvertisementService() {
        super("UpdateAdvertisementService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String json = AVAnalytics.getConfigParams(UpdateAdvertisementService.this,"adv_json", "");
        try {

            if (!"".equalsIgnoreCase(json)) {

                final JSONObject response = new JSONObject(json);
                dbHelper = DBHelper.getInstance(this);

                if (dbHelper != null) {
                    SQLiteDatabase sd = null;
                    if (dbHelper != null) {
                        sd = dbHelper.getReadableDatabase();
                    }
                    if (sd != null) {
                        // Read before the update below, so the comparison uses the previously
                        // stored version.
                        final String dbVersion = dbHelper.getAdvVersion(sd);

                        JSONObject data = response.getJSONObject("data");
                        if (data.has("version")) {
                            String version = data.getString("version");
                            // Saved before comparing and before the ads are fetched, so a later
                            // run with the same version skips refetching even if this fetch did
                            // not complete.
                            dbHelper.updateAdvVersion(version);
                            // Example: stored "3" and config "4" triggers a refresh; equal strings
                            // leave stored ads untouched.
                            if (!version.equals(dbVersion)) {
                                if (data.has("advertisement")) {
                                    final JSONObject advs = data.getJSONObject("advertisement");
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Clearing first means any slot absent from the new
                                            // config has no advertisement afterwards.
                                            dbHelper.clearAdvertisement();
                                            // A JSONException in one slot stops the slots after it
                                            // in this order.
                                            try {
                                                addData2DB("Main", advs, dbHelper);
                                                addData2DB("Album", advs, dbHelper);
                                                addData2DB("YoungMarshal", advs, dbHelper);
                                                addData2DB("Manuscript", advs, dbHelper);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                }
            }


        } catch (Exception e) {

        }

    }

    private void addData2DB(String name, JSONObject all, DBHelper dbHelper) throws JSONException {
        // Slots missing from the config are skipped; a present slot lacking any of its six fields
        // throws.
        if (all.has(name)) {
            JSONObject json = all.getJSONObject(name);
            String start_time = json.getString("start_time");
            String end_time = json.getString("end_time");
            String image_url = json.getString("image_url");
            String link_url = json.getString("link_url");
            String show_type = json.getString("show_type");
            int times = json.getInt("times");
            // Blocking network fetch on the worker thread; the image is stored as bytes together
            // with its URL.
            byte[] img = HttpUtils.getHttpImgByte(image_url);
            dbHelper.addAdvertisement(name, start_time, end_time, image_url, link_url, show_type, times, img);
        }
    }

}
