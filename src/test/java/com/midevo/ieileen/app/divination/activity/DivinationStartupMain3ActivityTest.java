package com.midevo.ieileen.app.divination.activity;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;

import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivinationStartupMain3ActivityTest {

    @Test
    public void sampleRunsThreeFixedRoundsAndEndsOnEileensPublishedDivination() {
        app();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        home.findViewById(R.id.tv_buy).performClick();
        assertEquals(DivinationStartupMain3Activity.class.getName(), started(home));
        final DivinationStartupMain3Activity sample = Robolectric.buildActivity(DivinationStartupMain3Activity.class).setup().get();
        idle(100);

        // The picked card is always the first of each fixed deck; the three decks grade 中下, 下下, 中平.
        String[] names = {"【杂五】", "【二四】", "【天牌】"};
        int[] faces = {R.drawable.card_2_3, R.drawable.card_2_4, R.drawable.card_6_6};
        int[] grades = {R.drawable.result_4, R.drawable.result_5, R.drawable.result_3};
        int[] shown = {R.id.img_divination_result_show_1, R.id.img_divination_result_show_2, R.id.img_divination_result_show_3};
        Gallery gallery = (Gallery) sample.findViewById(R.id.gallery_flow_divination);
        for (int round = 0; round < 3; round++) {
            if (round > 0) {
                sample.findViewById(R.id.tv_divination_again).performClick();
                idle(100);
            }
            gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
            idle(4000);
            assertEquals(names[round], text(sample, R.id.tv_divination_pai_name));
            assertEquals(faces[round], image(sample, R.id.img_divination_main_show));
            drag(sample.findViewById(R.id.hsc_divination_main), 20, 200);
            idle(4000);
            assertEquals(grades[round], image(sample, shown[round]));
        }
        until(() -> sample.findViewById(R.id.img_divination_result).getVisibility() == View.VISIBLE);

        sample.findViewById(R.id.tv_divination_main_info).performClick();
        assertTrue(sample.isFinishing());
        Intent next = shadowOf(sample).getNextStartedActivity();
        assertEquals("中下下下中平", next.getStringExtra("result"));
        DivinationMainActivity page = Robolectric.buildActivity(DivinationMainActivity.class, next).setup().get();
        idle(100);
        assertEquals(EILEEN_QUESTION, text(page, R.id.tv_divination_info_publish_question));
        assertEquals("张爱玲", text(page, R.id.tv_divination_info_publish_time));
        assertEquals(EILEEN_ANSWER, text(page, R.id.tv_divination_info_publish_master_anster));
    }
}
