/*
 * Holds an underline in the older stored shape, whose notes are bare strings; it has only getters,
 * so its fields get values from field-level parsing of stored data.
 */
package com.midevo.ieileen.app.marshal.avosModel;

import java.util.List;

/**
 * 旧格式的划线 (notes as plain strings), only read to convert to UnderLine
 */
public class OldUnderLine {

    private String startId;
    private String endId;
    private String chapter;
    private String date;
    private String letters;
    /**
     * Note texts only, with no date or noteId for each note.
     */
    private List<String> notes;

    public String getStartId() {
        return startId;
    }

    public String getEndId() {
        return endId;
    }

    public String getChapter() {
        return chapter;
    }

    public String getDate() {
        return date;
    }

    public String getLetters() {
        return letters;
    }

    public List<String> getNotes() {
        return notes;
    }
}
