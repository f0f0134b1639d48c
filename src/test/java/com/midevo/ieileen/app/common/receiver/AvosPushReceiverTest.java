/*
 * Checks the push receiver by sending the broadcast the push service would send and reading the
 * notification it posts. push() broadcasts a JSON payload, idles the main looper so the receiver
 * runs, and requires exactly one notification. tap() fires that notification's content intent and
 * returns the activity it started. The payload's actionType picks what opens, and a payload
 * without title or message falls back to a default text.
 */
package com.midevo.ieileen.app.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.manuscript.activity.ManuscriptMainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvosPushReceiverTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the push as the AVOS push service broadcasts it; returns the notification shown. */
    private Notification push(String data) {
        // The action and the extra key that carries the JSON must match what the receiver listens
        // for.
        app.sendBroadcast(new Intent("com.midevo.IEILEEN").putExtra("com.avos.avoscloud.Data", data));
        // Idling the main looper lets the broadcast reach the receiver before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // There is exactly one notification even after several pushes in one test, so each push
        // replaces the previous one instead of adding to it.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private Intent tap(Notification n) throws PendingIntent.CanceledException {
        // Sends the PendingIntent and idles so that the activity start reaches the application's
        // shadow.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensTheAlbum() throws Exception {
        Notification n = push("{\"alert\":\"新相册\",\"title\":\"张爱玲相册\",\"message\":\"十张新照片\",\"actionType\":1}");
        assertEquals("张爱玲相册", shadowOf(n).getContentTitle());
        assertEquals("十张新照片", shadowOf(n).getBigText());
        assertEquals("新相册", n.tickerText);
        assertEquals(PhotoInfoActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void actionTypeChoosesTheScreenOrTheLinkAndEachPushReplacesTheLast() throws Exception {
        // An empty payload uses the same default text for title and body and opens the main
        // screen, as actionType 3 does. Type 1 opens the photo screen and type 2 opens the
        // manuscript screen.
        Notification n = push("{}");
        assertEquals("张爱玲", shadowOf(n).getContentTitle());
        assertEquals("张爱玲", shadowOf(n).getBigText());
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(ManuscriptMainActivity.class.getName(), tap(push("{\"actionType\":2}")).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(push("{\"actionType\":3}")).getComponent().getClassName());
        // actionType 100 opens the url through an ACTION_VIEW intent instead of an app screen.
        Intent browser = tap(push("{\"actionType\":100,\"url\":\"http://home.example/news\"}"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://home.example/news", browser.getDataString());
    }
}
