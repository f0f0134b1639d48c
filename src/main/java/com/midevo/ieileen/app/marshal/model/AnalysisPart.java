package com.midevo.ieileen.app.marshal.model;

/**
 * 分析部分 (marshal/chapters.js "analysisParts"): a title and the analysis char range, both ends
 * exclusive as MarshalUtil.getAnalysisPartChapter compares them.
 */
public class AnalysisPart {
    private String title;
    private long charStart;
    private long charEnd;

    public String getTitle() {
        return title;
    }

    public long getCharStart() {
        return charStart;
    }

    public long getCharEnd() {
        return charEnd;
    }

}
