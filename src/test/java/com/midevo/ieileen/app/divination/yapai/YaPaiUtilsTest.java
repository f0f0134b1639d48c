/*
 * Tests of YaPaiUtils grading. Decks are built from int pairs by init(), scored by done() and
 * named by doneString(). The tests also cover how a result string maps to image codes and URLs,
 * and how the sample decks held by DivinationStartupMain3Activity grade.
 */
package com.midevo.ieileen.app.divination.yapai;

import static org.junit.Assert.assertEquals;

import com.midevo.ieileen.app.divination.activity.DivinationStartupMain3Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YaPaiUtilsTest {

    /**
     * These fixed runs are the building blocks that deck() combines.
     */
    private static final int[][] FOUR = {{3, 3}, {3, 1}, {3, 2}};
    private static final int[][] FIVE = {{3, 3}, {3, 3}, {3, 1}};
    private static final int[][] SIX = {{1, 2}, {3, 4}, {5, 6}};
    private static final int[][] THREE = {{2, 5}, {2, 5}};

    /** A deck of the given runs with a [1,4] between them, which joins no run, so the round scores their sum. */
    private static List<Pai> deck(int[][]... runs) {
        List<int[]> points = new ArrayList<int[]>();
        for (int[][] run : runs) {
            // The separator goes only between runs, never before the first.
            if (!points.isEmpty()) {
                points.add(new int[] {1, 4});
            }
            points.addAll(Arrays.asList(run));
        }
        return YaPaiUtils.init(points.toArray(new int[0][]));
    }

    @Test
    public void roundScoresTheBetterRunAtEachIndexAndGradesByScore() {
        // Three [6,6] score 8; the engine then holds two yaos, the first of three pais and the
        // second of two.
        assertEquals(8, YaPaiUtils.done(deck(new int[][] {{6, 6}, {6, 6}, {6, 6}})));
        assertEquals(3, YaPaiUtils.getYaos().get(0).getPais().size());
        assertEquals(2, YaPaiUtils.getYaos().get(1).getPais().size());

        assertEquals("下下", YaPaiUtils.doneString(deck(FOUR)));
        assertEquals("中下", YaPaiUtils.doneString(deck(FIVE)));
        // Grades rise with the summed score; FIVE, SIX, SIX, THREE sums to 20, which grades 上上.
        assertEquals("中下", YaPaiUtils.doneString(deck(SIX, THREE)));
        assertEquals("中平", YaPaiUtils.doneString(deck(FOUR, SIX)));
        assertEquals("中平", YaPaiUtils.doneString(deck(FIVE, SIX, THREE)));
        assertEquals("上中", YaPaiUtils.doneString(deck(SIX, SIX, THREE)));
        assertEquals("上中", YaPaiUtils.doneString(deck(FOUR, SIX, SIX, THREE)));
        assertEquals(20, YaPaiUtils.done(deck(FIVE, SIX, SIX, THREE)));
        assertEquals("上上", YaPaiUtils.doneString(deck(FIVE, SIX, SIX, THREE)));
    }

    @Test
    public void resultStringNamesOneImagePerGradeTriple() {
        // Each two-character grade maps to one digit, so a six-character result gives three
        // digits, for example 中下下下中平 gives 453.
        assertEquals("453", YaPaiUtils.getRequestImgUrlCode("中下下下中平"));
        assertEquals("123", YaPaiUtils.getRequestImgUrlCode("上上上中中平"));
        assertEquals("http://files.example/iEileen/divination/result/small/453.png", YaPaiUtils.getSmallResultImgUrl("中下下下中平"));
        assertEquals("http://files.example/iEileen/divination/result/full/5.png", YaPaiUtils.getFullResultImgUrl("下下"));
    }

    @Test
    public void sampleDecksGradeAsEileensDivination() {
        // inputs is a private field read by reflection from an activity instance that is built but
        // not started.
        int[][][] decks = ReflectionHelpers.getField(Robolectric.buildActivity(DivinationStartupMain3Activity.class).get(), "inputs");
        String result = "";
        for (int[][] deck : decks) {
            // Each sample deck holds 32 cards, and the three grades are joined in order.
            assertEquals(32, deck.length);
            result += YaPaiUtils.doneString(YaPaiUtils.init(deck));
        }
        assertEquals("中下下下中平", result);
    }
}
