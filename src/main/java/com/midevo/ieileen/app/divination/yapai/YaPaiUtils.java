package com.midevo.ieileen.app.divination.yapai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 牙牌神数: deals the 32 pais, scores a round and turns the rounds into result images.
 * A round scores every run of 2 or 3 neighbouring pais that forms a Yao; each index starts at
 * most one run, the better of the two. done() keeps those runs for getYaos(), keyed by start index.
 */
public class YaPaiUtils {

    /** The 32 pais: 11 doubled civil pais and 10 single military pais, top <= bottom. */
    private static final int[][] PAIS = {
            {6, 6}, {6, 6}, {1, 1}, {1, 1}, {4, 4}, {4, 4}, {1, 3}, {1, 3},
            {5, 5}, {5, 5}, {3, 3}, {3, 3}, {2, 2}, {2, 2}, {5, 6}, {5, 6},
            {4, 6}, {4, 6}, {1, 6}, {1, 6}, {1, 5}, {1, 5}, {4, 5}, {3, 6},
            {3, 5}, {2, 6}, {3, 4}, {2, 5}, {1, 4}, {2, 3}, {2, 4}, {1, 2}};

    /** Grades from best to worst; a result string is three grades in a row, e.g. "中下下下中平". */
    private static final String[] GRADES = {"上上", "上中", "中平", "中下", "下下"};

    /** Lowest round score of each grade. */
    private static final int[] GRADE_SCORES = {20, 15, 10, 5, 0};

    private static final String RESULT_IMG_URL = "http://files.example/iEileen/divination/result/";

    /** Indexed [top - 1][bottom - 1], top <= bottom. */
    private static final String[][] NAMES = {
            {"地牌", "丁三", "和牌", "杂五", "铜锤六", "高脚七"},
            {null, "板凳", "杂五", "二四", "杂七", "杂八"},
            {null, null, "长三", "杂七", "杂八", "杂九"},
            {null, null, null, "人牌", "杂九", "红头十"},
            {null, null, null, null, "梅花", "斧头"},
            {null, null, null, null, null, "天牌"}};

    private static final String[][] MEANS = {
            {"两个幺点，共二点，象地，主根基稳固、厚德载物。", "幺二相配，共三点，与二四合为至尊，主贵人相助。",
                    "幺三相配，共四点，象和合，主和睦团圆。", "幺四相配，共五点，主平常，宜安分守己。",
                    "幺五相配，共六点，形如铜锤，主刚强有力。", "幺六相配，共七点，形如高脚，主登高望远。"},
            {null, "两个二点，共四点，形如板凳，主安坐守成。", "二三相配，共五点，主平常，宜安分守己。",
                    "二四相配，共六点，与丁三合为至尊，主时来运转。", "二五相配，共七点，主好事多磨。",
                    "二六相配，共八点，主事有转机。"},
            {null, null, "两个三点，共六点，主长久平稳。", "三四相配，共七点，主好事多磨。",
                    "三五相配，共八点，主事有转机。", "三六相配，共九点，主变化多端，宜守正。"},
            {null, null, null, "两个四点，共八点，象人，主人和事顺。", "四五相配，共九点，主变化多端，宜守正。",
                    "四六相配，共十点，红点在上，主喜事临头。"},
            {null, null, null, null, "两个五点，共十点，形如梅花，主苦尽甘来。",
                    "五六相配，共十一点，形如斧头，主当机立断。"},
            {null, null, null, null, null, "两个六点，共十二点，象天，主尊贵亨通。"}};

    private static Map<Integer, Yao> yaos = new TreeMap<Integer, Yao>();

    /**
     * A shuffled deck.
     */
    public static List<Pai> init() {
        List<Pai> pais = init(PAIS);
        Collections.shuffle(pais);
        return pais;
    }

    /**
     * A deck in the given order, one {top, bottom} per pai.
     */
    public static List<Pai> init(int[][] input) {
        List<Pai> pais = new ArrayList<Pai>();
        for (int[] points : input) {
            pais.add(new Pai(points[0], points[1]));
        }
        return pais;
    }

    /**
     * Scores the deck in its present order and keeps its Yaos for getYaos().
     */
    public static int done(List<Pai> pais) {
        yaos = new TreeMap<Integer, Yao>();
        int score = 0;
        for (int i = 0; i + 1 < pais.size(); i++) {
            Yao yao = new Yao(new ArrayList<Pai>(pais.subList(i, i + 2)));
            if (i + 2 < pais.size()) {
                Yao yao3 = new Yao(new ArrayList<Pai>(pais.subList(i, i + 3)));
                if (yao3.getScore() > yao.getScore()) {
                    yao = yao3;
                }
            }
            if (yao.getScore() > 0) {
                yaos.put(i, yao);
                score += yao.getScore();
            }
        }
        return score;
    }

    /**
     * The grade of the deck, one of 上上, 上中, 中平, 中下, 下下.
     */
    public static String doneString(List<Pai> pais) {
        int score = done(pais);
        for (int i = 0; i < GRADES.length - 1; i++) {
            if (score >= GRADE_SCORES[i]) {
                return GRADES[i];
            }
        }
        return GRADES[GRADES.length - 1];
    }

    public static Map<Integer, Yao> getYaos() {
        return yaos;
    }

    public static String getPaiName(Pai pai) {
        return NAMES[Math.min(pai.getTop(), pai.getBottom()) - 1][Math.max(pai.getTop(), pai.getBottom()) - 1];
    }

    public static String getPaiMean(Pai pai) {
        return MEANS[Math.min(pai.getTop(), pai.getBottom()) - 1][Math.max(pai.getTop(), pai.getBottom()) - 1];
    }

    /**
     * One digit per grade, 1 = 上上 … 5 = 下下; "中下下下中平" gives "453".
     */
    public static String getRequestImgUrlCode(String result) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i + 2 <= result.length(); i += 2) {
            String grade = result.substring(i, i + 2);
            for (int j = 0; j < GRADES.length; j++) {
                if (GRADES[j].equals(grade)) {
                    code.append(j + 1);
                }
            }
        }
        return code.toString();
    }

    public static String getSmallResultImgUrl(String result) {
        return RESULT_IMG_URL + "small/" + getRequestImgUrlCode(result) + ".png";
    }

    public static String getFullResultImgUrl(String result) {
        return RESULT_IMG_URL + "full/" + getRequestImgUrlCode(result) + ".png";
    }
}
