/*
 * Tests the Weibo composer that the share sheet starts. openComposer taps the sheet's Weibo item
 * and builds SinaShareActivity from the intent the sheet started. The counter shows 140 minus the
 * link's length minus the typed text's length. When sharing, the link is appended to the text:
 * LINK by default, or "@示例账号 " followed by the online share_sina_url. Shares are read from
 * UMSocialService.SHARES, which setUp clears. The share button is pressed with real touch events,
 * so the test can see when the button is not clickable.
 */
package com.midevo.ieileen.app.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.TestSupport;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareSinaActivityTest {

    /**
     * This link is 27 characters long: 6 for the account part and space, plus 21 for the url.
     */
    private static final String LINK = "@示例账号 http://share.example/";
    /**
     * The default text for tag "main" is 22 characters long.
     */
    private static final String MAIN_TEXT = "年度巨作「张爱玲」——最后遗作《少帅》首发。";

    @Before
    public void setUp() {
        TestSupport.server();
        UMSocialService.SHARES.clear();
    }

    /** Taps Weibo on the sheet the caller opened and opens the composer the sheet starts. */
    private static SinaShareActivity openComposer(Intent sheetIntent) {
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, sheetIntent).setup().get();
        sheet.findViewById(R.id.ll_share_sina).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(sheet).getNextStartedActivity();
        assertEquals(SinaShareActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SinaShareActivity.class, intent).setup().get();
    }

    private static SinaShareActivity openMainComposer() {
        // The tag "main" makes the sheet hand over MAIN_TEXT.
        return openComposer(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("tag", "main"));
    }

    /** A finger tap: unlike performClick it is refused by a view that is not clickable. */
    private static void touch(View v) {
        // A DOWN event and an UP event 50 ms later, both at (1,1) with the same down time, make
        // the view handle them as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /**
     * new char[n] holds n '\0' characters, and replace turns each into c, so repeat('字', 3) gives
     * "字字字".
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void homeWeiboShareComposesAndShares() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tv_main_share_dialog).performClick();
        SinaShareActivity composer = openComposer(shadowOf(home).getNextStartedActivity());

        assertEquals(MAIN_TEXT, text(composer, R.id.et_sina_share_content));
        // With the default text the counter shows 140 - 27 - 22 = 91.
        assertEquals(String.valueOf(140 - LINK.length() - MAIN_TEXT.length()), text(composer, R.id.tv_sina_text_counter));
        BitmapDrawable image = (BitmapDrawable) ((ImageView) composer.findViewById(R.id.img_sina_share)).getDrawable();
        assertNotNull(image.getBitmap());

        ((EditText) composer.findViewById(R.id.et_sina_share_content)).setText("我的话");
        // With three characters typed, the counter shows 140 - 27 - 3 = 110.
        assertEquals(String.valueOf(140 - LINK.length() - 3), text(composer, R.id.tv_sina_text_counter));
        touch(composer.findViewById(R.id.tV_sina_share));

        assertEquals("分享成功", toastText());
        assertTrue(composer.isFinishing());
        UMSocialService.Share share = UMSocialService.SHARES.get(UMSocialService.SHARES.size() - 1);
        assertEquals(SHARE_MEDIA.SINA, share.platform);
        // The link is appended straight after the typed text, with no separator between them.
        assertEquals("我的话" + LINK, share.text);
    }

    @Test
    public void overTheLimitTheCounterTurnsRedAndShareIsRefused() throws Exception {
        SinaShareActivity composer = openMainComposer();
        EditText content = (EditText) composer.findViewById(R.id.et_sina_share_content);
        TextView counter = (TextView) composer.findViewById(R.id.tv_sina_text_counter);
        View share = composer.findViewById(R.id.tV_sina_share);
        // That leaves 140 - 27 = 113 characters for the user's own text.
        int limit = 140 - LINK.length();
        int red = composer.getResources().getColor(R.color.red);

        // 114 characters give -1: the counter turns red, and a tap shares nothing and leaves the
        // composer open.
        content.setText(repeat('字', limit + 1));
        assertEquals("-1", counter.getText().toString());
        assertEquals(red, counter.getCurrentTextColor());
        touch(share);
        assertTrue(UMSocialService.SHARES.isEmpty());
        assertFalse(composer.isFinishing());

        // Exactly 113 characters give 0 in gray. The share goes through, and its text is 113 + 27
        // = 140 characters long.
        content.setText(repeat('字', limit));
        assertEquals("0", counter.getText().toString());
        assertEquals(composer.getResources().getColor(R.color.gray), counter.getCurrentTextColor());
        touch(share);
        assertEquals(140, UMSocialService.SHARES.get(0).text.length());

        // an online link counts against the limit, already for the text the sheet hands over
        String url = "http://home.example/" + repeat('x', 100);
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "avos_config.json");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new JSONObject().put("share_sina_url", url).toString().getBytes(StandardCharsets.UTF_8));
        }
        composer = openMainComposer();
        counter = (TextView) composer.findViewById(R.id.tv_sina_text_counter);
        // The online url is 20 + 100 = 120 characters, so the link is 126 and the counter shows
        // 140 - 126 - 22 = -8 for the text the sheet handed over.
        assertEquals(String.valueOf(140 - ("@示例账号 " + url).length() - MAIN_TEXT.length()), counter.getText().toString());
        assertEquals(red, counter.getCurrentTextColor());
        // Because the button is not clickable, touch is refused, while performClick would still
        // run the click.
        assertFalse(composer.findViewById(R.id.tV_sina_share).isClickable());
    }

    @Test
    public void withoutNetworkTheComposerKeepsTheText() {
        SinaShareActivity composer = openMainComposer();
        ConnectivityManager cm = (ConnectivityManager) composer.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut only after the composer has opened, so the failure happens on sharing
        // and not on opening.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        touch(composer.findViewById(R.id.tV_sina_share));
        assertEquals("当前网络不可用", toastText());
        assertFalse(composer.isFinishing());
        assertTrue(UMSocialService.SHARES.isEmpty());
        // The refused share leaves the typed text in place, and the composer stays open.
        assertEquals(MAIN_TEXT, text(composer, R.id.et_sina_share_content));
    }
}
