/*
 * Robolectric test of the hall's public list. It checks that Eileen's divination comes first,
 * followed by every user's published divinations ten at a time, and it exercises pull-up to load
 * more and pull-down to refresh. question() reads an item's text through the adapter, so items
 * that are not on screen can be checked too.
 */
package com.midevo.ieileen.app.divination.fragment;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.module.Divination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivinationWelcomeFragmentTest {

    private static final int LIST = R.id.lv_divination_welcome_list;

    @Test
    public void hallListsPublicDivinationsEileensFirstAndPullsToRefreshAndLoadMore() {
        app();
        login("u2001", "小红");
        // 小红 publishes six and keeps one private, 小蓝 publishes five and comments on 红1, which
        // leaves 小红 with an unread comment.
        Divination commented = divine("红1", "上上上上上上", true);
        for (int i = 2; i <= 6; i++) {
            divine("红" + i, "中平中平中平", true);
        }
        divine("红的私签", "下下下下下下", false);
        login("u2002", "小蓝");
        for (int i = 1; i <= 5; i++) {
            divine("蓝" + i, "中平中平中平", true);
        }
        comment(commented, "好签");
        login("u2001", "小红");

        DivinationMainActivity hall = hall();
        View pull = hall.findViewById(LIST);
        ListAdapter adapter = sticks(hall, LIST).getAdapter();
        // The first page holds 10 items, topped by EILEEN_QUESTION with its top and resolve icons.
        assertEquals(10, adapter.getCount());
        assertEquals(EILEEN_QUESTION, shown(hall, LIST).get(0));
        View eileen = sticks(hall, LIST).getChildAt(0);
        assertEquals(View.VISIBLE, eileen.findViewById(R.id.img_divination_item_answer_top_eileen).getVisibility());
        assertEquals(View.VISIBLE, eileen.findViewById(R.id.img_divination_item_answer_resolve).getVisibility());
        assertEquals("unread comment on my divination", View.VISIBLE, hall.findViewById(R.id.img_divination_welcome_red).getVisibility());

        // Drags up until the tenth item is on screen, at most four times, then once more to load
        // the next page.
        for (int i = 0; i < 4 && !shown(hall, LIST).contains(question(adapter, 9)); i++) {
            drag(pull, 300, 20);
            idle(2000);
        }
        drag(pull, 300, 100);
        idle(100);
        adapter = sticks(hall, LIST).getAdapter();
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.add(question(adapter, i));
        }
        // 12 is the 11 published divinations plus Eileen's, with the private one excluded.
        assertEquals(12, all.size());
        assertTrue(all.containsAll(Arrays.asList("红1", "红6", "蓝1", "蓝5")));
        assertFalse(all.contains("红的私签"));
        // The list has scrolled far enough to show the last loaded item.
        assertTrue(shown(hall, LIST).contains(all.get(11)));

        login("u2002", "小蓝");
        divine("蓝的新签", "上上上上上上", true);
        login("u2001", "小红");
        // After 小蓝 publishes a new divination, the list is dragged down until Eileen's is visible
        // and then pulled once more to refresh.
        for (int i = 0; i < 4 && !shown(hall, LIST).contains(EILEEN_QUESTION); i++) {
            drag(pull, 20, 300);
            idle(2000);
        }
        drag(pull, 20, 200);
        idle(100);
        // A refresh resets the list to one page of 10, with the newest divination right after
        // Eileen's.
        assertEquals(10, sticks(hall, LIST).getAdapter().getCount());
        assertEquals(Arrays.asList(EILEEN_QUESTION, "蓝的新签"), shown(hall, LIST).subList(0, 2));
    }

    private static String question(ListAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.tv_divination_item_content)).getText().toString();
    }
}
