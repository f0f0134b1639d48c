/*
 * Checks how underlines and bookmarks kept on the device are merged with those in the signed-in
 * user's cloud record. The first test seeds both sides and opens the reader. It then reads the
 * result through the underline list, the notes dialog, the bookmark list and both stored copies.
 * The other tests call the MarshalUtil parse and merge methods directly. All data is written as
 * single-quoted JSON templates that json fills in and turns into real JSON, so one template serves
 * several tests with different ranges and notes.
 */
package com.midevo.ieileen.app.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.avosModel.BookMark;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;
import com.midevo.ieileen.app.marshal.utils.MarshalUtil;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;
import com.google.gson.reflect.TypeToken;
import com.midevo.ieileen.app.common.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Chinese underline over c1 to c8 on a text page (textType 0), dated 2015-06-01; its notes
     * array is a %s slot that json fills.
     */
    private static final String MIST = "{'startId':'c1','endId':'c8','textType':0,'chapter':'第一章','date':'2015-06-01',"
            + "'letters':'清晨的雾还没有散','notes':[%s]}";
    /**
     * A second Chinese underline over c50 to c56, dated 2015-06-02, with no notes field and no
     * format slot.
     */
    private static final String GATE = "{'startId':'c50','endId':'c56','textType':0,'chapter':'第一章','date':'2015-06-02',"
            + "'letters':'阿明推开木门。'}";
    /**
     * Old-format English underline with no textType, notes as plain strings, and slots for start
     * id, end id and note text; the double spaces in letters let tests see the text come back
     * unchanged.
     */
    private static final String OLD = "[{'startId':'%s','endId':'%s','chapter':'第一章','date':'2015-05-20',"
            + "'letters':'The  morning  mist  ','notes':['%s']}]";

    /** JSON written with single quotes. */
    private static String json(String s, Object... args) {
        // Formats first and replaces quotes after, so quotes inside the filled-in values are
        // converted too: json("{'a':'%s'}", "x") gives {"a":"x"}. String.format ignores arguments
        // beyond the slots. Text used here must hold no apostrophe, since it would become a quote.
        return String.format(s, args).replace('\'', '"');
    }

    /**
     * New-format note with a fixed date; the id is what merging matches notes by.
     */
    private static String note(String text, String id) {
        return "{'note':'" + text + "','date':'2015-06-03','noteId':'" + id + "'}";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openingMergesTheUserRecordIntoTheLocalListsAndSavesTheResult() {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the local lists exist before the
        // reader opens and merges them.
        RuntimeEnvironment.getApplication().getSharedPreferences("marshal", 0).edit()
                .putString("iEileen_TYM_UnderLine", json("[" + MIST + "]", note("本机的批注", "n1")))
                .putString("iEileen_TYM_BookMark", json("[{'pageType':0,'textType':0,'characterId':'c0','beginLetters':'清晨'}]"))
                .commit();
        // The test later reads these keys back from the current user. The record edits note n1,
        // adds note n2 and the GATE underline, holds one old-format English underline, and has two
        // bookmarks, one with the same keys as the local one.
        Reader.signUp("iEileen_TYM_UnderLine", json("[" + MIST + "," + GATE + "]", note("别处改过", "n1") + "," + note("另一台的批注", "n2")),
                "iEileen_TYM_UnderLine_EN", json(OLD, "e1", "e3", "old note"),
                "iEileen_TYM_BookMark", json("[{'pageType':0,'textType':0,'characterId':'c0','beginLetters':'别处'},"
                        + "{'pageType':1,'textType':0,'characterId':'1','beginLetters':'河边的老房子'}]"));
        ActivityMain a = Reader.openFromHome().get();

        ListView lines = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation);
        // MIST and GATE, matched by range, give two rows; the first row shows the local text of
        // n1, not the record's edit.
        assertEquals(2, lines.getCount());
        assertEquals("注:本机的批注", text(lines.getChildAt(0), R.id.tv_item_annotationword));
        assertEquals("阿明推开木门。", text(lines.getChildAt(1), R.id.tv_item_notation));
        assertEquals("2015-06-02", text(lines.getChildAt(1), R.id.tv_item_date));
        ReaderTextView page = (ReaderTextView) Reader.page(a);
        // c4 lies inside c1..c8, so the tap opens the notes of the merged MIST underline: local n1
        // first, then n2 from the record.
        Reader.tap(page, Reader.at(page, "c4"));
        Dialog notes = ShadowDialog.getLatestDialog();
        ListView noteList = (ListView) notes.findViewById(R.id.tv_annotation);
        assertEquals(2, noteList.getCount());
        assertEquals("另一台的批注", text(noteList.getChildAt(1), R.id.annotation_text));
        notes.findViewById(R.id.tv_close).performClick();

        ListView marks = Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark);
        assertEquals(2, marks.getCount());
        // Both c0 marks share page type 0, text type 0 and character c0, so the local one stays
        // and the record's is dropped; the page type 1 mark is added.
        assertEquals("清晨", text(marks.getChildAt(0), R.id.bookmarks_text));
        assertEquals("河边的老房子", text(marks.getChildAt(1), R.id.bookmarks_text));

        // the old-format English underline from the record, with the note dated as its underline
        Reader.fontMenu(a).findViewById(R.id.englishText).performClick();
        View row = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation).getChildAt(0);
        assertEquals("The  morning  mist  ", text(row, R.id.tv_item_notation));
        assertEquals("注:old note", text(row, R.id.tv_item_annotationword));
        assertEquals("2015-05-20", text(row, R.id.tv_item_date));

        // the merged lists go back to the record (the English one in the new format)
        String record = AVUser.getCurrentUser().getString("iEileen_TYM_UnderLine");
        // The record now carries the merged list: both notes and no trace of its own edit of n1.
        assertTrue(record, record.contains("本机的批注") && record.contains("另一台的批注") && !record.contains("别处改过"));
        assertTrue(AVUser.getCurrentUser().getString("iEileen_TYM_UnderLine_EN").contains("{\"note\":\"old note\",\"date\":\"2015-05-20\"}"));
        // The local store and the record end with the same string.
        assertEquals(record, a.getSharedPreferences("marshal", 0).getString("iEileen_TYM_UnderLine", null));
    }

    /**
     * The first MIST copy's slot gets two notes and the slot of the textType 1 copy gets "", so
     * that copy arrives with no notes; GATE comes twice.
     */
    @Test
    public void underlinesMergeByTextTypeAndRangeAndTheirNotesByNoteId() {
        // With false, parsing leaves notes without an id as they are, as the next test shows.
        List<UnderLine> local = MarshalUtil.getUnderLineFromJson(json("[" + MIST + "]", note("本机", "n1")));
        MarshalUtil.mergeUnderLineList(local, MarshalUtil.getUnderLineFromJson(json("[" + MIST + "," + GATE + "," + GATE + ","
                + MIST.replace("'textType':0", "'textType':1") + "]", note("别处改过", "n1") + "," + note("别处新加", "n2"), ""), false));
        // the same range on an analysis page is another underline; a range missing here comes in as often as it is there
        assertEquals(4, local.size());
        List<UnderLine.Note> notes = local.get(0).getNotes();
        assertEquals(2, notes.size());
        assertEquals("本机", notes.get(0).getNote());
        assertEquals("别处新加", notes.get(1).getNote());

        // old-format notes from the record have no id: they never double the ones already here
        MarshalUtil.mergeUnderLineList(local, MarshalUtil.getUnderLineFromJson(json(OLD, "c1", "c8", "本机"), false));
        assertEquals(2, local.get(0).getNotes().size());
        // A null remote list leaves the local list as it was.
        MarshalUtil.mergeUnderLineList(local, null);
        assertEquals(4, local.size());
    }

    /**
     * The one-argument parse gives an old note the underline's date and an id; the form with false
     * gives no id.
     */
    @Test
    public void oldFormatUnderlinesConvertWithTheirDateAndLocalNotesGetIds() {
        UnderLine local = MarshalUtil.getUnderLineFromJson(json(OLD, "e1", "e3", "旧批注")).get(0);
        assertEquals("The  morning  mist  ", local.getLetters());
        UnderLine.Note note = local.getNotes().get(0);
        assertEquals("旧批注", note.getNote());
        assertEquals("2015-05-20", note.getDate());
        assertNotNull(note.getNoteId());
        assertNull(MarshalUtil.getUnderLineFromJson(json(OLD, "e1", "e3", "旧批注"), false).get(0).getNotes().get(0).getNoteId());

        // Both null and an empty string give an empty list, not null.
        assertTrue(MarshalUtil.getUnderLineFromJson(null).isEmpty());
        assertTrue(MarshalUtil.getUnderLineFromJson("").isEmpty());
    }

    @Test
    public void bookmarksMergeByPageTypeTextTypeAndCharacter() {
        List<BookMark> local = marks("[{'pageType':0,'textType':0,'characterId':'c0','beginLetters':'清晨'}]");
        MarshalUtil.mergeBookMarkList(local, marks("[{'pageType':0,'textType':0,'characterId':'c0','beginLetters':'别处'},"
                + "{'pageType':1,'textType':0,'characterId':'1'},{'pageType':0,'textType':1,'characterId':'c0'}]"));
        // Local c0, plus the page type 1 and text type 1 marks; the remote c0 is dropped, so 别处
        // never replaces 清晨.
        assertEquals(3, local.size());
        assertEquals("清晨", local.get(0).getBeginLetters());
        MarshalUtil.mergeBookMarkList(local, null);
        assertEquals(3, local.size());
    }

    /**
     * Parses with the application's Gson; the anonymous TypeToken subclass keeps the
     * List<BookMark> element type that a plain class literal would lose.
     */
    private static List<BookMark> marks(String s) {
        return Utils.createMideVoGson().fromJson(json(s), new TypeToken<List<BookMark>>() {
        }.getType());
    }
}
