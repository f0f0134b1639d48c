/*
 * Builds and searches the reader's page list and syncs highlights and bookmarks. Three loaders
 * fill a list of BigPageInfo: loadMarshalPage and loadAnalysePage append text pages read from JSON
 * page indexes, and loadImage inserts picture pages among them. The lookups then read the list and
 * chapter data held on the ActivityMain singleton, so they assume that state is loaded. They turn
 * a character index, image id, bookmark or underline into a list position or chapter. The merge
 * methods join remote underlines and bookmarks into the in-memory lists, and
 * saveUnderLineAndBookMark writes all four lists both to the user record and to SharedPreferences.
 */
package com.midevo.ieileen.app.marshal.utils;

import android.content.SharedPreferences;

import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.avosModel.BookMark;
import com.midevo.ieileen.app.marshal.avosModel.OldUnderLine;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;
import com.midevo.ieileen.app.marshal.model.AnalysisPart;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.model.Chapter;
import com.midevo.ieileen.app.marshal.model.Images;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.midevo.ieileen.app.marshal.model.Pages;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarshalUtil {
    /**
     * Relative folder roots passed to FileUtil.getFileInputStream; the page loaders add a width
     * level and font type below them, and the image loader reads images.js directly under
     * FOLDER_IMAGE.
     */
    public static final String FOLDER_ENGLISH = "marshal/english";
    public static final String FOLDER_ANALYSE = "marshal/analyse";
    public static final String FOLDER_PAGES = "marshal/pages";
    public static final String FOLDER_IMAGE = "marshal/image";

    /**
     * Returns the index of the page whose inclusive [startIndex, endIndex] range holds the
     * chapter's first character, using charStart in vertical Chinese mode and charEnStart
     * otherwise. Only the first half of the list is scanned (10 entries gives indexes 0 to 4).
     * There is no break, so the last matching index wins. It returns 0 when nothing matches, the
     * same as a match on the first page.
     */
    public static int calChapterFirstPage(Chapter chapter) {
        int firstPageNum = 0;
        List<BigPageInfo> bigPageInfoList = ActivityMain.getInstance().bigPageInfoList;
        for (int i = 0; i < bigPageInfoList.size() / 2; i++) {
            // Picture pages carry no page info and are skipped here.
            if (bigPageInfoList.get(i).getPageInfo() != null) {
                if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
                    if (bigPageInfoList.get(i).getPageInfo().getStartIndex() <= chapter
                            .getCharStart()
                            && bigPageInfoList.get(i).getPageInfo().getEndIndex() >= chapter
                            .getCharStart()) {
                        firstPageNum = i;
                    }
                } else {
                    if (bigPageInfoList.get(i).getPageInfo().getStartIndex() <= chapter
                            .getCharEnStart()
                            && bigPageInfoList.get(i).getPageInfo().getEndIndex() >= chapter
                            .getCharEnStart()) {
                        firstPageNum = i;
                    }
                }
            }
        }
        return firstPageNum;
    }

    /**
     * Both bounds are exclusive: for a part with charStart 100 and charEnd 200, index 150 matches
     * but 100 and 200 do not. Returns the first matching part, or null.
     */
    public static AnalysisPart getAnalysisPartChapter(long startIndex) {
        AnalysisPart analysisPart = null;
        for (int j = 0; j < ActivityMain.getInstance().chapters.getAnalysisParts().size(); j++) {
            if (startIndex > ActivityMain.getInstance().chapters.getAnalysisParts().get(j).getCharStart()
                    && startIndex < ActivityMain.getInstance().chapters.getAnalysisParts().get(j).getCharEnd()) {
                analysisPart = ActivityMain.getInstance().chapters.getAnalysisParts().get(j);
                break;
            }
        }
        return analysisPart;
    }

    /**
     * Returns the bookmark on the given page, or null. The Chinese or English bookmark list is
     * chosen by the current scan mode.
     */
    public static BookMark checkIsBookMarkPage(BigPageInfo info) {
        BookMark bookMark = null;
        List<BookMark> bookMarkList;
        if (ActivityMain.getInstance().novelReadProgress.getScanMode() ==
                NovelReadProgress.ScanMode_VerticalCH) {
            bookMarkList = ActivityMain.getInstance().bookMarkList;
        } else {
            bookMarkList = ActivityMain.getInstance().bookMarkENList;
        }
        // Picture pages match on an equal characterId string. Text pages match when the bookmark
        // has the same text type and its numeric id lies in the page's inclusive range.
        if (info.getPageType() == BigPageInfo.PAGETYPE_PICTURE) {
            for (int i = 0; i < bookMarkList.size(); i++) {
                if (bookMarkList.get(i).getPageType() == BigPageInfo.PAGETYPE_PICTURE) {
                    if (info.getCharacterId().equals(bookMarkList.get(i).getCharacterId()) ) {
                        bookMark = bookMarkList.get(i);
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < bookMarkList.size(); i++) {
                if (bookMarkList.get(i).getPageType() == BigPageInfo.PAGETYPE_TEXT
                        && bookMarkList.get(i).getTextType() == info.getTextType()) {
                    // The first character of the bookmark id is dropped and the rest is parsed as
                    // a long, so one prefix character followed by 150 gives 150, which matches a
                    // page spanning 100 to 199. A non-numeric rest throws NumberFormatException,
                    // which is not caught here.
                    long id = Long.parseLong(bookMarkList.get(i).getCharacterId().substring(1));
                    if (id >= info.getPageInfo().getStartIndex() && id <= info.getPageInfo().getEndIndex()) {
                        bookMark = bookMarkList.get(i);
                        break;
                    }
                }
            }
        }
        return bookMark;
    }

    /**
     * Which range pair is tested depends on the type of the page currently shown in the view
     * pager, not on the id passed in. Text pages use the Chinese or English character ranges by
     * scan mode, and picture pages use the image ranges. All ranges are half-open [start, end),
     * and null is returned if no chapter contains the id.
     */
    public static Chapter getMarshalChapter(long characterId) {
        if (ActivityMain.getInstance().bigPageInfoList.get(ActivityMain.getInstance().marshalViewPager.getCurrentItem())
                .getPageType() == BigPageInfo.PAGETYPE_TEXT) {
            if (ActivityMain.getInstance().novelReadProgress.getScanMode() ==
                    NovelReadProgress.ScanMode_VerticalCH) {
                for (int j = 0; j < ActivityMain.getInstance().chapters.getChapter().size(); j++) {
                    if (characterId >= ActivityMain.getInstance().chapters.getChapter().get(j).getCharStart()
                            && characterId < ActivityMain.getInstance().chapters.getChapter().get(j).getCharEnd()) {
                        return ActivityMain.getInstance().chapters.getChapter().get(j);
                    }
                }
            } else {
                for (int j = 0; j < ActivityMain.getInstance().chapters.getChapter().size(); j++) {
                    if (characterId >= ActivityMain.getInstance().chapters.getChapter().get(j).getCharEnStart()
                            && characterId < ActivityMain.getInstance().chapters.getChapter().get(j).getCharEnEnd()) {
                        return ActivityMain.getInstance().chapters.getChapter().get(j);
                    }
                }
            }

        } else {
            for (int j = 0; j < ActivityMain.getInstance().chapters.getChapter().size(); j++) {
                if (characterId >= ActivityMain.getInstance().chapters.getChapter().get(j).getImgStart()
                        && characterId < ActivityMain.getInstance().chapters.getChapter().get(j).getImgEnd()) {
                    return ActivityMain.getInstance().chapters.getChapter().get(j);
                }
            }
        }
        return null;
    }

    /**
     * Reads the image index and inserts one picture page per special page into the already built
     * text list. indexAfterImage is a cursor that only moves forward across all images, so special
     * pages must be listed in reading order. Any failure, including a missing stream, is printed
     * and swallowed, which leaves the list partly filled.
     */
    public static void loadImage(List<BigPageInfo> bigPageInfoList, boolean isChinese) {
        String filename = FOLDER_IMAGE + "/images.js";
        InputStream is = FileUtil.getFileInputStream(ActivityMain.getInstance(), filename);
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String imageInfoJson = new String(buffer, "utf-8");
            Gson gson = Utils.createMideVoGson();
            Images images = gson.fromJson(imageInfoJson, Images.class);
            int indexAfterImage = 0;
            for (int i = 0; i < images.getSpecialPages().size(); i++) {
                BigPageInfo info = new BigPageInfo();
                info.setPageType(BigPageInfo.PAGETYPE_PICTURE);
                Images.ImageInfo imageInfo = images.getSpecialPages().get(i);
                // The picture page keeps the image id as its characterId, and
                // calculateNextPosition and checkIsBookMarkPage match against that id.
                info.setFileName(FOLDER_IMAGE + "/" + imageInfo.getImg().getImg_filename());
                info.setImageInfo(imageInfo);
                info.setCharacterId(imageInfo.getImgId() + "");

                // add image
                // find add in pageInfo
                int afterId;
                if (isChinese) {
                    afterId = imageInfo.getAfter();
                } else {
                    afterId = imageInfo.getAfterEn();
                }
                // A negative anchor places the image at the cursor if that entry is a text page.
                // Otherwise it goes one slot later. The cursor then advances by one either way.
                if (afterId < 0) {  // before tym , perface
                    if (bigPageInfoList.get(indexAfterImage).getPageInfo() != null) {
                        bigPageInfoList.add(indexAfterImage, info);
                    } else {
                        bigPageInfoList.add(indexAfterImage + 1, info);
                    }
                    indexAfterImage += 1;
                } else {
                    // stops at the first page without page info
                    while (indexAfterImage < bigPageInfoList.size()
                            && bigPageInfoList.get(indexAfterImage).getPageInfo() != null) {
                        if (bigPageInfoList.get(indexAfterImage).getTextType() == BigPageInfo.TEXTTYPE_MARSHAL) {
                            if (afterId < bigPageInfoList.get(indexAfterImage).getPageInfo().getStartIndex()) {
                                bigPageInfoList.add(indexAfterImage, info);
                                // After an insert the cursor is moved past the image so it points
                                // at the page that followed it, which is where the next image's
                                // search resumes.
                                indexAfterImage += 1;
                                break;
                            }
                        } else {
                            bigPageInfoList.add(indexAfterImage, info);
                            indexAfterImage += 1;
                            break;
                        }
                        // If the walk reaches the list end or an entry without page info, the loop
                        // ends and this image is not added.
                        indexAfterImage += 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one analysis text page per entry of pageInfo.js, which it reads from
     * marshal/analyse/<width level>dp/<font type>. Entry i gets file page<i>.js in the same
     * folder, so the page files must be numbered like the index. Example: a screen 411dp wide
     * gives the 360dp folder. Errors are printed and the pages read so far stay in the list.
     */
    public static void loadAnalysePage(List<BigPageInfo> bigPageInfoList) {
        int width = getScreenWidthLevel(ScreenUtils.getScreenWidthDP());
        String pageFoldName = FOLDER_ANALYSE + "/" + width + "dp" + "/" + ActivityMain
                .getInstance().getFontType();
        String filename = pageFoldName + "/" + "pageInfo.js";
        InputStream is = FileUtil.getFileInputStream(ActivityMain.getInstance(), filename);
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String pageInfoJson = new String(buffer, "utf-8");
            Gson gson = Utils.createMideVoGson();
            Pages pages = gson.fromJson(pageInfoJson, Pages.class);

            for (int i = 0; i < pages.getPageInfo().size(); i++) {
                BigPageInfo info = new BigPageInfo();
                info.setPageType(BigPageInfo.PAGETYPE_TEXT);
                info.setTextType(BigPageInfo.TEXTTYPE_ANALYSE);
                info.setFileName(pageFoldName + "/" + "page" + i + ".js");
                info.setPageInfo(pages.getPageInfo().get(i));
                // characterId is the id of the page's first character, the value the bookmark and
                // underline lookups read back.
                info.setCharacterId(pages.getPageInfo().get(i).getStart().getId());
                bigPageInfoList.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadAnalysePage, but the pages are tagged TEXTTYPE_MARSHAL and the folder depends on
     * the scan mode: vertical Chinese mode reads FOLDER_PAGES, other modes read FOLDER_ENGLISH.
     */
    public static void loadMarshalPage(List<BigPageInfo> bigPageInfoList) {
        int width = getScreenWidthLevel(ScreenUtils.getScreenWidthDP());
        String pageFoldName;
        if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress
                .ScanMode_VerticalCH) {
            pageFoldName = FOLDER_PAGES + "/" + width + "dp" + "/" + ActivityMain
                    .getInstance().getFontType();
        } else {
            pageFoldName = FOLDER_ENGLISH + "/" + width + "dp" + "/" + ActivityMain
                    .getInstance().getFontType();
        }
        String filename = pageFoldName + "/" + "pageInfo.js";
        InputStream is = FileUtil.getFileInputStream(ActivityMain.getInstance(), filename);
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String pageInfoJson = new String(buffer, "utf-8");
            Gson gson = Utils.createMideVoGson();
            Pages pages = gson.fromJson(pageInfoJson, Pages.class);

            for (int i = 0; i < pages.getPageInfo().size(); i++) {
                BigPageInfo info = new BigPageInfo();
                info.setPageType(BigPageInfo.PAGETYPE_TEXT);
                info.setTextType(BigPageInfo.TEXTTYPE_MARSHAL);
                info.setFileName(pageFoldName + "/" + "page" + i + ".js");
                info.setPageInfo(pages.getPageInfo().get(i));
                info.setCharacterId(pages.getPageInfo().get(i).getStart().getId());
                bigPageInfoList.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Maps a dp width to one of two layout folders: 340 gives 320, while 360 and 411 give 360.
     */
    public static int getScreenWidthLevel(int width) {
        return width < 360 ? 320 : 360;
    }

    /**
     * Finds the list position to open for a bookmark and returns 0 when nothing matches. A text
     * bookmark drops its first id character and is matched by range within pages of its own text
     * type. A picture bookmark parses its whole id as an int and matches the image id.
     */
    public static int calculateNextPosition(BookMark bookmark) {
        int currentPosition = 0;
        if (bookmark.getPageType() == BigPageInfo.PAGETYPE_TEXT) {
            // Integer.parseInt limits the id to int range before it is widened to long. A
            // malformed id throws.
            long charId = Integer.parseInt(bookmark.getCharacterId().substring(1));

            for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
                if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_TEXT &&
                        ActivityMain.getInstance().bigPageInfoList.get(i).getTextType() == bookmark.getTextType()) {
                    if (charId >= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getStartIndex()
                            && charId <= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getEndIndex()) {
                        currentPosition = i;
                        break;
                    }
                }
            }
        } else {
            int imgId = Integer.parseInt(bookmark.getCharacterId());
            for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
                if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_PICTURE &&
                        ActivityMain.getInstance().bigPageInfoList.get(i).getTextType() == bookmark.getTextType()) {
                    if (imgId == ActivityMain.getInstance().bigPageInfoList.get(i).getImageInfo().getImgId()) {
                        currentPosition = i;
                        break;
                    }
                }
            }
        }
        return currentPosition;
    }

    /**
     * Returns the position of the first text page of the underline's text type whose inclusive
     * range holds the underline's start character. Returns 0 if none matches, for example when no
     * page of that text type exists.
     */
    public static int calculateNextPosition(UnderLine underline) {
        int currentPosition = 0;
        long charId = Integer.parseInt(underline.getStartId().substring(1));
        for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
            if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_TEXT &&
                    ActivityMain.getInstance().bigPageInfoList.get(i).getTextType() == underline.getTextType()) {
                if (charId >= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getStartIndex()
                        && charId <= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getEndIndex()) {
                    currentPosition = i;
                    break;
                }
            }
        }
        return currentPosition;
    }

    /**
     * Finds where the given page lands in the rebuilt list, returning 0 for null input or no
     * match. A text page is normally found by its first character index. In switch mode it is
     * found by its first paragraph number within each page's [startPara, endPara] range instead.
     * Picture pages are found by image id in both modes, without checking text type.
     */
    public static int calculateNextPosition(boolean isSwitchMode, BigPageInfo currentBigPageInfo) {
        int currentPosition = 0;
        if (currentBigPageInfo == null) {
            return currentPosition;
        }

        if (!isSwitchMode) {
            if (currentBigPageInfo.getPageType() == BigPageInfo.PAGETYPE_TEXT) {
                // Searching for the page that holds the old first character keeps the reader near
                // the same text when page boundaries change: an old page starting at 1200 maps to
                // a new page spanning 1100 to 1350.
                long chapterStart = currentBigPageInfo.getPageInfo().getStartIndex();
                for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
                    if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_TEXT &&
                            currentBigPageInfo.getTextType() == ActivityMain.getInstance().bigPageInfoList.get(i).getTextType()) {
                        if (chapterStart >= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getStartIndex()
                                && chapterStart <= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getEndIndex()) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            } else {
                int chapterStart = currentBigPageInfo.getImageInfo().getImgId();
                for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
                    if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_PICTURE) {
                        if (chapterStart == ActivityMain.getInstance().bigPageInfoList.get(i).getImageInfo().getImgId()) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            }
        } else {
            if (currentBigPageInfo.getPageType() == BigPageInfo.PAGETYPE_TEXT) {
                for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
                    if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_TEXT &&
                            currentBigPageInfo.getTextType() == ActivityMain.getInstance().bigPageInfoList.get(i).getTextType()) {
                        if (currentBigPageInfo.getPageInfo().getStartPara() >= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getStartPara()
                                && currentBigPageInfo.getPageInfo().getStartPara() <= ActivityMain.getInstance().bigPageInfoList.get(i).getPageInfo().getEndPara()) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < ActivityMain.getInstance().bigPageInfoList.size(); i++) {
                    if (ActivityMain.getInstance().bigPageInfoList.get(i).getPageType() == BigPageInfo.PAGETYPE_PICTURE) {
                        if (currentBigPageInfo.getImageInfo().getImgId() == ActivityMain.getInstance().bigPageInfoList.get(i).getImageInfo().getImgId()) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            }
        }
        return currentPosition;
    }

    /**
     * Shorthand that builds converted notes with isChange set to true.
     */
    public static ArrayList<UnderLine> getUnderLineFromJson(String underLineJson) {
        return getUnderLineFromJson(underLineJson, true);
    }

    /**
     * Parses underlines in the current format and falls back to the old format when that parse
     * throws. Old entries are copied field by field, and each old plain-string note becomes a Note
     * built with isChange and dated with its underline's date. A null result, which Gson returns
     * for null input, becomes an empty list. An exception from the old-format parse is not caught.
     */
    public static ArrayList<UnderLine> getUnderLineFromJson(String underLineJson, boolean isChange) {
        Gson gson = Utils.createMideVoGson();
        ArrayList<UnderLine> underLines;
        try {
            underLines = gson.fromJson(underLineJson, new TypeToken<ArrayList<UnderLine>>() {
            }.getType());
        } catch (Exception e) {
            // fall back to the old underline format and convert it to the new one
            List<OldUnderLine> oldUnderlines = gson.fromJson(underLineJson, new TypeToken<ArrayList
                    <OldUnderLine>>() {
            }.getType());
            underLines = new ArrayList<>();
            for (int i = 0; i < oldUnderlines.size(); i++) {
                UnderLine newUnderLine = new UnderLine();
                newUnderLine.setChapter(oldUnderlines.get(i).getChapter());
                newUnderLine.setDate(oldUnderlines.get(i).getDate());
                newUnderLine.setEndId(oldUnderlines.get(i).getEndId());
                newUnderLine.setLetters(oldUnderlines.get(i).getLetters());
                newUnderLine.setStartId(oldUnderlines.get(i).getStartId());
                List<String> oldNotes = oldUnderlines.get(i).getNotes();
                // notes stays null when the old entry had none, so the converted underline has no
                // notes list rather than an empty one.
                List<UnderLine.Note> notes = null;
                if (oldNotes != null) {
                    notes = new ArrayList<>(oldNotes.size());
                }
                for (int j = 0; oldNotes != null && j < oldNotes.size(); j++) {
                    UnderLine.Note note = new UnderLine.Note(isChange);
                    note.setDate(oldUnderlines.get(i).getDate());
                    note.setNote(oldNotes.get(j).toString());
                    notes.add(note);
                }
                newUnderLine.setNotes(notes);
                underLines.add(newUnderLine);
            }
        }
        if (underLines == null) {
            underLines = new ArrayList<>();
        }
        return underLines;
    }

    /**
     * Does nothing without a logged-in user. The four remote lists are read, and underlines are
     * parsed with isChange false. Both kinds are merged into the in-memory lists, and the union is
     * saved back. The merge must run before the save, or the remote copy would be overwritten with
     * local data only.
     */
    public static void mergeDataFromInternet() {
        if (AvosUserUtils.getCurrentUser() != null) {
            String underLineJson = AvosUserUtils.getCurrentUser().getString(
                    "iEileen_TYM_UnderLine");
            String underLineENJson = AvosUserUtils.getCurrentUser().getString(
                    "iEileen_TYM_UnderLine_EN");

            String bookMarkJson = AvosUserUtils.getCurrentUser().getString(
                    "iEileen_TYM_BookMark");
            String bookMarkENJson = AvosUserUtils.getCurrentUser().getString(
                    "iEileen_TYM_BookMark_EN");

            //underline
            List<UnderLine> underLineList = getUnderLineFromJson(underLineJson, false);
            List<UnderLine> underLineENList = getUnderLineFromJson(underLineENJson, false);

            mergeUnderLineList(ActivityMain.getInstance().underLineList, underLineList);
            mergeUnderLineList(ActivityMain.getInstance().underLineENList, underLineENList);

            //bookmark
            Gson gson = Utils.createMideVoGson();

            // A missing field parses to null, which mergeBookMarkList treats as nothing to merge.
            List<BookMark> bookMarkList = gson.fromJson(bookMarkJson, new TypeToken<ArrayList<BookMark>>() {
            }.getType());
            List<BookMark> bookMarkENList = gson.fromJson(bookMarkENJson,
                    new TypeToken<ArrayList<BookMark>>() {
                    }.getType());

            mergeBookMarkList(ActivityMain.getInstance().bookMarkList, bookMarkList);
            mergeBookMarkList(ActivityMain.getInstance().bookMarkENList, bookMarkENList);

            saveUnderLineAndBookMark();
        }
    }

    /**
     * Serializes the four in-memory lists and writes each JSON string twice under the same key:
     * once to the user record through AvosUserUtils.update, and once to SharedPreferences. The
     * editor uses commit(), which writes synchronously on the calling thread, and its result is
     * ignored.
     */
    public static void saveUnderLineAndBookMark() {
        Gson gson = Utils.createMideVoGson();
        String underLineNewJson = gson.toJson(ActivityMain.getInstance().underLineList);
        AvosUserUtils.update("iEileen_TYM_UnderLine",
                underLineNewJson);

        String underLineENNewJson = gson.toJson(ActivityMain.getInstance().underLineENList);
        AvosUserUtils.update("iEileen_TYM_UnderLine_EN",
                underLineENNewJson);

        String bookMarkNewJson = gson.toJson(ActivityMain.getInstance().bookMarkList);
        AvosUserUtils.update("iEileen_TYM_BookMark",
                bookMarkNewJson);

        String bookMarkENNewJson = gson.toJson(ActivityMain.getInstance().bookMarkENList);
        AvosUserUtils.update("iEileen_TYM_BookMark_EN",
                bookMarkENNewJson);

        SharedPreferences.Editor preferenceEditor = ActivityMain.getInstance().sharedPreferences.edit();
        preferenceEditor.putString("iEileen_TYM_UnderLine",
                underLineNewJson);
        preferenceEditor.putString("iEileen_TYM_UnderLine_EN",
                underLineENNewJson);
        preferenceEditor.putString("iEileen_TYM_BookMark",
                bookMarkNewJson);
        preferenceEditor.putString("iEileen_TYM_BookMark_EN",
                bookMarkENNewJson);
        preferenceEditor.commit();
    }

    /**
     * Adds remote underlines to currentList in place. Underlines are keyed by text type, start id
     * and end id concatenated. An unknown key is appended whole. A known key keeps the local
     * underline and gains only remote notes whose noteId it lacks. Remote notes with a null noteId
     * are dropped. Entries appended here are not put in the map, so a repeated new key in the
     * remote list is appended twice. A null remote list leaves currentList unchanged.
     */
    public static void mergeUnderLineList(List<UnderLine> currentList, List<UnderLine>
            underLineInternetList) {
        if (underLineInternetList != null) {
            HashMap<String, UnderLine> hashMap = new HashMap<>();
            for (int i = 0; i < currentList.size(); i++) {
                String key = currentList.get(i).getTextType() + currentList.get(i).getStartId
                        () + currentList.get(i).getEndId();
                hashMap.put(key, currentList.get(i));
            }

            for (int i = 0; i < underLineInternetList.size(); i++) {
                UnderLine underLine = underLineInternetList.get(i);
                String key = underLine.getTextType() + underLine.getStartId() + underLine.getEndId();
                UnderLine currentUnderLine = hashMap.get(key);
                if (currentUnderLine == null) {
                    currentList.add(underLine);
                } else {
                    //merge
                    List<UnderLine.Note> internetNotes = underLine.getNotes();
                    List<UnderLine.Note> notes = currentUnderLine.getNotes();
                    if (internetNotes != null) {
                        if (notes == null) {
                            // The new notes list is attached before filling, so notes added below
                            // land on the local underline.
                            notes = new ArrayList<>();
                            currentUnderLine.setNotes(notes);
                        }
                        for (int j = 0; j < internetNotes.size(); j++) {
                            if (internetNotes.get(j).getNoteId() != null) {
                                boolean isNew = true;
                                for (int k = 0; k < notes.size(); k++) {
                                    if (internetNotes.get(j).getNoteId().equals(notes.get(k)
                                            .getNoteId())) {
                                        isNew = false;
                                        break;
                                    }
                                }
                                if (isNew) {
                                    notes.add(internetNotes.get(j));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends remote bookmarks whose key is absent locally and leaves existing ones untouched. The
     * key joins page type, text type and character id. The leading empty string makes + join the
     * two int fields as text: types 1 and 2 give "12", not 3. A null remote list is ignored.
     */
    public static void mergeBookMarkList(List<BookMark> currentList, List<BookMark>
            bookMarkInternetList) {
        if (bookMarkInternetList != null) {
            HashMap<String, BookMark> hashMap = new HashMap<>();
            for (int i = 0; i < currentList.size(); i++) {
                String key = "" + currentList.get(i).getPageType() + currentList.get(i).getTextType()
                        + currentList.get(i).getCharacterId();
                hashMap.put(key, currentList.get(i));
            }

            for (int i = 0; i < bookMarkInternetList.size(); i++) {
                BookMark bookMark = bookMarkInternetList.get(i);
                String key = "" + bookMark.getPageType() + bookMark.getTextType() + bookMark.getCharacterId();
                BookMark currentBookMark = hashMap.get(key);
                if (currentBookMark == null) {
                    currentList.add(bookMark);
                }
            }
        }
    }

}
