/*
 * Checks how a Yao scores the Pai it is built from, for two Pai, three Pai and other counts.
 * score() pairs its int arguments into Pai objects and returns getScore of a Yao built from that
 * list.
 */
package com.midevo.ieileen.app.divination.yapai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class YaoTest {

    /**
     * Each consecutive two numbers make one Pai, so score(2, 5, 5, 2) builds Pai(2,5) and
     * Pai(5,2). An odd count would make points[i + 1] throw.
     */
    private static int score(int... points) {
        List<Pai> pais = new ArrayList<Pai>();
        for (int i = 0; i < points.length; i += 2) {
            pais.add(new Pai(points[i], points[i + 1]));
        }
        return new Yao(pais).getScore();
    }

    @Test
    public void twoPaisScoreOnlyWhenTopAndBottomMatch() {
        assertEquals(3, score(2, 5, 2, 5));
        assertEquals(0, score(2, 5, 5, 2));
        // A Pai and its reverse are not equal, which is why the second case above scores 0.
        assertFalse(new Pai(1, 2).equalsTo(new Pai(2, 1)));
    }

    @Test
    public void threePaisFollowTheRulesInOrder() {
        assertEquals(6, score(1, 2, 3, 4, 5, 6));
        assertEquals(5, score(3, 3, 3, 3, 3, 1));
        assertEquals(4, score(3, 3, 3, 1, 3, 2));
        assertEquals(1, score(6, 6, 6, 4, 6, 4));
        assertEquals(3, score(1, 1, 1, 2, 2, 2));
        assertEquals(3, score(1, 2, 1, 3, 2, 3));
        assertEquals(3, score(4, 5, 4, 6, 5, 6));
        assertEquals(3, score(2, 3, 2, 6, 3, 6));
        assertEquals(0, score(1, 2, 1, 4, 5, 5));
    }

    @Test
    public void otherSizesScoreNothing() {
        assertEquals(0, score(1, 1));
        assertEquals(0, score(1, 1, 1, 1, 1, 1, 1, 1));
    }
}
