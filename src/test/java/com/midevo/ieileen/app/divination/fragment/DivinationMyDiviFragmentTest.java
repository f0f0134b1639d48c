/*
 * Robolectric tests of the personal "my divinations" list in the hall. They check its order, which
 * page a tap opens, paging, and deletion in delete mode, against both the local DBHelper store and
 * AVOS. openMine() must run first, because it sets screen, which toggleDelete(), pullUp() and
 * stored() all read. stored() renders both stores as one string, so a single assertion covers
 * both.
 */
package com.midevo.ieileen.app.divination.fragment;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;


import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.module.Divination;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivinationMyDiviFragmentTest {

    private static final int LIST = R.id.lv_divination_mydivi_list;

    /**
     * Set by openMine(); null until then.
     */
    private DivinationMainActivity screen;

    @Before
    public void setUp() {
        app();
    }

    /** Opens the hall and its "my divinations" icon. */
    private void openMine() {
        screen = hall();
        screen.findViewById(R.id.img_divination_welcome_info).performClick();
        idle(100);
    }

    private void toggleDelete() {
        screen.findViewById(R.id.tv_divination_mydivi_delete).performClick();
        idle(100);
    }

    /** Drags the list to its last stick, then pulls up once more to load the next page. */
    private void pullUp() {
        ListAdapter adapter = sticks(screen, LIST).getAdapter();
        View last = adapter.getView(adapter.getCount() - 1, null, null);
        String question = ((TextView) last.findViewById(R.id.tv_divination_item_content)).getText().toString();
        // The loop stops as soon as the last loaded question is on screen, and otherwise after
        // four drags, so a short list does not make it spin.
        for (int i = 0; i < 4 && !shown(screen, LIST).contains(question); i++) {
            drag(screen.findViewById(LIST), 300, 20);
            // idle lets each scroll settle before the next visibility check.
            idle(2000);
        }
        drag(screen.findViewById(LIST), 300, 100);
        idle(100);
    }

    /** Questions of the user's divinations in SQLite and, after the slash, of all users' in AVOS. */
    private String stored(String userId) {
        String s = "";
        for (Divination d : DBHelper.getInstance(screen).getDivinationsByUserId(userId, screen)) {
            s += d.getQuestion();
        }
        s += "/";
        // The AVOS part includes every user's rows with isEileen false; for example, 甲丙/蓝甲丙
        // includes 蓝 from another user.
        for (AVObject row : find("Divination", "isEileen", false)) {
            s += row.getString("question");
        }
        return s;
    }

    @Test
    public void myListOpensPublishedOnThePublicPageOthersOnThePrivateOneAndDeletesInBothStores() {
        login("u6002", "小蓝");
        divine("蓝", "上上上上上上", true);
        login("u6001", "小红");
        divine("甲", "上上上上上上", true);
        divine("乙", "下下下下下下", false);
        divine("丙", "中平中平中平", false);
        openMine();
        // Newest first; 蓝 belongs to u6002 and is not listed.
        assertEquals(Arrays.asList("丙", "乙", "甲"), shown(screen, LIST));

        // Published 甲 opens the public page, and unpublished 乙 opens the private one.
        tap(screen, LIST, "甲");
        assertEquals("甲", text(screen, R.id.tv_divination_info_publish_question));
        screen.findViewById(R.id.tv_divination_info_publish_return).performClick();
        idle(100);
        tap(screen, LIST, "乙");
        assertEquals("乙", text(screen, R.id.tv_divination_info_private_question));
        screen.findViewById(R.id.tv_divination_info_private_return).performClick();
        idle(100);

        toggleDelete();
        // In delete mode the button reads 完成, and tapping a stick deletes it instead of opening
        // it.
        assertEquals("完成", text(screen, R.id.tv_divination_mydivi_delete));
        tap(screen, LIST, "乙");
        assertEquals(Arrays.asList("丙", "甲"), shown(screen, LIST));
        // 乙 is gone from the local store and from AVOS.
        assertEquals("甲丙/蓝甲丙", stored("u6001"));
        // The item's own delete icon also deletes; child 0 is 丙, the first one shown.
        sticks(screen, LIST).getChildAt(0).findViewById(R.id.img_divination_item_delete).performClick();
        idle(100);
        assertEquals(Arrays.asList("甲"), shown(screen, LIST));
        assertEquals("甲/蓝甲", stored("u6001"));
    }

    @Test
    public void afterADeleteReloadsTheFirstPagePullingUpLoadsTheSecond() {
        login("u6201", "小红");
        for (int i = 1; i <= 12; i++) {
            divine("问" + i, "中平中平中平", false);
        }
        openMine();
        pullUp();
        // After pulling up, all 12 are loaded across two pages.
        assertEquals(12, sticks(screen, LIST).getAdapter().getCount());
        toggleDelete();
        tap(screen, LIST, "问12");
        // A delete reloads only the first page, which gives 10 items rather than the 11 that
        // remain.
        assertEquals(10, sticks(screen, LIST).getAdapter().getCount());
        pullUp();
        // Pulling up again loads the one remaining item.
        assertEquals(11, sticks(screen, LIST).getAdapter().getCount());
    }

    @Test
    public void deletingADivinationSavedOnlyOnThePhoneDropsItAtOnce() {
        login("u6101", "小红");
        Divination offline = new Divination();
        offline.setUserId("u6101");
        offline.setQuestion("未上传");
        offline.setResult("中平中平中平");
        // Saved only through DBHelper with no AVOS id, like a divination that was never uploaded.
        DBHelper.getInstance(IEileenApplication.getInstance()).addDivination(offline);
        openMine();
        assertEquals(Arrays.asList("未上传"), shown(screen, LIST));
        toggleDelete();
        tap(screen, LIST, "未上传");
        assertEquals(0, sticks(screen, LIST).getChildCount());
        // "/" means there is no local question and no AVOS row.
        assertEquals("/", stored("u6101"));
    }
}
