/*
 * Plays through the sample divination screens, using fixed decks and clock time moved in steps.
 * The first test opens the three-round sample from the home screen's buy button, picks and reveals
 * a card each round, and checks card names, faces and grade images. It then follows the result to
 * the published page of the seeded divination and checks that a typed comment survives a rotation.
 * The helper pick taps a card and waits out its animation, and moving samples the hint arrow's
 * offset over 300 ms. The other tests check that the arrow stops after a drag or on close, that
 * the other two sample forms open the same first card, and how many times Main1 scrolls back in
 * each round.
 */
package com.midevo.ieileen.app.divination.activity;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DivinationStartupMain3ActivityTest {

    @Test
    public void sampleRunsThreeFixedRoundsAndEndsOnEileensPublishedDivination() {
        app();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // The home screen's buy button leads to this sample.
        home.findViewById(R.id.tv_buy).performClick();
        assertEquals(DivinationStartupMain3Activity.class.getName(), started(home));
        // Robolectric only records a started intent, so the sample is built directly.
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
                // From the second round on, the again button resets the screen for a new pick.
                sample.findViewById(R.id.tv_divination_again).performClick();
                idle(100);
            }
            gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
            // Waits out the card's opening animation before its name and face are read.
            idle(4000);
            assertEquals(names[round], text(sample, R.id.tv_divination_pai_name));
            assertEquals(faces[round], image(sample, R.id.img_divination_main_show));
            // Dragging the row right from x 20 to 200 reveals the round's grade, which lands in
            // that round's image slot.
            drag(sample.findViewById(R.id.hsc_divination_main), 20, 200);
            idle(4000);
            assertEquals(grades[round], image(sample, shown[round]));
        }
        // The combined result image appears only after all three grades have been shown.
        until(() -> sample.findViewById(R.id.img_divination_result).getVisibility() == View.VISIBLE);

        sample.findViewById(R.id.tv_divination_main_info).performClick();
        assertTrue(sample.isFinishing());
        Intent next = shadowOf(sample).getNextStartedActivity();
        // The three grades joined give the six-character result passed on, the same as the seeded
        // divination's result, so the next page shows that divination.
        assertEquals("中下下下中平", next.getStringExtra("result"));
        // Built from the started intent so the page receives the result extra.
        ActivityController<DivinationMainActivity> published = Robolectric.buildActivity(DivinationMainActivity.class, next).setup();
        DivinationMainActivity page = published.get();
        idle(100);
        assertEquals(EILEEN_QUESTION, text(page, R.id.tv_divination_info_publish_question));
        // The field with the publish-time id holds the seeded user's nickname.
        assertEquals("张爱玲", text(page, R.id.tv_divination_info_publish_time));
        assertEquals(EILEEN_ANSWER, text(page, R.id.tv_divination_info_publish_master_anster));

        // Turning the screen keeps the typed comment and one step back to the hall.
        ((TextView) page.findViewById(R.id.et_divination_comment_my_answer)).setText("想评");
        Bundle state = new Bundle();
        // Saving state and destroying the page stands in for a rotation; the page is then rebuilt
        // from the same intent and bundle.
        published.saveInstanceState(state).pause().stop().destroy();
        page = Robolectric.buildActivity(DivinationMainActivity.class, next).setup(state).get();
        idle(100);
        assertEquals("想评", text(page, R.id.et_divination_comment_my_answer));
        // One back-stack entry shows the restore did not push the published page a second time.
        assertEquals(1, page.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static void pick(Activity sample) {
        idle(100);
        Gallery gallery = (Gallery) sample.findViewById(R.id.gallery_flow_divination);
        // Position 3 is passed along with the selected view; since the deck's first card always
        // opens, the position does not change the card.
        gallery.performItemClick(gallery.getSelectedView(), 3, 0);
        idle(4000);
    }

    /**
     * A changed horizontal offset over 300 ms of clock time tells a running arrow animation from a
     * stopped one.
     */
    private static boolean moving(View arrow) {
        float x = arrow.getTranslationX();
        idle(300);
        return x != arrow.getTranslationX();
    }

    @Test
    public void hintArrowStopsOnceTheRowIsDraggedOrTheScreenCloses() {
        app();
        ActivityController<DivinationStartupMain3Activity> shown = Robolectric.buildActivity(DivinationStartupMain3Activity.class).setup();
        Activity sample = shown.get();
        View arrow = sample.findViewById(R.id.img_divination_first_arrow);
        pick(sample);
        assertTrue(moving(arrow));
        drag(sample.findViewById(R.id.hsc_divination_main), 20, 200);
        // 5 s after the drag, the arrow must have stopped.
        idle(5000);
        assertFalse(moving(arrow));
        sample.findViewById(R.id.tv_divination_again).performClick();
        pick(sample);
        assertTrue(moving(arrow));
        // Destroying the screen must stop the arrow as well, checked after 2.5 s of clock time.
        shown.pause().stop().destroy();
        idle(2500);
        assertFalse(moving(arrow));
    }

    /** Main1 and Main2 play the same sample: a tap on any card opens the deck's first card and names it. */
    @Test
    public void otherSampleFormsNameTheFirstCardTheyOpen() {
        app();
        for (Class<? extends Activity> form : Arrays.asList(DivinationStartupMain1Activity.class, DivinationStartupMain2Activity.class)) {
            Activity sample = Robolectric.buildActivity(form).setup().get();
            pick(sample);
            assertEquals(R.drawable.card_2_3, image(sample, R.id.img_divination_main_show));
            assertEquals("【杂五】", text(sample, R.id.tv_divination_pai_name));
        }
    }

    /** Main1 pauses and scrolls back at the end of each of the round's own groups: 3 in round one, 2 in round two. */
    @Test
    public void main1RoundsPauseOnlyAtTheirOwnGroups() {
        app();
        Activity sample = Robolectric.buildActivity(DivinationStartupMain1Activity.class).setup().get();
        View row = sample.findViewById(R.id.hsc_divination_main);
        for (int round = 0; round < 2; round++) {
            if (round > 0) {
                sample.findViewById(R.id.tv_divination_again).performClick();
            }
            pick(sample);
            drag(row, 20, 200);
            int backs = 0;
            // Samples scrollX every 100 ms for 30 s and counts a back scroll when the row moves
            // left after a step that did not; for samples 0, 40, 80, 60, 30 only the drop to 60
            // counts, so one continuous scroll back counts once.
            for (int t = 0, x = 0, last = 0; t < 300; t++, last = x, x = row.getScrollX()) {
                idle(100);
                backs += row.getScrollX() < x && x >= last ? 1 : 0;
            }
            assertEquals(3 - round, backs);
        }
    }
}
