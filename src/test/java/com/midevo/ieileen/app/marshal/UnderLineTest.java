/*
 * Drives the reader under Robolectric the way a user would, to check selection, underlining,
 * notes, sharing and bookmarks. Each test signs up a user with an empty record and opens the
 * reader from the home screen. It then works through touch events, popups and dialogs and reads
 * back the visible rows and the stored lists. select and underline build the long-press-and-drag
 * gesture that several tests share. stored checks that the local store and the user record hold
 * the same string before returning it. Reader.idle follows gestures and saves so that the work
 * they post has run before the checks.
 */
package com.midevo.ieileen.app.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.activity.SinaShareActivity;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnderLineTest {

    /**
     * Formatted once in the pattern the rows show, to compare with the dates the reader writes for
     * new underlines, notes and bookmarks.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void signedIn() {
        // No record fields are passed, so every test starts with empty lists on both sides and
        // stored can compare them.
        Reader.signUp();
    }

    /** Long-presses the first word and drags the end handle to the last. */
    static void select(ReaderTextView page, String from, String to) {
        // The long press selects the single character at from; the end handle's rectangle is read
        // after this call, once that selection exists.
        Reader.longPress(page, Reader.at(page, from));
        RectF handle = page.curEndSelectHandlerRectF;
        // Pressing at the handle's centre grabs it; the move and release at to carry the
        // selection's end to that word.
        Reader.touch(page, MotionEvent.ACTION_DOWN, new float[] {handle.centerX(), handle.centerY()});
        Reader.touch(page, MotionEvent.ACTION_MOVE, Reader.at(page, to));
        Reader.touch(page, MotionEvent.ACTION_UP, Reader.at(page, to));
        Reader.idle();
    }

    /** Selects from the first word to the last and taps "划线". */
    static void underline(ActivityMain a, ReaderTextView page, String from, String to) {
        // After the selection, the popup shows below or above depending on where the selection
        // sits, so the click goes to whichever is showing.
        select(page, from, to);
        (a.popWinSelectionBelow.isShowing() ? a.popWinSelectionBelow : a.popWinSelectionAbove).getContentView()
                .findViewById(R.id.tv_pop_underline).performClick();
        Reader.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String stored(ActivityMain a, String key) {
        // Mode 0 is MODE_PRIVATE, the same store the reader writes.
        String local = a.getSharedPreferences("marshal", 0).getString(key, null);
        // A failure here means a change reached only one side.
        assertEquals(local, AVUser.getCurrentUser().getString(key));
        return local;
    }

    @Test
    public void longPressSelectsWithHandlesAndMagnifierAndUnderlines() {
        ActivityMain a = Reader.openFromHome().get();
        ReaderTextView page = (ReaderTextView) Reader.page(a);
        // The magnifier is the second child of the main layout.
        View magnifier = ((ViewGroup) a.findViewById(R.id.rl_marshal_main)).getChildAt(1);
        Reader.longPress(page, Reader.at(page, "c1"));
        // A long press alone selects one character without showing the magnifier; it appears only
        // while the handle is dragged.
        assertEquals(View.GONE, magnifier.getVisibility());
        assertTrue(a.popWinSelectionBelow.isShowing());
        assertEquals("清", page.readCurTouchAnnotation());

        RectF handle = page.curEndSelectHandlerRectF;
        Reader.touch(page, MotionEvent.ACTION_DOWN, new float[] {handle.centerX(), handle.centerY()});
        Reader.touch(page, MotionEvent.ACTION_MOVE, Reader.at(page, "c8"));
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        Reader.touch(page, MotionEvent.ACTION_UP, Reader.at(page, "c8"));
        Reader.idle();
        assertEquals(View.GONE, magnifier.getVisibility());
        assertEquals("清晨的雾还没有散", page.readCurTouchAnnotation());
        a.popWinSelectionBelow.getContentView().findViewById(R.id.tv_pop_underline).performClick();
        Reader.idle();
        assertFalse(a.popWinSelectionBelow.isShowing());
        // Underlining closes the popup and returns the page from selection to normal reading.
        assertEquals(ReaderTextView.Read_Mode_Normal, page.curReadMode);

        View row = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation).getChildAt(0);
        assertEquals("清晨的雾还没有散", text(row, R.id.tv_item_notation));
        assertEquals("第一章", text(row, R.id.tv_item_page));
        assertEquals(today, text(row, R.id.tv_item_date));
        // The stored JSON is checked by its letters field.
        assertTrue(stored(a, "iEileen_TYM_UnderLine").contains("\"letters\":\"清晨的雾还没有散\""));
    }

    /** Draws the page with 清 to 散 selected: the handles stand beside the first and last characters, not on them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSelectionHandlesLeaveTheFirstAndLastCharactersWhole() {
        // NATIVE graphics mode makes draw produce real pixels for the counts below.
        ActivityMain a = Reader.openFromHome().get();
        ReaderTextView page = (ReaderTextView) Reader.page(a);
        select(page, "c1", "c8");
        assertEquals("清晨的雾还没有散", page.readCurTouchAnnotation());
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        // Each point from Reader.at is treated as the character's right end on its baseline, so a
        // character's box is measureText wide and one font size tall, ending at that point.
        int size = (int) ReaderTextView.getFONT_SIZE();
        float[] first = Reader.at(page, "c1");
        float[] last = Reader.at(page, "c8");
        int firstLeft = (int) (first[0] - ReaderTextView.wordPaint.measureText("清"));
        // Only pixels exactly equal to these handle colours are counted.
        int blue = 0xFF2E6DB4;
        int green = 0xFF2E8B57;
        // Inside the boxes of 清 and 散 no handle colour may appear. A box of the same size just
        // left of 清, and one just right of 散, must each hold some.
        assertEquals(0, count(shot, blue, firstLeft, (int) first[1] - size, (int) first[0], (int) first[1]));
        assertEquals(0, count(shot, green, (int) last[0] - size, (int) last[1] - size, (int) last[0], (int) last[1]));
        assertTrue(count(shot, blue, firstLeft - size, (int) first[1] - size, firstLeft, (int) first[1]) > 0);
        assertTrue(count(shot, green, (int) last[0], (int) last[1] - size, (int) last[0] + size, (int) last[1]) > 0);
    }

    /** The pixels of this colour in a box. */
    private static int count(Bitmap shot, int color, int left, int top, int right, int bottom) {
        // Counts over the half-open box: with left 10 and right 12 only x 10 and 11 are read.
        // Every point must lie inside the bitmap, since getPixel rejects others.
        int n = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                n += shot.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void tappingAnUnderlineAddsEditsAndDeletesItsNotes() {
        ActivityMain a = Reader.openFromHome().get();
        ReaderTextView page = (ReaderTextView) Reader.page(a);
        underline(a, page, "c1", "c8");
        // c4 lies within c1..c8, so the tap hits the new underline and shows its popup instead of
        // starting a selection.
        Reader.tap(page, Reader.at(page, "c4"));
        assertTrue(a.popWinUnderLineBelow.isShowing());
        a.popWinUnderLineBelow.getContentView().findViewById(R.id.tv_pop_annotation).performClick();
        Reader.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("清晨的雾还没有散", text(d.getWindow().getDecorView(), R.id.tv_word));
        // Save stays disabled while the input is empty.
        assertFalse(d.findViewById(R.id.tv_save).isEnabled());
        ((TextView) d.findViewById(R.id.tv_addedit)).setText("雾里的老屋");
        d.findViewById(R.id.tv_save).performClick();
        Reader.idle();
        d.findViewById(R.id.tv_close).performClick();
        assertFalse(d.isShowing());

        // with a note the tap opens the notes at once
        Reader.tap(page, Reader.at(page, "c4"));
        // Once the underline has a note, the tap skips the popup and the notes dialog is the
        // latest dialog.
        d = ShadowDialog.getLatestDialog();
        ListView notes = (ListView) d.findViewById(R.id.tv_annotation);
        View row = notes.getChildAt(0);
        assertEquals("雾里的老屋", text(row, R.id.annotation_text));
        assertEquals(today, text(row, R.id.timeText));
        // Clicking a row reveals its edit control; edit loads the note into the input, and save
        // then replaces it in place.
        notes.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.edit).getVisibility());
        row.findViewById(R.id.edit).performClick();
        assertEquals("雾里的老屋", text(d.getWindow().getDecorView(), R.id.tv_addedit));
        ((TextView) d.findViewById(R.id.tv_addedit)).setText("雾中的老屋");
        d.findViewById(R.id.tv_save).performClick();
        Reader.idle();
        assertEquals("雾中的老屋", text(notes.getChildAt(0), R.id.annotation_text));
        // The edit is written to both stores.
        assertTrue(stored(a, "iEileen_TYM_UnderLine").contains("雾中的老屋"));

        // an edit closed unsaved: append then adds a note
        notes.getChildAt(0).findViewById(R.id.edit).performClick();
        d.findViewById(R.id.tv_close).performClick();
        // Closing the editor unsaved drops the edit, so append and save then add a second note
        // instead of changing the first.
        d.findViewById(R.id.tv_append).performClick();
        ((TextView) d.findViewById(R.id.tv_addedit)).setText("石榴花开");
        d.findViewById(R.id.tv_save).performClick();
        Reader.idle();
        assertEquals(2, notes.getAdapter().getCount());
        assertEquals("雾中的老屋", text(notes.getChildAt(0), R.id.annotation_text));
        assertEquals("石榴花开", text(notes.getChildAt(1), R.id.annotation_text));

        // Deleting removes the note from the list and from both stores, and the other note
        // remains.
        notes.getChildAt(0).findViewById(R.id.delete).performClick();
        Reader.idle();
        assertEquals(1, notes.getAdapter().getCount());
        assertFalse(stored(a, "iEileen_TYM_UnderLine").contains("雾中的老屋"));
    }

    @Test
    public void sharingANoteSendsTheNoteTheUnderlinedWordsAndTheirImage() {
        ActivityMain a = Reader.openFromHome().get();
        ReaderTextView page = (ReaderTextView) Reader.page(a);
        // c13..c20 spans 老房子静静地立着, which is checked below as the unlineText extra.
        underline(a, page, "c13", "c20");
        // The underline popup may open above or below this line, so the shown one is used.
        Reader.tap(page, Reader.at(page, "c15"));
        (a.popWinUnderLineAbove.isShowing() ? a.popWinUnderLineAbove : a.popWinUnderLineBelow).getContentView()
                .findViewById(R.id.tv_pop_annotation).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.tv_addedit)).setText("老屋无言");
        d.findViewById(R.id.tv_save).performClick();
        Reader.idle();
        ((ListView) d.findViewById(R.id.tv_annotation)).getChildAt(0).findViewById(R.id.share).performClick();

        // The share screen gets the tag, the note and the underlined words as extras.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("marshal", share.getStringExtra("tag"));
        assertEquals("老屋无言", share.getStringExtra("annotationText"));
        assertEquals("老房子静静地立着", share.getStringExtra("unlineText"));
        // The share screen is built from that same intent, so its choices act on these extras.
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        sheet.findViewById(R.id.ll_share_sina).performClick();
        Reader.idle();
        Intent composer = shadowOf(sheet).getNextStartedActivity();
        // The composer's content puts the note after a fixed prefix and the book title.
        assertEquals("批注分享#《少帅》#老屋无言", composer.getStringExtra("content"));
        SinaShareActivity sina = Robolectric.buildActivity(SinaShareActivity.class, composer).setup().get();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) sina.findViewById(R.id.img_sina_share)).getDrawable();
        // The image of the underlined words is checked by its width only.
        assertEquals(840, image.getBitmap().getWidth());
    }

    @Test
    public void bookmarksAreListedJumpedToAndSwipedAway() {
        ActivityController<ActivityMain> reader = Reader.openFromHome();
        ActivityMain a = reader.get();
        // A tap at (20, 300) on the page comes before the bookmark button is used.
        Reader.tap(Reader.page(a), new float[] {20, 300});
        a.collectionButton.performClick();
        assertEquals(R.drawable.ieileen_marks, shadowOf(a.collectionButton.getBackground()).getCreatedFromResId());
        Reader.turnTo(a, 1);
        a.collectionButton.performClick();
        Reader.turnTo(a, 3);
        // The button shows the marked icon on a marked page and the grey one on page 3, which has
        // no mark.
        assertEquals(R.drawable.ieileen_marksgray, shadowOf(a.collectionButton.getBackground()).getCreatedFromResId());

        ListView marks = Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark);
        assertEquals(2, marks.getCount());
        View row = marks.getChildAt(0);
        assertTrue(text(row, R.id.bookmarks_text), text(row, R.id.bookmarks_text).startsWith("清晨的雾还没有散，河边的老房子静静地立着。院子里的石榴树"));
        assertEquals("第一章", text(row, R.id.bookmarks_page));
        assertEquals(today, text(row, R.id.bookmarks_date));
        assertEquals("河边的老房子", text(marks.getChildAt(1), R.id.bookmarks_text));
        assertEquals("第一章", text(marks.getChildAt(1), R.id.bookmarks_page));
        marks.performItemClick(marks.getChildAt(1), 1, 1);
        Reader.idle();
        // Clicking the second row turns the pager to page 1, marked second, and removes the
        // fragment tagged underLine.
        assertEquals(1, ActivityMain.marshalViewPager.getCurrentItem());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("underLine"));

        // The list is fetched again after the jump, before the swipe.
        marks = Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark);
        Reader.swipeDelete(marks, 0);
        assertEquals(1, marks.getCount());
        // The first page's bookmark has character c0, so its absence from both stores shows the
        // swipe removed it.
        assertFalse(stored(a, "iEileen_TYM_BookMark").contains("\"c0\""));
        // Reopening reads the lists back from storage, so the count confirms that the delete was
        // saved.
        a = Reader.reopen(reader).get();
        assertEquals(1, Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark).getCount());
    }

    @Test
    public void inEnglishUnderlinesAndBookmarksAreKeptApart() {
        ActivityController<ActivityMain> reader = Reader.openFromHome();
        ActivityMain a = reader.get();
        // Choosing English in the font menu switches the text; the font dialog is then dismissed
        // by its tag.
        Reader.fontMenu(a).findViewById(R.id.englishText).performClick();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("font")).dismiss();
        Reader.idle();
        ReaderTextView page = (ReaderTextView) Reader.page(a);
        underline(a, page, "e1", "e3");
        Reader.tap(page, new float[] {20, 300});
        a.collectionButton.performClick();

        View row = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation).getChildAt(0);
        // The underlined letters keep their double spaces as stored, while the bookmark text below
        // starts as single-spaced prose.
        assertEquals("The  morning  mist  ", text(row, R.id.tv_item_notation));
        assertEquals("第一章", text(row, R.id.tv_item_page));
        ListView marks = Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark);
        assertTrue(text(marks.getChildAt(0), R.id.bookmarks_text).startsWith("The morning mist had not yet lifted, "));
        assertTrue(stored(a, "iEileen_TYM_UnderLine_EN").contains("The  morning  mist"));
        // The English underline is stored under the _EN key only; the Chinese key holds an empty
        // array.
        assertEquals("[]", stored(a, "iEileen_TYM_UnderLine"));

        Reader.swipeDelete(marks, 0);
        assertEquals(0, marks.getCount());
        // After reopening, the English bookmark stays deleted and the underline remains.
        a = Reader.reopen(reader).get();
        assertEquals(0, Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark).getCount());
        assertEquals(1, Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation).getCount());
    }

    @Test
    public void underlinesOnAnalysisPagesAreListedUnderTheirPart() {
        ActivityMain a = Reader.openFromHome().get();
        // These ids are on page 4, whose row is labelled 赏析 instead of a chapter.
        ReaderTextView page = (ReaderTextView) Reader.turnTo(a, 4);
        underline(a, page, "a10016", "a10021");
        View row = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation).getChildAt(0);
        assertEquals("老屋和石榴花", text(row, R.id.tv_item_notation));
        assertEquals("赏析", text(row, R.id.tv_item_page));
        Reader.turnTo(a, 0);
        ListView lines = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation);
        // Clicking the row from page 0 turns the pager back to page 4, where the underline is.
        lines.performItemClick(lines.getChildAt(0), 0, 0);
        Reader.idle();
        assertEquals(4, ActivityMain.marshalViewPager.getCurrentItem());
    }

    /** In a scan mode other than the two vertical ones the lists show the Chinese entries; a tap opens the one tapped. */
    @Test
    public void inAnotherScanModeATapOpensTheListedEntry() {
        ActivityMain a = Reader.openFromHome().get();
        underline(a, (ReaderTextView) Reader.turnTo(a, 4), "a10016", "a10021");
        Reader.tap(Reader.turnTo(a, 2), new float[] {20, 300});
        a.collectionButton.performClick();
        Reader.turnTo(a, 0);
        // The mode is set on the shared reading progress, after the marks are made and before the
        // lists are opened.
        ActivityMain.novelReadProgress.setScanMode(NovelReadProgress.ScanMode_PopuoNone);
        ListView lines = Reader.list(a, R.id.tv_marshal_underline, R.id.lv_notation);
        lines.performItemClick(lines.getChildAt(0), 0, 0);
        Reader.idle();
        assertEquals(4, ActivityMain.marshalViewPager.getCurrentItem());
        ListView marks = Reader.list(a, R.id.tv_marshal_bookmark, R.id.lv_mark);
        marks.performItemClick(marks.getChildAt(0), 0, 0);
        Reader.idle();
        // The bookmark was made on page 2, so its row leads there.
        assertEquals(2, ActivityMain.marshalViewPager.getCurrentItem());
    }
}
