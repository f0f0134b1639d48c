package com.midevo.ieileen.app.marshal.model;

import java.util.List;

/**
 * 目录 (marshal/chapters.js): the chapters of the novel and the parts of the analysis.
 */
public class Chapters {
    private List<Chapter> chapter;
    private List<AnalysisPart> analysisParts;

    public List<Chapter> getChapter() {
        return chapter;
    }

    public List<AnalysisPart> getAnalysisParts() {
        return analysisParts;
    }

}
