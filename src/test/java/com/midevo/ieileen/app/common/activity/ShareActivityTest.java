/*
 * Tests the share sheet. It is opened either from the home screen's share button, which passes tag
 * "main", or from an intent built here that carries a tag. Tapping WeChat or its circle records a
 * share in UMSocialService.SHARES. setUp clears that list, so each test counts entries from zero.
 * Tapping Weibo instead starts SinaShareActivity, and the test reads its "content" extra. The
 * online parameters come from avos_config.json in the files directory and change the shared text
 * only when that file is written before the sheet opens.
 */
package com.midevo.ieileen.app.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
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
public class ShareActivityTest {

    /**
     * A new home activity is built for each test, so the next-started-activity queue holds only
     * what this test caused.
     */
    private Activity home;

    @Before
    public void setUp() {
        TestSupport.server();
        // The recorded shares persist between tests, so without this clear the index and size
        // checks in tap would be off.
        UMSocialService.SHARES.clear();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the home screen's share button and opens the sheet it asks for. */
    private ShareActivity openSheetFromHome() {
        home.findViewById(R.id.tv_main_share_dialog).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        // The home screen picks its texts through tag "main".
        assertEquals("main", intent.getStringExtra("tag"));
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static ShareActivity openSheet(Intent intent) {
        // The intents built by the tests carry only extras; setClass adds the component that
        // buildActivity needs.
        intent.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Taps a platform on the sheet and returns what was shared. */
    private static UMSocialService.Share tap(ShareActivity sheet, int id) {
        // Each tap must add exactly one share and close the sheet. Index before is the new entry:
        // with 2 shares already recorded, the new one is get(2).
        int before = UMSocialService.SHARES.size();
        sheet.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, UMSocialService.SHARES.size());
        assertTrue(sheet.isFinishing());
        return UMSocialService.SHARES.get(before);
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /**
     * The parameters are written as UTF-8 JSON so the Chinese values survive the file.
     */
    private static void writeOnlineParams(JSONObject params) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "avos_config.json");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void homeShareOpensBottomSheetAndEachShareClosesIt() throws Exception {
        ShareActivity sheet = openSheetFromHome();
        // The bottom-sheet look comes from two places: the theme is read from the manifest's
        // activity info, and the gravity from the window's attributes.
        assertEquals(R.style.ShareSheetTheme, sheet.getPackageManager()
                .getActivityInfo(new ComponentName(sheet, ShareActivity.class), 0).getThemeResource());
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);

        UMSocialService.Share wx = tap(sheet, R.id.ll_share_wx);
        assertEquals(SHARE_MEDIA.WEIXIN, wx.platform);
        assertEquals("张爱玲最后遗作《少帅》抢先读！", wx.title);
        assertEquals("年度巨作「张爱玲」现已上线，遗作《少帅》首发！", wx.text);
        assertEquals("http://home.example/", wx.url);

        // By default the circle's title is the same sentence as WeChat's text.
        UMSocialService.Share circle = tap(openSheetFromHome(), R.id.ll_share_wx_friend);
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, circle.platform);
        assertEquals("年度巨作「张爱玲」现已上线，遗作《少帅》首发！", circle.title);

        // Weibo records no share on the sheet; it hands the text to the composer and still closes
        // the sheet.
        sheet = openSheetFromHome();
        sheet.findViewById(R.id.ll_share_sina).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent composer = shadowOf(sheet).getNextStartedActivity();
        assertEquals(SinaShareActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("年度巨作「张爱玲」——最后遗作《少帅》首发。", composer.getStringExtra("content"));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void tagAndOnlineParamsChooseTheSharedText() throws Exception {
        // The main WeChat title and text come from online values, while the url keeps its default
        // because no url key is set. A circle title of the string "null" and an empty gallery url
        // both fall back to the defaults.
        writeOnlineParams(new JSONObject()
                .put("main_share_wx_title", "在线标题")
                .put("main_share_wx_content", "在线文字")
                .put("main_share_circle_title", "null")
                .put("gallery_share_wx_url", ""));

        UMSocialService.Share wx = tap(openSheetFromHome(), R.id.ll_share_wx);
        assertEquals("在线标题", wx.title);
        assertEquals("在线文字", wx.text);
        assertEquals("http://home.example/", wx.url);

        UMSocialService.Share circle = tap(openSheetFromHome(), R.id.ll_share_wx_friend);
        assertEquals("年度巨作「张爱玲」现已上线，遗作《少帅》首发！", circle.title);

        // the gallery shares its picture: an image share carries no text
        UMSocialService.Share gallery = tap(openSheet(new Intent().putExtra("tag", "gallery")), R.id.ll_share_wx);
        assertEquals("张爱玲最后遗作《少帅》抢先读！", gallery.title);
        assertNull(gallery.text);
        // The gallery shares an image, and its title and url come from the main defaults.
        assertTrue(gallery.image);
        assertEquals("http://home.example/", gallery.url);

        // manuscriptName picks the manuscript that is named in the Weibo text.
        ShareActivity sheet = openSheet(new Intent().putExtra("tag", "manuscript").putExtra("manuscriptName", "lust"));
        sheet.findViewById(R.id.ll_share_sina).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("原来张爱玲是这样写小说的，珍藏手稿《色，戒》分享。",
                shadowOf(sheet).getNextStartedActivity().getStringExtra("content"));
    }

    @Test
    public void marshalShareLinksToThePageTheActionsServerMade() {
        final ShareActivity sheet = openSheet(new Intent().putExtra("tag", "marshal").putExtra("unlineText", "一段书摘"));
        // a tap does nothing until the server's answer has made the link
        TestSupport.idleUntil(() -> {
            // Clicks keep being repeated only until the first share is recorded; after that the
            // loop just waits for the sheet to finish.
            if (UMSocialService.SHARES.isEmpty()) {
                sheet.findViewById(R.id.ll_share_wx).performClick();
            }
            return sheet.isFinishing();
        });
        // The share count is still one, so no click after the first working one added another
        // share.
        assertEquals(1, UMSocialService.SHARES.size());
        UMSocialService.Share share = UMSocialService.SHARES.get(0);
        assertEquals("十三岁的四小姐恋上了不羁的少帅。", share.title);
        // The url is passed as the assertion message, so a failure shows the actual link.
        assertTrue(share.url, share.url.matches("http://share\\.example/share/weibo/\\d+"));
    }

    @Test
    public void withoutNetworkTheSheetSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as disconnected before the sheet opens.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        ShareActivity sheet = openSheetFromHome();
        assertEquals("网络不可用", toastText());
        assertTrue(sheet.isFinishing());
        // The sheet closes with the no-network toast before its platform items are shown, so
        // WeChat's view is not found at all.
        assertNull(sheet.findViewById(R.id.ll_share_wx));
    }
}
