/*
 * Robolectric tests of the public divination page opened from the hall list. They cover what the
 * page shows (question, master answer, comment count and list), how it accepts comments, what
 * happens when it is left early, and how the hall's red dot tracks unread comments. setUp() runs
 * app() before every test. Data is built with the statically imported Divinations helpers, and
 * login() switches between the owner and commenters. open() reaches the page by tapping a question
 * in the hall.
 */
package com.midevo.ieileen.app.divination.fragment;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.module.Divination;
import com.handmark.pulltorefresh.library.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivinationInfoPublishFragmentTest {

    @Before
    public void setUp() {
        app();
    }

    /** Whether the hall shows the red dot for unread comments on the logged-in user's own divinations. */
    private static boolean redDot() {
        // The dot is looked up through hall() at each call rather than from a cached view.
        return hall().findViewById(R.id.img_divination_welcome_red).getVisibility() == View.VISIBLE;
    }

    private static DivinationMainActivity open(String question) {
        DivinationMainActivity screen = hall();
        tap(screen, R.id.lv_divination_welcome_list, question);
        return screen;
    }

    @Test
    public void publicPageShowsMasterAnswerAndCommentsAndTakesALoggedInUsersComment() {
        login("u3001", "小红");
        // true publishes the divination, so it appears in the hall list that open() taps.
        Divination mine = divine("红问", "上上中平下下", true);
        login("u3002", "小蓝");
        comment(mine, "先评");
        // With the user logged out, the first send below hits the not-logged-in branch.
        AVUser.logOut();
        // createWithoutData refers to the existing row by its AVOS object id, so the put and save
        // update that row instead of creating a new one.
        AVObject row = AVObject.createWithoutData("Divination", mine.getAvId());
        row.put("master_answer", "大师：宜守"); // the master answers on the backend
        row.saveInBackground();

        DivinationMainActivity page = open("红问");
        assertEquals("红问", text(page, R.id.tv_divination_info_publish_question));
        assertEquals("大师：宜守", text(page, R.id.tv_divination_info_publish_master_anster));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_divination_public_master_answer).getVisibility());
        // The title is the comment count followed by 条解签; only 小蓝's one comment exists so far.
        assertEquals("1条解签", text(page, R.id.tv_divination_info_publish_comment_title));
        ListView comments = ((PullToRefreshListView) page.findViewById(R.id.lv_divination_info_publish_comment)).getRefreshableView();
        assertEquals(1, comments.getAdapter().getCount());

        EditText box = (EditText) page.findViewById(R.id.et_divination_comment_my_answer);
        View send = page.findViewById(R.id.tv_divination_info_comment_publish);
        box.setText("想评");
        send.performClick();
        // A send while logged out is refused with a toast and posts nothing.
        assertEquals("请先登录", toast());
        login("u3003", "小绿");
        box.setText("");
        send.performClick();
        idle(100);
        assertEquals("an empty comment is not sent", "1条解签", text(page, R.id.tv_divination_info_publish_comment_title));
        box.setText("再评");
        send.performClick();
        idle(100);
        // Only a non-empty comment from a logged-in user is posted; the count rises to 2 and the
        // box is cleared.
        assertEquals("2条解签", text(page, R.id.tv_divination_info_publish_comment_title));
        assertEquals("", box.getText().toString());
        // The test expects the new comment at position 1, after the seeded one.
        View last = comments.getAdapter().getView(1, null, comments);
        assertEquals("再评", ((TextView) last.findViewById(R.id.divination_comment_item_content)).getText().toString());
    }

    /** Presses return on the public page before the answers it asked for arrive (they come on the next frame). */
    private static void leave(DivinationMainActivity page) {
        // Attaches the page opened by performItemClick now, so the return button exists before the
        // answers arrive.
        page.getSupportFragmentManager().executePendingTransactions();
        page.findViewById(R.id.tv_divination_info_publish_return).performClick();
        // Applies the pop at once; idle then lets the late answers land on the detached page.
        page.getSupportFragmentManager().executePendingTransactions();
        idle(100);
    }

    @Test
    public void leavingThePublicPageBeforeItsCommentsAndCountsArriveKeepsTheAppRunning() {
        login("u3201", "小红");
        Divination mine = divine("红问", "上上中平下下", true);
        comment(mine, "先评");
        DivinationMainActivity hall = hall();
        HorizontalListView sticks = sticks(hall, R.id.lv_divination_welcome_list);
        int i = shown(hall, R.id.lv_divination_welcome_list).indexOf("红问");
        // The stick is clicked directly, not through tap(), so leave() runs before the page's
        // comments and counts load.
        sticks.performItemClick(sticks.getChildAt(i), i, 0);
        leave(hall);
        tap(hall, R.id.lv_divination_welcome_list, "红问");
        ((EditText) hall.findViewById(R.id.et_divination_comment_my_answer)).setText("再评");
        hall.findViewById(R.id.tv_divination_info_comment_publish).performClick();
        // The second visit sends a comment and leaves at once, before the reply to the send is
        // handled.
        leave(hall);
        // The seeded comment and the one sent just before leaving must both be stored in Comment,
        // pointing at this divination's row.
        assertEquals(2, find("Comment", "divination", AVObject.createWithoutData("Divination", mine.getAvId())).size());
    }

    @Test
    public void redDotShowsOthersCommentsOnOwnDivinationsUntilTheOwnerOpensThem() {
        login("u3101", "小红");
        Divination mine = divine("红问", "上上中平下下", true);
        login("u3102", "小蓝");
        Divination theirs = divine("蓝问", "下下下下下下", true);
        comment(mine, "蓝评红");
        // The current user is 小蓝, and 小蓝's own divination has no comments yet, so no dot is shown.
        assertFalse(redDot());
        // 小蓝 views 红问 here; this must not mark 小红's unread comment as read.
        open("红问");
        login("u3101", "小红");
        comment(theirs, "红评蓝");
        assertTrue("others' visits read nothing", redDot());
        open("蓝问");
        // The owner opening someone else's divination leaves her own dot on.
        assertTrue(redDot());
        open("红问");
        // Opening her own commented divination clears the dot.
        assertFalse(redDot());
    }
}
