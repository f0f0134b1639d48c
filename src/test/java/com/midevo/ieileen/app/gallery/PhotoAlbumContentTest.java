/*
 * Checks what the album builds from the installed pack. This covers the group list parsed from
 * config.js with each group's files, sizes and photo counts, the caption folder chosen for the
 * screen width, the size a BeautifulTextView takes from its lines, and the page fragment class
 * chosen by each group's photo count. setUp installs the pack and opens a fresh album before every
 * test. captionLine builds a page through the PhotoInfoFragment accessor and reads its first
 * caption paragraph.
 */
package com.midevo.ieileen.app.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.gallery.main.PhotoInfoActivity;
import com.midevo.ieileen.app.gallery.main.PhotoInfoFragment;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.object.PhotoGroup;
import com.midevo.ieileen.app.gallery.photofragment.ESinglePhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.FourPhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.SinglePhotoFragment;
import com.midevo.ieileen.app.gallery.photofragment.TwoPhotoFragment;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.midevo.ieileen.app.gallery.widget.BeautifulTextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the album rests on: config.js, the caption files and the choice of page for each group. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumContentTest {

    private PhotoInfoActivity album;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        GallerySupport.packInstalled();
        album = GallerySupport.openAlbum();
    }

    private static BeautifulLine captionLine(int group, int line) {
        // Builds a new page for the group each time and reads one line of its first paragraph; an
        // index out of range throws.
        return PhotoInfoFragment.getInstance().createPhotoFragment(group).getParagraphList().get(0).getLines().get(line);
    }

    @Test
    public void configJsListsEachGroupsPhotos() {
        assertEquals(40, album.photoGroupList.size());
        PhotoGroup first = album.photoGroupList.get(0);
        assertEquals(1, first.getPhotoCount());
        assertArrayEquals(new String[] {"photo00_1.png", "originalphoto00_1.png"}, first.getFileNames());
        assertEquals(160, first.getWidth());
        assertEquals(120, first.getHeight());
        assertEquals(4, album.photoGroupList.get(2).getPhotoCount());

        // Indices are zero-based group and photo, yet the file name uses the group index and a
        // one-based photo number: group 2, photo 3 gives photo02_4.
        assertEquals("gallery/photo/photo02_4.png", album.getPhotoFilePath(2, 3));
        // full screen shows the group's "original" file where it lists one
        assertEquals("gallery/photo/originalphoto00_1.png", album.getOriginalPhotoFilePath(0, 0));
        // Group 3 lists no original, so its regular photo file is returned for full screen.
        assertEquals("gallery/photo/photo03_1.png", album.getOriginalPhotoFilePath(3, 0));
        assertEquals("gallery/photoShare/photo01_1.png", album.getPhotoShareFilePath(1));
    }

    @Test
    public void captionsComeFromTheFolderForTheScreenWidth() {
        // Robolectric's default screen width selects the 320dp caption folder.
        assertEquals("gallery/photoInfo/320dp", album.getTruePhotoInfoFolderName());
        BeautifulLine line = captionLine(1, 1);
        assertEquals("明", line.getChars().get(0).getC());
        assertEquals(16f, line.getChars().get(1).getL(), 0);
        assertEquals(26f, line.getChars().get(1).getT(), 0);
        assertEquals(15, captionLine(1, 0).getChars().size());

        // The qualifier is set before a new album opens so that album sees a 411dp-wide screen.
        // That width selects the 360dp folder, whose positions are larger: the second char's left
        // goes from 16 to 18 and its top from 26 to 28.
        RuntimeEnvironment.setQualifiers("w411dp");
        album = GallerySupport.openAlbum();
        assertEquals("gallery/photoInfo/360dp", album.getTruePhotoInfoFolderName());
        line = captionLine(1, 1);
        assertEquals(18f, line.getChars().get(1).getL(), 0);
        assertEquals(28f, line.getChars().get(1).getT(), 0);
    }

    @Test
    public void aCaptionSetOnAShownViewTakesTheSizeOfItsLines() {
        // the first line is the longer one
        List<BeautifulParagraph> text = new Gson().fromJson("[{lines:[{chars:[{c:'甲',l:0,t:0},{c:'乙',l:32,t:0}]},{chars:[{c:'丙',l:0,t:26}]}]}]",
                new TypeToken<List<BeautifulParagraph>>() {}.getType());
        BeautifulTextView view = new BeautifulTextView(album);
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        // The view is added and idled so it is laid out and shown before its text size and
        // paragraphs are set.
        album.addViewToAnimatorLayout(view);
        GallerySupport.idle(100);
        view.setTextSize(16);
        view.setParagraphList(text);
        GallerySupport.idle(100);
        // Width is the last char's left in the longest line (32) plus the text size (16), 48 dp.
        // Height is the last line's top (26) plus the text size plus 2, 44 dp. Both are converted
        // with dip2px.
        assertEquals(MyUtils.dip2px(album, 32 + 16), view.getWidth());
        assertEquals(MyUtils.dip2px(album, 26 + 16 + 2), view.getHeight());
    }

    @Test
    public void eachGroupGetsThePageForItsPhotoCount() {
        PhotoInfoFragment pages = PhotoInfoFragment.getInstance();
        assertEquals(SinglePhotoFragment.class, pages.createPhotoFragment(0).getClass());
        assertEquals(TwoPhotoFragment.class, pages.createPhotoFragment(1).getClass());
        assertEquals(FourPhotoFragment.class, pages.createPhotoFragment(2).getClass());
        // a single photo gets the two-sided page only in the last group
        assertEquals(SinglePhotoFragment.class, pages.createPhotoFragment(36).getClass());
        assertEquals(ESinglePhotoFragment.class, pages.createPhotoFragment(39).getClass());
    }
}
