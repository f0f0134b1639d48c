/*
 * Decides whether a stored advertisement should run now and, if so, opens the advertisement screen
 * for it. The record is looked up by name through DBHelper, and the name is passed on to the
 * screen as an extra, together with the record's show type.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;
import android.content.Intent;

import com.midevo.ieileen.app.common.activity.AdvertisementActivity;
import com.midevo.ieileen.app.common.model.Advertisement;

import java.util.Date;

public class AdvertisementUtils {
    public static void initAdvertisement(Context context, String advName) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Advertisement advertisement = dbHelper.getAdvertisementByName(advName);
        if (advertisement != null) {
            Date now = new Date();
            // The advertisement shows only strictly inside its start and end times and while its
            // run count is below the allowed times. For example, times 3 and runTimes 3 shows
            // nothing. Nothing in this method increases runTimes.
            if(now.after(advertisement.getStartTime()) && now.before(advertisement.getEndTime()) && advertisement.getTimes()>advertisement.getRunTimes()){
                Intent intent = new Intent(context, AdvertisementActivity.class);
                intent.putExtra("openType", "advertisement");
                intent.putExtra("showType", advertisement.getShowType());
                intent.putExtra("advName",advName);
                context.startActivity(intent);
            }
        }
    }

}
