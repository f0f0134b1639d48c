/*
 * Turns an incoming push broadcast into a system notification. onReceive accepts only the app's
 * own custom action, reads a JSON payload from the intent extras, falls back to default ticker,
 * title and body text when keys are absent, and picks a tap target: a VIEW intent for a URL, or
 * one of three activities chosen by an action number. Malformed JSON is printed and no
 * notification is posted.
 */
package com.midevo.ieileen.app.common.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AvosPushReceiver extends BroadcastReceiver {

    private static final String TAG = "AvosPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            // Broadcasts with any other action, including a null one, are ignored; calling equals
            // on the literal needs no null check.
            if ("com.midevo.IEILEEN".equals(action)) {
                // Order matters: actionType indexes this array modulo its length, so 0 opens
                // MainActivity, 1 PhotoInfoActivity and 2 ManuscriptMainActivity.
                Class[] destCls = {
                        MainActivity.class,
                        PhotoInfoActivity.class,
                        ManuscriptMainActivity.class
                };

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(context);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setWhen(System.currentTimeMillis());
                // Ongoing together with auto-cancel means the notification cannot be swiped away
                // but disappears once tapped.
                builder.setOngoing(true);

                try {
                    Bundle bundle = intent.getExtras();
                    // The push payload arrives as a JSON string under this extra; when it is
                    // absent nothing is posted.
                    String realActionData = bundle.getString("com.avos.avoscloud.Data");
                    if (realActionData != null) {
                        JSONObject json = new JSONObject(realActionData);
                        String alert = "张爱玲";
                        String title = "张爱玲";
                        String message = "张爱玲";
                        int actionType = 0;
                        // 目标动作
                        Intent targetIntent;
                        if (json.has("alert"))
                            alert = json.getString("alert");
                        if (json.has("title"))
                            title = json.getString("title");
                        if (json.has("message"))
                            message = json.getString("message");

                        if (json.has("actionType"))
                            actionType = json.getInt("actionType");
                        // Type 100 is a link: the url key becomes the data of a VIEW intent, and
                        // an empty URI is used if the key is missing.
                        if (actionType == 100) {
                            String url = "";
                            if (json.has("url"))
                                url = json.getString("url");
                            Uri uri = Uri.parse(url);
                            targetIntent = new Intent(Intent.ACTION_VIEW, uri);
                        } else {
                            // Other values wrap around the three classes, e.g. 4 % 3 = 1 opens
                            // PhotoInfoActivity.
                            targetIntent = new Intent(context, destCls[actionType % destCls.length]);
                        }

                        builder.setTicker(alert);
                        builder.setContentTitle(title);
                        // Above Jelly Bean the message is shown as expandable big text; on older
                        // versions it becomes the single content line.
                        if(Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            builder.setStyle(new Notification.BigTextStyle(builder).bigText(message));
                        } else {
                            builder.setContentText(message);
                        }

                        builder.setSmallIcon(R.drawable.ic_launcher);

                        // Uptime as the request code gives pushes at different moments distinct
                        // pending intents, so a new push does not reuse an earlier target.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)SystemClock.uptimeMillis(), targetIntent, Intent.FILL_IN_CATEGORIES);
                        builder.setContentIntent(contentIntent);
                        // The icon id doubles as the notification id, so each new push replaces
                        // the previous notification instead of stacking.
                        notificationManager.notify(R.drawable.ic_launcher, builder.build());// 通知一下才会生效
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
