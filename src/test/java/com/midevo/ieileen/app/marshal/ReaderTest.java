/*
 * These Robolectric tests cover the novel reader, opened from the home carousel through the Reader
 * helpers: a pager of text pages, pictures and analysis pages. Switching language or font size
 * lays the pages out again and keeps the reader on the same text. The tests also cover reopening
 * at the page left, the brightness bar, analysis marker taps, chapter lookups by character id,
 * bookmark positions and a picture that will not decode. Most state is read from static fields on
 * ActivityMain (the pager and bigPageInfoList), and each page's file path names its language
 * folder, width level and font size.
 */
package com.midevo.ieileen.app.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.ailin.originaltext.OriginTextFragment;
import com.midevo.ieileen.app.marshal.avosModel.BookMark;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.utils.MarshalUtil;
import com.midevo.ieileen.app.marshal.view.MarshalImageView;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Picture pages show their caption in the view with id textView.
     */
    private static String caption(View picture) {
        return ((TextView) picture.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void pagesThroughTextAndPicturesAndComesBackToThePageLeft() {
        ActivityController<ActivityMain> reader = Reader.openFromHome();
        ActivityMain a = reader.get();
        // chapter one, its picture, chapters two and three, then two analysis pages
        assertEquals(6, a.marshalViewPagerAdapter.getCount());
        assertEquals("marshal/pages/320dp/middle/page0.js", Reader.file(a));
        assertTrue(Reader.page(a) instanceof ReaderTextView);

        View picture = Reader.turnTo(a, 1);
        assertTrue(picture instanceof MarshalImageView);
        assertEquals("河边的老房子", caption(picture));
        // The bottom bar is hidden through a negative bottom padding, and it is shown at a padding
        // of 0.
        assertTrue(a.layout_bottom.getPaddingBottom() < 0);
        Reader.tap(picture, new float[] {100, 100});
        assertEquals(0, a.layout_bottom.getPaddingBottom());
        // Without this wait, the second tap would be dropped and the bar would stay shown.
        Reader.pause();
        Reader.tap(picture, new float[] {100, 100});
        assertTrue(a.layout_bottom.getPaddingBottom() < 0);

        Reader.turnTo(a, 3);
        assertEquals("marshal/pages/320dp/middle/page2.js", Reader.file(a));
        // Going back and reopening from home must restore item 3 on the same page file.
        a = Reader.reopen(reader).get();
        assertEquals(3, ActivityMain.marshalViewPager.getCurrentItem());
        assertEquals("marshal/pages/320dp/middle/page2.js", Reader.file(a));
    }

    @Test
    public void switchesLanguageOnTheSameTextExceptOnAnalysisPages() {
        ActivityMain a = Reader.openFromHome().get();
        Reader.turnTo(a, 2);
        View menu = Reader.fontMenu(a);
        menu.findViewById(R.id.englishText).performClick();
        Reader.idle();
        // chapter two: English pages split differently and have no analysis pages
        assertEquals("marshal/english/320dp/middle/page2.js", Reader.file(a));
        assertEquals(3, ActivityMain.marshalViewPager.getCurrentItem());
        assertEquals(6, a.marshalViewPagerAdapter.getCount());
        // In English the picture sits at item 2 instead of item 1, and the page count stays at 6.
        assertEquals("The old house by the river", caption(Reader.turnTo(a, 2)));

        menu.findViewById(R.id.chineseText).performClick();
        Reader.idle();
        // Switching back from the English picture at item 2 lands on the same picture at item 1.
        assertEquals(1, ActivityMain.marshalViewPager.getCurrentItem());
        assertEquals("河边的老房子", caption(Reader.page(a)));

        Reader.turnTo(a, 4);
        menu = Reader.fontMenu(a);
        assertFalse(menu.findViewById(R.id.englishText).isEnabled());
        // A click forced on the disabled button leaves the analysis page in place.
        menu.findViewById(R.id.englishText).performClick();
        Reader.idle();
        assertEquals("marshal/analyse/320dp/middle/page0.js", Reader.file(a));
    }

    @Test
    public void biggerFontLaysThePagesOutAgainOnTheSameText() {
        ActivityMain a = Reader.openFromHome().get();
        View menu = Reader.fontMenu(a);
        menu.findViewById(R.id.englishText).performClick();
        Reader.turnTo(a, 4);
        assertEquals("marshal/english/320dp/middle/page3.js", Reader.file(a));

        menu.findViewById(R.id.ivfont_big).performClick();
        Reader.idle();
        // chapter three's first page is one page later in the big font
        assertEquals(5, ActivityMain.marshalViewPager.getCurrentItem());
        assertEquals("marshal/english/320dp/big/page4.js", Reader.file(a));
        // The big size sets the page font to 20 dp, converted to pixels.
        assertEquals(ScreenUtils.dp2px(20), ReaderTextView.getFONT_SIZE());
        assertTrue(menu.findViewById(R.id.ivfont_big).isSelected());
        assertFalse(menu.findViewById(R.id.ivfont_middle).isSelected());
    }

    @Test
    public void brightnessBarSetsTheScreenAndTheWindowBrightness() {
        ActivityMain a = Reader.openFromHome().get();
        SeekBar bar = (SeekBar) Reader.fontMenu(a).findViewById(R.id.brightnessSeekBar);
        assertEquals(255, bar.getMax());
        bar.setProgress(51);
        assertEquals(51, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        // Progress 51 of 255 gives a window brightness of 51 / 255 = 0.2.
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // zero would black the screen out: the window keeps its brightness
        bar.setProgress(0);
        assertEquals(0, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    private static String shownText(ActivityMain a) {
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        // The most recently added fragment is taken to be the open text dialog; tapping its text
        // must dismiss it, so the next marker tap starts with no dialog open.
        OriginTextFragment f = (OriginTextFragment) fragments.get(fragments.size() - 1);
        TextView text = (TextView) f.getDialog().findViewById(R.id.tv_origin_text);
        String shown = text.getText().toString();
        text.performClick();
        Reader.idle();
        assertFalse(f.isAdded());
        return shown;
    }

    @Test
    public void analysisMarkersOpenTheOriginalTextAndTheAnnotation() {
        ActivityMain a = Reader.openFromHome().get();
        ReaderTextView page = (ReaderTextView) Reader.turnTo(a, 4);
        // The "yw" marker with id "00" opens the original text, and the "xx" marker with the same
        // id opens its annotation.
        Reader.tap(page, Reader.at(page, "yw", "00"));
        assertTrue(shownText(a).startsWith("清晨的雾还没有散"));
        Reader.tap(page, Reader.at(page, "xx", "00"));
        assertTrue(shownText(a).startsWith("注：石榴花开在初夏"));
        Reader.tap(page, Reader.at(page, "yw", "01"));
        assertTrue(shownText(a).startsWith("他想起小时候"));
        // the marker taps leave the bars hidden
        assertTrue(a.layout_bottom.getPaddingBottom() < 0);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void wideScreensReadThe360dpPagesInTheChosenFont() {
        assertEquals(320, MarshalUtil.getScreenWidthLevel(359));
        // The width level steps up from 320 to 360 at 360 dp, so this 411 dp screen reads the
        // 360dp pages.
        assertEquals(360, MarshalUtil.getScreenWidthLevel(360));
        ActivityMain a = Reader.openFromHome().get();
        assertEquals("marshal/pages/360dp/middle/page0.js", Reader.file(a));
        Reader.fontMenu(a).findViewById(R.id.ivfont_small).performClick();
        Reader.idle();
        assertEquals("marshal/pages/360dp/small/page0.js", Reader.file(a));
        // the small analysis text fits one page
        assertEquals("marshal/analyse/360dp/small/page0.js", ActivityMain.bigPageInfoList.get(4).getFileName());
        // Because the analysis fits one page here, there are 5 pages instead of 6.
        assertEquals(5, a.marshalViewPagerAdapter.getCount());
    }

    @Test
    public void chaptersAndPagesAreFoundByTheRangesOfThePageKind() {
        ActivityMain a = Reader.openFromHome().get();
        // text pages: chapter ranges start inclusive, end exclusive; analysis parts exclusive at both ends
        assertEquals("第一章", MarshalUtil.getMarshalChapter(77).getTitle());
        assertEquals("第二章", MarshalUtil.getMarshalChapter(78).getTitle());
        assertNull(MarshalUtil.getMarshalChapter(214));
        assertNull(MarshalUtil.getAnalysisPartChapter(10000));
        assertEquals("赏析", MarshalUtil.getAnalysisPartChapter(10001).getTitle());
        assertNull(MarshalUtil.getAnalysisPartChapter(10142));
        // a bookmark on analysis text marks no novel page that holds the same offset
        a.bookMarkList.add(mark(BigPageInfo.PAGETYPE_TEXT, BigPageInfo.TEXTTYPE_ANALYSE, "a50"));
        assertNull(MarshalUtil.checkIsBookMarkPage(ActivityMain.bigPageInfoList.get(0)));
        // on a picture page the numbers are image ids
        Reader.turnTo(a, 1);
        assertEquals("第一章", MarshalUtil.getMarshalChapter(1).getTitle());
        assertNull(MarshalUtil.getMarshalChapter(2));

        // Character "c213" lies on item 3, analysis id "a10141" on item 5, and picture "1" on item
        // 1.
        assertEquals(3, MarshalUtil.calculateNextPosition(mark(BigPageInfo.PAGETYPE_TEXT, 0, "c213")));
        assertEquals(5, MarshalUtil.calculateNextPosition(mark(BigPageInfo.PAGETYPE_TEXT, 1, "a10141")));
        assertEquals(1, MarshalUtil.calculateNextPosition(mark(BigPageInfo.PAGETYPE_PICTURE, 0, "1")));
        // nothing holds it: the first page
        assertEquals(0, MarshalUtil.calculateNextPosition(mark(BigPageInfo.PAGETYPE_TEXT, 1, "c100")));
    }

    /**
     * Only the page type, text type and character id are set; they are the fields the position and
     * page checks here need.
     */
    private static BookMark mark(int pageType, int textType, String characterId) {
        BookMark bookMark = new BookMark();
        bookMark.setPageType(pageType);
        bookMark.setTextType(textType);
        bookMark.setCharacterId(characterId);
        return bookMark;
    }

    @Test
    public void comesBackToThePictureLeftInTheLanguageLeft() {
        ActivityController<ActivityMain> reader = Reader.openFromHome();
        ActivityMain a = reader.get();
        Reader.fontMenu(a).findViewById(R.id.englishText).performClick();
        // In English, item 2 is the picture, so reopening must restore both the language and that
        // item.
        Reader.turnTo(a, 2);
        a = Reader.reopen(reader).get();
        assertEquals(2, ActivityMain.marshalViewPager.getCurrentItem());
        assertEquals("The old house by the river", caption(Reader.page(a)));
    }

    /** A page picture that does not decode leaves its page showing the caption. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatDoesNotDecodeKeepsItsCaption() throws Exception {
        File house = new File(App.SDCARD_PATH + "marshal/image/house.png");
        house.getParentFile().mkdirs();
        // Three bytes that do not form a PNG are written at the path the picture page loads its
        // image from. NATIVE graphics mode is set so the decode really runs.
        Files.write(house.toPath(), new byte[] {1, 2, 3});
        try {
            assertEquals("河边的老房子", caption(Reader.turnTo(Reader.openFromHome().get(), 1)));
        } finally {
            // The SD card folder outlives a test, so the bad file is removed even when the
            // assertion fails.
            house.delete();
        }
    }
}
