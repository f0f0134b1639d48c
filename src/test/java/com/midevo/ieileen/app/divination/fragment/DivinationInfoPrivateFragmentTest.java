/*
 * Robolectric tests of the private result page, which is reached from the hall's "my divinations"
 * list. Each test logs in a user with one unpublished divination through the statically imported
 * Divinations helpers, then opens that divination. The first test checks the page's text and
 * image, then follows share and publish through to the public page, the local store and the hall
 * list. The second leaves the page while its result image is still loading.
 */
package com.midevo.ieileen.app.divination.fragment;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.handmark.pulltorefresh.library.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivinationInfoPrivateFragmentTest {

    @Test
    public void ownResultShowsQuestionNameTimeAndImageSharesAndPublishes() {
        app();
        login("u5001", "小红");
        // The false argument keeps the divination unpublished, so a tap in the personal list opens
        // the private page; the isPublished check further down relies on it starting false.
        divine("红私问", "中平中平中平", false);
        final DivinationMainActivity screen = hall();
        screen.findViewById(R.id.img_divination_welcome_info).performClick();
        idle(100);
        tap(screen, R.id.lv_divination_mydivi_list, "红私问");

        assertEquals("红私问", text(screen, R.id.tv_divination_info_private_question));
        // The time line is the nickname, a middle dot, then a four-digit year and two-digit month,
        // day, hour and minute.
        assertTrue(text(screen, R.id.tv_divination_info_private_time).matches("小红 · \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The test takes the share icon turning visible as the sign that the result image has
        // loaded, so it waits for that before checking the drawable.
        until(() -> screen.findViewById(R.id.img_divination_info_private_share).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) screen.findViewById(R.id.img_divination_info_private_result)).getDrawable());

        screen.findViewById(R.id.img_divination_info_private_share).performClick();
        // Robolectric records the intent that the click started instead of launching
        // ShareActivity, so its extras can be read directly.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("divination", share.getStringExtra("tag"));
        assertEquals("红私问", share.getStringExtra("question"));
        assertEquals("中平中平中平", share.getStringExtra("result"));

        // Publishing replaces the private page with the public one and also starts an activity
        // whose tag extra is "divination".
        screen.findViewById(R.id.tv_divination_info_comment_private).performClick();
        idle(100);
        assertEquals("divination", shadowOf(screen).getNextStartedActivity().getStringExtra("tag"));
        assertEquals("红私问", text(screen, R.id.tv_divination_info_publish_question));
        assertTrue(text(screen, R.id.tv_divination_info_publish_time).startsWith("小红 · "));
        // get(0) is this user's only divination, read back from DBHelper to confirm the publish
        // flag was stored locally.
        assertTrue(DBHelper.getInstance(screen).getDivinationsByUserId("u5001", screen).get(0).isPublished());
        // A fresh hall() is read after publishing, so the question must now be among the public
        // sticks.
        assertTrue(shown(hall(), R.id.lv_divination_welcome_list).contains("红私问"));
    }

    @Test
    public void goingBackBeforeTheResultImageArrivesKeepsTheAppRunning() {
        app();
        login("u5101", "小红");
        divine("红私问", "中平中平中平", false);
        DivinationMainActivity screen = hall();
        screen.findViewById(R.id.img_divination_welcome_info).performClick();
        idle(100);
        HorizontalListView sticks = sticks(screen, R.id.lv_divination_mydivi_list);
        // The first child is clicked directly rather than through tap(), so the page opens but
        // nothing waits for its image; executePendingTransactions then attaches the fragment so
        // the share view can be captured.
        sticks.performItemClick(sticks.getChildAt(0), 0, 0);
        screen.getSupportFragmentManager().executePendingTransactions();
        View share = screen.findViewById(R.id.img_divination_info_private_share);
        // The page is popped immediately, while its image request is still pending.
        screen.getSupportFragmentManager().popBackStackImmediate();
        until(() -> share.getVisibility() == View.VISIBLE); // the image has arrived
        // The extra idle lets callbacks queued after the image arrives run against the detached
        // page; the test passes as long as none of them throws.
        idle(100);
    }
}
