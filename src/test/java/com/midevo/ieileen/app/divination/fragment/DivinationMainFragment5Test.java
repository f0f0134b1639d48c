/*
 * End-to-end Robolectric tests of the divination game, driven from the hall. The user asks a
 * question, then plays three rounds; in each round a card is picked from the gallery and the row
 * is dragged. The finished divination is then checked in the local store and in AVOS. The first
 * test regrades every stored deck with YaPaiUtils and compares the grade with the image shown for
 * that round and with the saved result. The second test checks the arrow hint and leaving
 * mid-game. ask(), pick() and play() are the steps; play() relies on the previous round's again
 * button from round 1 on.
 */
package com.midevo.ieileen.app.divination.fragment;

import static com.midevo.ieileen.app.divination.Divinations.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.module.Divination;
import com.midevo.ieileen.app.divination.yapai.YaPaiUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DivinationMainFragment5Test {

    @Test
    public void userAsksASuggestedQuestionDrawsThreeRoundsAndTheDivinationIsSaved() throws Exception {
        app();
        // Two suggested questions are seeded in AVOS so the start page lists them; the test later
        // taps the second one.
        for (String question : new String[] {"问事业。", "问姻缘。"}) {
            AVObject suggestion = new AVObject("Divination_Questions");
            suggestion.put("content", question);
            suggestion.saveInBackground();
        }
        login("u4001", "小红");
        DivinationMainActivity hall = hall();
        hall.findViewById(R.id.tv_divination_welcome_start_game).performClick();
        idle(100);
        hall.findViewById(R.id.tv_divination_start_complete).performClick();
        // Completing the start page with an empty question is refused with a toast.
        assertEquals("请输入问题", toast());
        ListView suggestions = (ListView) hall.findViewById(R.id.lv_divination_start_questions);
        suggestions.getChildAt(1).performClick();
        assertEquals("问姻缘。", ((EditText) hall.findViewById(R.id.et_divination_start_question)).getText().toString());
        // Tapping a suggestion copies its text into the box and records one click on its AVOS row.
        assertEquals(1, find("Divination_Questions", "content", "问姻缘。").get(0).getInt("clicks"));
        hall.findViewById(R.id.tv_divination_start_complete).performClick();
        idle(100);

        int[] shown = {R.id.img_divination_result_show_1, R.id.img_divination_result_show_2, R.id.img_divination_result_show_3};
        int[] grades = new int[3];
        for (int round = 0; round < 3; round++) {
            play(hall, round);
            idle(4000);
            // grades keeps the drawable resource id of each round's result image, which is
            // compared with the regraded deck below.
            grades[round] = image(hall, shown[round]);
        }
        // The final result image is waited for before the stores are read back.
        until(() -> hall.findViewById(R.id.img_divination_result).getVisibility() == View.VISIBLE);

        Divination d = DBHelper.getInstance(hall).getDivinationsByUserId("u4001", hall).get(0);
        assertEquals("问姻缘。", d.getQuestion());
        // each round's grade is the engine's grade of the deck as opened, shown by its image
        List<String> names = Arrays.asList("上上", "上中", "中平", "中下", "下下");
        int[] images = {R.drawable.result_1, R.drawable.result_2, R.drawable.result_3, R.drawable.result_4, R.drawable.result_5};
        // getPais holds one JSON array per round; each card in a deck is itself a JSON string of
        // two ints, so it is parsed a second time.
        JSONArray decks = new JSONArray(d.getPais());
        String result = "";
        for (int round = 0; round < 3; round++) {
            JSONArray deck = decks.getJSONArray(round);
            int[][] points = new int[deck.length()][];
            for (int i = 0; i < points.length; i++) {
                JSONArray pai = new JSONArray(deck.getString(i));
                points[i] = new int[] {pai.getInt(0), pai.getInt(1)};
            }
            String grade = YaPaiUtils.doneString(YaPaiUtils.init(points));
            // The grade's index in names selects the expected drawable; for example, 中平 is index
            // 2, which gives result_3.
            assertEquals(images[names.indexOf(grade)], grades[round]);
            // The three two-character grades are joined into the six-character result string that
            // both stores must hold.
            result += grade;
        }
        assertEquals(result, d.getResult());
        // The AVOS row is found by the local divination id, and it must carry the same result and
        // the logged-in user.
        AVObject cloud = find("Divination", "divination_id", d.getId()).get(0);
        assertEquals(result, cloud.getString("result"));
        assertEquals("u4001", cloud.getAVUser("user").getUsername());

        // The main page's info button opens the private page for the divination just made.
        hall.findViewById(R.id.tv_divination_main_info).performClick();
        idle(100);
        assertEquals("问姻缘。", text(hall, R.id.tv_divination_info_private_question));
        assertTrue(text(hall, R.id.tv_divination_info_private_time).startsWith("小红 · "));
    }

    private static void ask(DivinationMainActivity hall, String question) {
        hall.findViewById(R.id.tv_divination_welcome_start_game).performClick();
        idle(100);
        ((EditText) hall.findViewById(R.id.et_divination_start_question)).setText(question);
        hall.findViewById(R.id.tv_divination_start_complete).performClick();
        idle(100);
    }

    private static void pick(DivinationMainActivity hall) {
        Gallery gallery = (Gallery) hall.findViewById(R.id.gallery_flow_divination);
        // Clicks whatever the gallery currently has selected, so the card picked depends on the
        // gallery's selection at that moment.
        gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
    }

    /** Starts the round (after the first, through "again"), picks a card and drags the row. */
    private static void play(DivinationMainActivity hall, int round) {
            if (round > 0) {
                hall.findViewById(R.id.tv_divination_again).performClick();
                idle(100);
            }
            pick(hall);
            // Waits for the picked card to finish moving onto the row before dragging.
            idle(4000);
            drag(hall.findViewById(R.id.hsc_divination_main), 20, 200);
    }

    @Test
    public void arrowHintStopsOnceTheRowIsDraggedAndLeavingMidGameKeepsTheAppRunning() {
        app();
        login("u4101", "小红");
        DivinationMainActivity hall = hall();
        ask(hall, "问事业。");
        pick(hall);
        idle(1000);
        // Cancelling mid-game opens a confirm dialog; its button ends the game while the picked
        // card's delayed move is still pending.
        hall.findViewById(R.id.tv_divination_main_cancle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_user_logout_logout).performClick();
        idle(3000); // the picked card was to move onto the row after 2 s

        // A second game in the same activity is then played to the end.
        ask(hall, "问姻缘。");
        View arrow = hall.findViewById(R.id.img_divination_first_arrow);
        for (int round = 0; round < 3; round++) {
            play(hall, round);
            // A round ends either with the again button or, after the last round, with the cancel
            // button relabelled 完成.
            until(() -> hall.findViewById(R.id.tv_divination_again).getVisibility() == View.VISIBLE
                    || text(hall, R.id.tv_divination_main_cancle).equals("完成"));
            if (round == 0) {
                float x = arrow.getTranslationX();
                idle(500);
                // After the first drag, the arrow's translationX must hold still for 500 ms.
                assertEquals(x, arrow.getTranslationX(), 0);
            }
        }
        ImageView result = (ImageView) hall.findViewById(R.id.img_divination_result);
        // Pressing 完成 leaves while the result image is still loading; waiting for the drawable and
        // idling once more lets the late image arrive without stopping the app.
        hall.findViewById(R.id.tv_divination_main_cancle).performClick();
        hall.getSupportFragmentManager().executePendingTransactions();
        until(() -> result.getDrawable() != null); // the result image has arrived
        idle(100);
    }
}
