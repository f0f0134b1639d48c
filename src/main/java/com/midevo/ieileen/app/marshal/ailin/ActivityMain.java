/*
 * Runs the reader: onCreate loads saved progress, font, underlines and bookmarks from the
 * preferences and the chapter and analysis lists from bundled files, builds the page list with
 * loadPages and shows it in the pager at the saved position. Each page change goes through
 * onPageChanged, which records the reading progress in the static novelReadProgress that onPause
 * writes back. Clicks from the bars and from the children of the four popups all arrive in
 * onClick; popup clicks go on to onPopWinClick, which acts on the current page's ReaderTextView.
 * Font or language changes call resetContent, which rebuilds the page list and keeps the reader on
 * the same text.
 */
package com.midevo.ieileen.app.marshal.ailin;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.AdvertisementUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.marshal.adapter.MarshalViewPagerAdapter;
import com.midevo.ieileen.app.marshal.avosModel.BookMark;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;
import com.midevo.ieileen.app.marshal.interf.onRefreshView;
import com.midevo.ieileen.app.marshal.model.AnalysisPart;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.model.Chapter;
import com.midevo.ieileen.app.marshal.model.Chapters;
import com.midevo.ieileen.app.marshal.model.FontType;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.midevo.ieileen.app.marshal.model.PaddingObjectAnimatorModel;
import com.midevo.ieileen.app.marshal.utils.MarshalUtil;
import com.midevo.ieileen.app.marshal.view.AnnotationDialog;
import com.midevo.ieileen.app.marshal.view.MagnifierView;
import com.midevo.ieileen.app.marshal.view.MarshalViewPager;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 《少帅》阅读: the pages of MarshalUtil in a MarshalViewPager, a top bar (back, bookmark) and a
 * bottom bar (font, bookmarks, underlines) slid in and out by their padding (negative = hidden),
 * and the selection / underline popups that ReaderTextView opens.
 */
public class ActivityMain extends FragmentActivity implements View.OnClickListener {

    /**
     * Bundled JSON read by readFile in onCreate: the chapter list and two string lists for the
     * analysis part.
     */
    private static final String FILE_CHAPTERS = "marshal/chapters.js";
    private static final String FILE_ANALYSE_ORIGIN = "marshal/analyse/origin.js";
    private static final String FILE_ANALYSE_ANNOTATION = "marshal/analyse/annotation.js";
    /**
     * Preference file and keys; onPause writes the progress as JSON and setFontType writes the
     * font value, both with a synchronous commit.
     */
    private static final String PREFERENCES_NAME = "marshal";
    private static final String KEY_READ_PROGRESS = "novelReadProgress";
    private static final String KEY_FONT_TYPE = "fontType";
    /* text size in dp of FontType Small, Middle, Big; the page files are laid out with them */
    private static final int[] FONT_SIZE_DP = {15, 17, 20};
    /* the page files are laid out in (320|360 - 2 * MARGIN_DP) dp, TOP_PADDING_DP below the top */
    private static final int MARGIN_DP = 24;
    private static final int TOP_PADDING_DP = 40;
    /* height of layout_top and layout_bottom */
    private static final int BAR_HEIGHT_DP = 48;

    /**
     * Set at the start of onCreate and reached through getInstance; the static fields below are
     * also replaced on each onCreate, so they belong to the latest instance.
     */
    private static ActivityMain instance;
    public static ArrayList<BigPageInfo> bigPageInfoList;
    public static NovelReadProgress novelReadProgress;
    public static MarshalViewPager marshalViewPager;

