/*
 * Holds one underline: its start and end ids, chapter, text type, date, letters and a list of
 * notes, which are the fields saved as JSON. The three transient fields carry the on-screen start
 * and end characters and the highlight rectangles; Gson skips transient fields, so after loading
 * they stay null until set again. Note gives each new note a random noteId and today's date, so
 * notes can be matched by id.
 */
package com.midevo.ieileen.app.marshal.avosModel;

import android.graphics.RectF;

import com.midevo.ieileen.app.gallery.object.BeautifulChar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 划线及其批注 (stored as JSON in iEileen_TYM_UnderLine[_EN])
 */
public class UnderLine {

    private String startId;
    private String endId;
    private int textType;//文本类型
    private String chapter;//所对应章节
    private String date;
    private String letters;
    /**
     * No initializer, so this stays null until it is set or parsed from a notes key.
     */
    private List<Note> notes;

    // runtime only, not saved
    private transient BeautifulChar annotationStartWord;
    private transient BeautifulChar annotationEndWord;
    private transient List<RectF> annotationAreaList;

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public int getTextType() {
        return textType;
    }

    public void setTextType(int textType) {
        this.textType = textType;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLetters() {
        return letters;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public BeautifulChar getAnnotationStartWord() {
        return annotationStartWord;
    }

    public void setAnnotationStartWord(BeautifulChar annotationStartWord) {
        this.annotationStartWord = annotationStartWord;
    }

    public BeautifulChar getAnnotationEndWord() {
        return annotationEndWord;
    }

    public void setAnnotationEndWord(BeautifulChar annotationEndWord) {
        this.annotationEndWord = annotationEndWord;
    }

    public List<RectF> getAnnotationAreaList() {
        return annotationAreaList;
    }

    public void setAnnotationAreaList(List<RectF> annotationAreaList) {
        this.annotationAreaList = annotationAreaList;
    }

    /**
     * 批注. Notes of the same underline are merged across devices by noteId.
     */
    public static class Note {

        private String note;
        private String date;
        /**
         * Has no setter: it is filled by the no-arg or boolean constructor, or by Gson from stored
         * data.
         */
        private String noteId;

        /**
         * A new note: a new noteId, dated today (Gson also starts from here, then sets the stored
         * fields).
         */
        public Note() {
            // Runs the boolean constructor first, so the UUID exists before the date is set; the
            // pattern gives a four-digit year, two-digit month and two-digit day joined by
            // hyphens, in the default time zone.
            this(true);
            date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        }

        /**
         * isChange true gives the note a new noteId; false leaves it without one.
         */
        public Note(boolean isChange) {
            if (isChange) {
                // A random 36-character UUID string, so notes made on different devices get
                // distinct ids without coordination.
                noteId = UUID.randomUUID().toString();
            }
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        /**
         * Null for notes built with Note(false).
         */
        public String getNoteId() {
            return noteId;
        }
    }
}