    public MarshalViewPagerAdapter marshalViewPagerAdapter;
    public Chapters chapters;
    public List<String> analyseOriginList;
    public List<String> analyseAnnotationList;
    /* index of the first analysis page (list size when there is none) */
    public int analysePosition;
    public List<UnderLine> underLineList;
    public List<UnderLine> underLineENList;
    public List<BookMark> bookMarkList;
    public List<BookMark> bookMarkENList;
    public SharedPreferences sharedPreferences;
    public FontType fontType;
    private View layout_top;
    public View layout_bottom;
    public View collectionButton;
    /* 选中文字: above the selection, below it when it starts in the first two rows */
    public PopupWindow popWinSelectionAbove;
    public PopupWindow popWinSelectionBelow;
    /* 点中无批注的划线: above the char, below it in the first two rows */
    public PopupWindow popWinUnderLineAbove;
    public PopupWindow popWinUnderLineBelow;
    /**
     * Set just before an UnderLineFragment is shown and read back through
     * getUnderLineFragmentType, so it tells which list the new fragment opens on.
     */
    private int underLineFragmentType = UnderLineFragment.TYPE_BOOKMARKS;
    private MagnifierView magnifierView;
    private Gson gson;
    /**
     * Gives the day-only date string stored on each new bookmark and underline.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public static ActivityMain getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any view work so code reaching the activity through getInstance during
        // setup finds it.
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_marshal_main);

        gson = Utils.createMideVoGson();
        // Must come before setFontType below, which writes to these preferences.
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // With no saved progress the stored string is null and Gson returns null, so a fresh
        // progress in Chinese vertical mode is created; loadPages reads this mode, so it has to
        // exist first.
        novelReadProgress = gson.fromJson(sharedPreferences.getString(KEY_READ_PROGRESS, null),
                NovelReadProgress.class);
        if (novelReadProgress == null) {
            novelReadProgress = new NovelReadProgress();
            novelReadProgress.setScanMode(NovelReadProgress.ScanMode_VerticalCH);
        }
        // The stored value indexes FONT_SIZE_DP in setFontType, so it must be 0, 1 or 2; with
        // nothing stored, Middle is used.
        setFontType(FontType.getFontType(sharedPreferences.getInt(KEY_FONT_TYPE,
                FontType.Middle.getValue())));

        underLineList = MarshalUtil.getUnderLineFromJson(sharedPreferences.getString("iEileen_TYM_UnderLine", null));
        underLineENList = MarshalUtil.getUnderLineFromJson(sharedPreferences.getString("iEileen_TYM_UnderLine_EN", null));
        // Missing keys give empty lists (see readBookMarks), so later adds never meet null.
        bookMarkList = readBookMarks("iEileen_TYM_BookMark");
        bookMarkENList = readBookMarks("iEileen_TYM_BookMark_EN");
        MarshalUtil.mergeDataFromInternet();

        // readFile returns null if the file cannot be read.
        chapters = gson.fromJson(readFile(FILE_CHAPTERS), Chapters.class);
        analyseOriginList = gson.fromJson(readFile(FILE_ANALYSE_ORIGIN),
                new TypeToken<ArrayList<String>>() {
                }.getType());
        analyseAnnotationList = gson.fromJson(readFile(FILE_ANALYSE_ANNOTATION),
                new TypeToken<ArrayList<String>>() {
                }.getType());

        marshalViewPager = (MarshalViewPager) findViewById(R.id.marshalViewPager);
        layout_top = findViewById(R.id.layout_top);
        layout_bottom = findViewById(R.id.layout_bottom);
        // the bars start hidden (a negative padding cannot be given in XML)
        layout_top.setPadding(0, -ScreenUtils.dp2px(BAR_HEIGHT_DP), 0, 0);
        layout_bottom.setPadding(0, 0, 0, -ScreenUtils.dp2px(BAR_HEIGHT_DP));
        collectionButton = findViewById(R.id.collectionButton);
        collectionButton.setOnClickListener(this);
        findViewById(R.id.tv_marshal_back).setOnClickListener(this);
        findViewById(R.id.tv_marshal_font).setOnClickListener(this);
        findViewById(R.id.tv_marshal_bookmark).setOnClickListener(this);
        findViewById(R.id.tv_marshal_underline).setOnClickListener(this);

        // Each popup layout is inflated twice so the above and below variants can be placed
        // independently; their direct children report clicks to onClick.
        popWinSelectionAbove = createPopWin(R.layout.marshal_pop_selection);
        popWinSelectionBelow = createPopWin(R.layout.marshal_pop_selection);
        popWinUnderLineAbove = createPopWin(R.layout.marshal_pop_underline);
        popWinUnderLineBelow = createPopWin(R.layout.marshal_pop_underline);
        // Sets the shared text width, paddings and font size before loadPages builds the pages and
        // the adapter creates page views.
        initReaderTextView();

        loadPages();
        // The adapter gets the same list object as the static field; resetContent hands it the new
        // list after each reload.
        marshalViewPagerAdapter = new MarshalViewPagerAdapter(bigPageInfoList);
        marshalViewPager.setAdapter(marshalViewPagerAdapter);
        marshalViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        // No animation; if the saved position is 0 the pager does not change page, so
        // onPageSelected may not fire, and the next line updates progress and the bookmark icon
        // directly.
        marshalViewPager.setCurrentItem(getReadProgressPosition(), false);
        onPageChanged(marshalViewPager.getCurrentItem());

        AdvertisementUtils.initAdvertisement(this, "YoungMarshal");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Saved here so progress survives the activity being killed in the background.
        sharedPreferences.edit().putString(KEY_READ_PROGRESS, gson.toJson(novelReadProgress)).commit();
    }

    /**
     * Paddings, text width, font and magnifier shared by every ReaderTextView.
     */
    private void initReaderTextView() {
        // Example: a width level of 360 dp gives 360 - 48 = 312 dp of text; at density 3 that is
        // 936 px, and on a 1080 px screen the left padding is (1080 - 936) / 2 = 72 px, centring
        // the column.
        int contentWidth = ScreenUtils.dp2px(MarshalUtil.getScreenWidthLevel(
                ScreenUtils.getScreenWidthDP()) - 2 * MARGIN_DP);
        ReaderTextView.setContentWidth(contentWidth);
        ReaderTextView.setLeftPadding((ScreenUtils.getScreenWidthPixel() - contentWidth) / 2);
        ReaderTextView.setTopPadding(ScreenUtils.dp2px(TOP_PADDING_DP));
        ReaderTextView.wordPaint.setTypeface(IEileenApplication.getInstance().getTypeFaceSiYuan());

        // above the pager, below the bars
        magnifierView = new MagnifierView(this);
        // Hidden until a ReaderTextView needs it; index 1 in rl_marshal_main puts it right after
        // the first child.
        magnifierView.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.rl_marshal_main)).addView(magnifierView, 1,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        ReaderTextView.setMagnifierView(magnifierView);
        // The current page view is looked up each time the callback runs, so the magnifier follows
        // page changes.
        ReaderTextView.setRefreshView(new onRefreshView() {
            @Override
            public void refreshView() {
                magnifierView.setContentView(marshalViewPagerAdapter.findViewFromObject(
                        marshalViewPager.getCurrentItem()));
            }
        });
    }

    private PopupWindow createPopWin(int layoutId) {
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(layoutId, null);
        // Only direct children get the listener; a clickable view nested deeper in the popup
        // layout would not reach onClick.
        for (int i = 0; i < view.getChildCount(); i++) {
            view.getChildAt(i).setOnClickListener(this);
        }
        return new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Novel pages of the current mode and font, the analysis pages (Chinese only) after them, and
     * the pictures in between.
     */
    private void loadPages() {
        // The language is read from the saved scan mode; English mode gets no analysis pages.
        boolean isChinese = novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH;
        bigPageInfoList = new ArrayList<>();
        MarshalUtil.loadMarshalPage(bigPageInfoList);
        if (isChinese) {
            MarshalUtil.loadAnalysePage(bigPageInfoList);
        }
        MarshalUtil.loadImage(bigPageInfoList, isChinese);
        // Defaults to the list size so that, without analysis pages, it points just past the last
        // page; otherwise the first analysis page found wins.
        analysePosition = bigPageInfoList.size();
        for (int i = 0; i < bigPageInfoList.size(); i++) {
            if (bigPageInfoList.get(i).getTextType() == BigPageInfo.TEXTTYPE_ANALYSE) {
                analysePosition = i;
                break;
            }
        }
    }

    /**
     * Font size (false) or Chinese/English (true) changed: reloads the pages and stays on the same
     * text.
     */
    public void resetContent(boolean isSwitchMode) {
        // Read before loadPages replaces bigPageInfoList, since afterwards the old position may
        // refer to different text.
        BigPageInfo currentBigPageInfo = bigPageInfoList.get(marshalViewPager.getCurrentItem());
        loadPages();
        marshalViewPagerAdapter.setBigPageInfoList(bigPageInfoList);
        marshalViewPagerAdapter.notifyDataSetChanged();
        // calculateNextPosition maps the old page to its position in the new list; onPageChanged
        // is then called directly because the index may stay the same and no page-selected event
        // would fire.
        marshalViewPager.setCurrentItem(MarshalUtil.calculateNextPosition(isSwitchMode,
                currentBigPageInfo), false);
        onPageChanged(marshalViewPager.getCurrentItem());
    }

    /**
     * Returns 0 when no character id is saved or no page matches.
     */
    private int getReadProgressPosition() {
        String characterId = novelReadProgress.getCharacterId();
        for (int i = 0; characterId != null && i < bigPageInfoList.size(); i++) {
            BigPageInfo info = bigPageInfoList.get(i);
            // Only pages of the saved page type are compared, so a picture id is never matched
            // against a text range.
            if (info.getPageType() == novelReadProgress.getPageType()) {
                if (info.getPageType() == BigPageInfo.PAGETYPE_PICTURE) {
                    if (characterId.equals(info.getCharacterId())) {
                        return i;
                    }
                } else {
                    // Text ids are a one-char prefix followed by a decimal index; an id whose tail
                    // is 1234 matches a page whose range is 1200 to 1300, bounds included.
                    long id = Long.parseLong(characterId.substring(1));
                    if (id >= info.getPageInfo().getStartIndex() && id <= info.getPageInfo().getEndIndex()) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Each page change records position, type and first character id, and sets the bookmark icon
     * from whether this page is bookmarked.
     */
    private void onPageChanged(int position) {
        BigPageInfo info = bigPageInfoList.get(position);
        novelReadProgress.setWholePageIndex(position);
        novelReadProgress.setPageType(info.getPageType());
        novelReadProgress.setCharacterId(info.getCharacterId());
        // Pages without page info leave the previously recorded paragraph index unchanged.
        if (info.getPageInfo() != null) {
            novelReadProgress.setParaIndex((int) info.getPageInfo().getStartPara());
        }
        collectionButton.setBackgroundResource(MarshalUtil.checkIsBookMarkPage(info) != null
                ? R.drawable.ieileen_marks : R.drawable.ieileen_marksgray);
    }

    /**
     * 1 show, 2 hide.
     */
    public void refreshLayoutBottom(int type, Animator.AnimatorListener listener) {
        // Only type 1 shows; any other value hides. Starting from the current padding lets a
        // reversal during an animation continue from where the bar is.
        int toPadding = type == 1 ? 0 : -ScreenUtils.dp2px(BAR_HEIGHT_DP);
        ObjectAnimator animator = ObjectAnimator.ofInt(new PaddingObjectAnimatorModel(layout_bottom),
                "bottomPadding", layout_bottom.getPaddingBottom(), toPadding);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.setDuration(300).start();
    }

    /**
     * 1 show (page bookmarked), 2 show, 3 hide (page bookmarked), 4 hide.
     */
    public void refreshLayoutTop(int type) {
        // Types 1 and 3 use the filled bookmark icon; 1 and 2 slide the bar in, 3 and higher slide
        // it out, each over 300 ms.
        collectionButton.setBackgroundResource(type == 1 || type == 3
                ? R.drawable.ieileen_marks : R.drawable.ieileen_marksgray);
        int toPadding = type <= 2 ? 0 : -ScreenUtils.dp2px(BAR_HEIGHT_DP);
        ObjectAnimator.ofInt(new PaddingObjectAnimatorModel(layout_top), "topPadding",
                layout_top.getPaddingTop(), toPadding).setDuration(300).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_marshal_back:
                finish();
                break;
            case R.id.collectionButton:
                changeBookMark();
                break;
            case R.id.tv_marshal_font:
                new FontFragment().show(getSupportFragmentManager(), "font");
                break;
            case R.id.tv_marshal_bookmark:
                setUnderLineFragmentType(UnderLineFragment.TYPE_BOOKMARKS);
                new UnderLineFragment().show(getSupportFragmentManager(), "underLine");
                break;
            case R.id.tv_marshal_underline:
                setUnderLineFragmentType(UnderLineFragment.TYPE_UNDERLINE);
                new UnderLineFragment().show(getSupportFragmentManager(), "underLine");
                break;
            // Any other id comes from a child of one of the four popups.
            default:
                onPopWinClick(v.getId());
                break;
        }
    }

    private void onPopWinClick(int id) {
        // All four are dismissed because the handler does not track which one is open.
        popWinSelectionAbove.dismiss();
        popWinUnderLineAbove.dismiss();
        popWinSelectionBelow.dismiss();
        popWinUnderLineBelow.dismiss();
        marshalViewPager.scrollEnabled();
        // The popups act on the page currently shown, so the view is fetched from the adapter by
        // the current position.
        ReaderTextView readerTextView = (ReaderTextView) marshalViewPagerAdapter.findViewFromObject(
                marshalViewPager.getCurrentItem());
        String text;
        switch (id) {
            // 选中文字
            case R.id.tv_pop_underline:
                addUnderLine(readerTextView);
                break;
            case R.id.tv_pop_note:
                // The new underline is stored as the touched annotation so the dialog edits that
                // same object.
                readerTextView.curTouchAnnotation = addUnderLine(readerTextView);
                showAnnotationDialog(readerTextView.curTouchAnnotation);
                break;
            case R.id.tv_pop_share:
            case R.id.tv_pop_copy:
                // The selected text is read before the page leaves selection mode and redraws.
                text = readerTextView.readCurTouchAnnotation();
                readerTextView.setReadMode(ReaderTextView.Read_Mode_Normal);
                readerTextView.invalidate();
                if (id == R.id.tv_pop_share) {
                    share(text);
                } else {
                    copy(text);
                }
                break;
            // 点中的划线
            case R.id.tv_pop_annotation:
                showAnnotationDialog(readerTextView.curTouchAnnotation);
                break;
            case R.id.tv_pop_delete:
                readerTextView.deleteCurTouchAnnotation();
                // Saves the lists straight after removing the underline from the page.
                updateUnderLine();
                break;
            case R.id.tv_pop_line_share:
                share(readerTextView.curTouchAnnotation.getLetters());
                break;
            case R.id.tv_pop_line_copy:
                copy(readerTextView.curTouchAnnotation.getLetters());
                break;
        }
    }

    private UnderLine addUnderLine(ReaderTextView readerTextView) {
        // The selection bounds come from static fields of ReaderTextView shared by all pages, not
        // from the page object.
        String startId = ReaderTextView.startSelectWord.getId();
        UnderLine underLine = new UnderLine();
        underLine.setStartId(startId);
        underLine.setEndId(ReaderTextView.endSelectWord.getId());
        underLine.setTextType(readerTextView.getBigPageInfo().getTextType());
        underLine.setLetters(readerTextView.readCurTouchAnnotation());
        underLine.setDate(sdf.format(new Date()));
        // The chapter is found from the numeric part of the start id, the same format
        // getReadProgressPosition parses.
        underLine.setChapter(getChapterTitle(readerTextView.getBigPageInfo(),
                Long.parseLong(startId.substring(1))));
        // Underlines go to the Chinese or English list by the current scan mode, so each language
        // keeps its own set.
        if (novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
            underLineList.add(underLine);
        } else {
            underLineENList.add(underLine);
        }
        // Shown on the page at once, then saved with updateUnderLine.
        readerTextView.addNewAnnotation(underLine);
        updateUnderLine();
        return underLine;
    }

    private void showAnnotationDialog(UnderLine underLine) {
        AnnotationDialog annotationDialog = new AnnotationDialog(this);
        annotationDialog.setUnderLine(underLine);
        annotationDialog.initDialog();
    }

    private void share(String text) {
        Intent intent = new Intent(this, ShareActivity.class);
        // The share screen reads its image and text from these; the image is built from the passed
        // text.
        ShareActivity.setShareImg(null);
        intent.putExtra("tag", "marshal");
        intent.putExtra("unlineText", text);
        ShareActivity.setShareImg(BitmapUtils.createMarshalShareBitmap(this, "", text));
        startActivity(intent);
    }

    private void copy(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(text);
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * 书签: adds or removes the bookmark of the current page.
     */
    private void changeBookMark() {
        int position = marshalViewPager.getCurrentItem();
        BigPageInfo info = bigPageInfoList.get(position);
        boolean isChinese = novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH;
        List<BookMark> list = isChinese ? bookMarkList : bookMarkENList;
        // A non-null result means the page is already bookmarked, and that entry is removed;
        // otherwise a new one is built.
        BookMark bookMark = MarshalUtil.checkIsBookMarkPage(info);
        if (bookMark != null) {
            list.remove(bookMark);
            collectionButton.setBackgroundResource(R.drawable.ieileen_marksgray);
        } else {
            bookMark = new BookMark();
            bookMark.setPageType(info.getPageType());
            bookMark.setTextType(info.getTextType());
            bookMark.setCharacterId(info.getCharacterId());
            bookMark.setDate(sdf.format(new Date()));
            // Text pages store the paragraph, the page's first words and the chapter of its start
            // index; picture pages store the caption in the current language and the chapter of
            // the image id.
            if (info.getPageType() == BigPageInfo.PAGETYPE_TEXT) {
                bookMark.setParaIndex(info.getPageInfo().getStartPara());
                bookMark.setBeginLetters(((ReaderTextView) marshalViewPagerAdapter
                        .findViewFromObject(position)).getBookmarksWord());
                bookMark.setChapter(getChapterTitle(info, info.getPageInfo().getStartIndex()));
            } else {
                bookMark.setBeginLetters(isChinese ? info.getImageInfo().getText()
                        : info.getImageInfo().getEnText());
                bookMark.setChapter(getChapterTitle(info, info.getImageInfo().getImgId()));
            }
            list.add(bookMark);
            collectionButton.setBackgroundResource(R.drawable.ieileen_marks);
        }
        // Saved at once after either the add or the removal.
        MarshalUtil.saveUnderLineAndBookMark();
    }

    /**
     * Title of the chapter (or analysis part) holding id on the current page: a char index on text
     * pages, the image id on pictures.
     */
    private String getChapterTitle(BigPageInfo info, long id) {
        // Analysis text pages look the id up among analysis parts; novel text and pictures use the
        // novel chapters. A miss gives an empty title.
        if (info.getPageType() == BigPageInfo.PAGETYPE_TEXT
                && info.getTextType() == BigPageInfo.TEXTTYPE_ANALYSE) {
            AnalysisPart analysisPart = MarshalUtil.getAnalysisPartChapter(id);
            return analysisPart == null ? "" : analysisPart.getTitle();
        }
        Chapter chapter = MarshalUtil.getMarshalChapter(id);
        return chapter == null ? "" : chapter.getTitle();
    }

    public void selectBookMark(BookMark bookMark) {
        // Jumps without animation; when the position changes, onPageSelected updates the progress.
        marshalViewPager.setCurrentItem(MarshalUtil.calculateNextPosition(bookMark), false);
    }

    public void selectAnnotation(UnderLine underLine) {
        marshalViewPager.setCurrentItem(MarshalUtil.calculateNextPosition(underLine), false);
    }

    /**
     * Saves underlines (and bookmarks) to the preferences and the user record.
     */
    public void updateUnderLine() {
        MarshalUtil.saveUnderLineAndBookMark();
    }

    public FontType getFontType() {
        return fontType;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
        // Example: Big with value 2 gives 20 dp. The pages are not reloaded here;
        // resetContent(false) does that.
        ReaderTextView.setFONT_SIZE(ScreenUtils.dp2px(FONT_SIZE_DP[fontType.getValue()]));
        // Also runs in onCreate, where it writes the loaded value back unchanged.
        sharedPreferences.edit().putInt(KEY_FONT_TYPE, fontType.getValue()).commit();
    }

    public int getUnderLineFragmentType() {
        return underLineFragmentType;
    }

    public void setUnderLineFragmentType(int underLineFragmentType) {
        this.underLineFragmentType = underLineFragmentType;
    }

    private List<BookMark> readBookMarks(String key) {
        List<BookMark> list = gson.fromJson(sharedPreferences.getString(key, null),
                new TypeToken<ArrayList<BookMark>>() {
                }.getType());
        // Gson returns null for a missing key, so an empty list is returned instead.
        return list == null ? new ArrayList<BookMark>() : list;
    }

    private String readFile(String fileName) {
        try {
            InputStream is = FileUtil.getFileInputStream(this, fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads in 4096-byte chunks until the stream reports -1 at its end.
            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            is.close();
            // Decoded as UTF-8 only after all bytes are in, so a multi-byte character split across
            // two chunks still decodes correctly.
            return out.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            // On failure null is returned, which the Gson calls in onCreate receive as their
            // input.
            return null;
        }
    }
}
