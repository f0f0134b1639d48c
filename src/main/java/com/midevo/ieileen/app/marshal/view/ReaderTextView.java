/*
 * Renders one page of laid-out characters, lets the reader select text by long press and drag, and
 * draws and hit-tests the underline annotations that fall on the page. setBigPageInfo loads the
 * page's JSON into paragraphs, lines and chars. calcLocations then turns each char's dp position
 * into pixels and numbers the lines as rows, and initListBookAnnotation binds the activity's saved
 * underlines to chars on this page. onTouch tracks the pointer and the selection handles,
 * onLongClick starts a selection, and onClick toggles the surrounding bars unless a touch step set
 * donotHandleClickAction. Font size, paddings, the text paint, the selection endpoints, the
 * magnifier and the refresh callback are static, so every instance shares them.
 */
package com.midevo.ieileen.app.marshal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.FileUtil;
import com.midevo.ieileen.app.common.utils.ScreenUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.gallery.object.BeautifulChar;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.marshal.ailin.ActivityMain;
import com.midevo.ieileen.app.marshal.ailin.originaltext.OriginTextFragment;
import com.midevo.ieileen.app.marshal.avosModel.UnderLine;
import com.midevo.ieileen.app.marshal.interf.onRefreshView;
import com.midevo.ieileen.app.marshal.model.Area;
import com.midevo.ieileen.app.marshal.model.BigPageInfo;
import com.midevo.ieileen.app.marshal.model.NovelReadProgress;
import com.midevo.ieileen.app.marshal.utils.MarshalUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The view is its own touch, click and long-click listener. onTouch receives each event before the
 * view's click handling and fills curTouchX, curTouchY and donotHandleClickAction, which
 * onLongClick and onClick then read.
 */
public class ReaderTextView extends View implements View.OnTouchListener,
		View.OnLongClickListener, View.OnClickListener {

	/**
	 * Plain reading, with no highlight and no handles drawn. The three mode values are only
	 * compared with each other, never combined.
	 */
	public static final int Read_Mode_Normal = 111;
	/* 长按选中 */
	public static final int Read_Mode_Selection = 222;
	/* 拖拽选中 */
	public static final int Read_Mode_Drag_Selection = 333;
	/**
	 * Chooses which handle a drag moves: Current_Drag_Left changes startSelectWord and the area's
	 * left and top, Current_Drag_Right changes endSelectWord and the area's right and bottom.
	 */
	public static final int Current_Drag_Left = 1;
	public static final int Current_Drag_Right = 2;
	/* 选中区域边框线粗度 */
	public final int Select_Side_Width = 5;
	/* 按下时的指针x y */
	float pressX, pressY;
	/* 书签内容 */
	private String bookmarksWord = "";
	/* 比例 */
	public float scale = 1;

	/* cur */
	public boolean isLongClick = false;
	/* 当前区域选中模式 */
	public int curReadMode = Read_Mode_Normal;
	/* 当前拖拽的Selection position：1-左侧拖拽 2-右侧拖拽 */
	public int curDragSelection = Current_Drag_Right;
	/**
	 * Pixel box of the current selection: left and top come from startSelectWord, right and bottom
	 * from the end of endSelectWord. drawHighLightArea uses it for the first row, and
	 * drawSelectHandler derives both handle hit boxes from it.
	 */
	Area curSelectArea = new Area(0, 0, 0, 0);
	/* 当前选中的头部拖动点的区域 */
	public RectF curStartSelectHandlerRectF = new RectF();
	/* 当前选中的尾部拖动点的区域 */
	public RectF curEndSelectHandlerRectF = new RectF();
	/* 当前点击事件的点 */
	public float curTouchX, curTouchY;
	/* 所有的笔记集合 */
	public ArrayList<UnderLine> listBookAnnotation;
	/* 当前点击的注释 */
	public UnderLine curTouchAnnotation;
	/* 划线画笔 */
	public Paint underlinePaint;
	/* 划线高亮画笔 */
	public Paint highLightPaint;
	/* 选中区域dragging手柄的画笔 */
	public Paint selectHandlerPaint;
	/* 拖拽点的边线画笔 */
	public Paint selectSidePaint;
	/* 笔记icon位图 */
	public Bitmap bitmapAnnotationIcon;
	/* 无笔记icon位图 */
	public Bitmap bitmapnullmark;
	/* 开始拖拽的selectHandler位图 */
	public Bitmap startSelectHandler;
	/* 结束拖拽的selectHandler位图 */
	public Bitmap endSelectHandler;
	/**
	 * Stroke paint for the two boxes that drawRecf draws around a chapter's first char; its stroke
	 * is half a dp wide.
	 */
	public Paint pageRecfPaint;
	/**
	 * Static, so all pages share one text paint. Its text size is set only in setFONT_SIZE, and
	 * every width measure in this class uses it, so its size must match FONT_SIZE before layout or
	 * hit tests.
	 */
	public static Paint wordPaint = new Paint();
	/**
	 * Pixel offsets added to every char position in calcLocations. They must be set before
	 * setBigPageInfo, because positions are converted once, when the page loads.
	 */
	public static float topPadding = 0f;
	public static float leftPadding = 0;
	/**
	 * contentWidth plus leftPadding is the x at which drawAnnotationUnderLines places the note
	 * icon.
	 */
	public static float contentWidth = 0f;
	public static float contentHeight = 0f;
	/**
	 * Pixel text size shared by all pages. Chars store only their top-left point, so a char's
	 * bottom is getT() + FONT_SIZE, and text is drawn with its baseline there.
	 */
	private static int FONT_SIZE = ScreenUtils.dp2px(17.0f);
	/**
	 * Page content parsed from JSON: paragraphs, each holding lines of chars. It is null until
	 * loadJson succeeds, and every draw and hit-test method walks it.
	 */
	private ArrayList<BeautifulParagraph> MarshalTextList;
	/**
	 * Chars whose text is "xx" on analysis pages, drawn as annotationBitmap. calcLocations appends
	 * to this list and never clears it.
	 */
	private List<BeautifulChar> annotationCharList = new ArrayList<BeautifulChar>();
	/**
	 * Chars whose text is "yw" on analysis pages, drawn as originTextBitmap after
	 * resetOriginalChar has moved their top.
	 */
	private List<BeautifulChar> originalCharList = new ArrayList<BeautifulChar>();
	/* 游标对应的selection起始 */
	public static BeautifulChar startSelectWord;
	/* 游标对应的selection结束 */
	public static BeautifulChar endSelectWord;
	
	/**
	 * Magnifier shown while a finger moves in a selection mode. onTouch dereferences it whenever
	 * refreshView is non-null and isMagnifier is true, so it must be set whenever the refresh
	 * callback is.
	 */
	private static MagnifierView magnifier;
	/**
	 * Extra pixels added below the single-char box that onLongClick creates.
	 */
	public final int littleHeight = 3;
	/**
	 * Set by a long press, or by a move of 4px or more while in a selection mode. While it is true
	 * and a refresh callback exists, moves show and move the magnifier; ACTION_UP hides it and
	 * clears the flag.
	 */
	public Boolean isMagnifier = false;
	/**
	 * onTouch sets this when a touch has already done its own work: closing a popup, changing the
	 * selection, opening a note or dialog, or moving more than 5dp. onClick then skips toggling
	 * the bars. Every ACTION_DOWN clears it first.
	 */
	boolean donotHandleClickAction = false;
	/**
	 * Page being shown. Its text type decides whether marker chars become bitmaps and whether
	 * drawRecf can draw.
	 */
	private BigPageInfo bigPageInfo;
	/**
	 * Callback run on down and move events while the magnifier is active. It is static, so one
	 * callback serves all pages.
	 */
	private static onRefreshView refreshView;
	/**
	 * Marker bitmaps scaled to the font size in calculateAnnotationBitmap. Their sizes also set
	 * the touch boxes for marker chars.
	 */
	private Bitmap annotationBitmap;
	private Bitmap originTextBitmap;
	/**
	 * Dialog listing an underline's notes, created anew on each tap of an underline that has
	 * notes.
	 */
	private AnnotationDialog annotationDialog;
	/**
	 * Where the current gesture started; ACTION_UP uses it to tell a tap from a drag.
	 */
	private float actionDownX = 0;
	private float actionDownY = 0;

	/**
	 * Both constructors run init, which wires the listeners and prepares paints and bitmaps. Page
	 * content comes later through setBigPageInfo.
	 */
	public ReaderTextView(Context context) throws JSONException {
		super(context);
		init();
	}

	public ReaderTextView(Context context, AttributeSet attrs)
			throws JSONException {
		super(context, attrs);
		init();
	}

	/**
	 * Returns the snippet last built by getMarshalTextWord; it is empty until a page has been laid
	 * out.
	 */
	public String getBookmarksWord() {
		return bookmarksWord;
	}

	/**
	 * Draws in layers: the selection highlight under the text, then every char, then annotation
	 * underlines and icons, then the selection handles on top. It reads MarshalTextList and
	 * bigPageInfo, so it must not run before setBigPageInfo.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (curReadMode == Read_Mode_Selection
				|| curReadMode == Read_Mode_Drag_Selection) {
			drawHighLightArea(canvas);
		}
		BeautifulChar textWord;
		for (int i = 0; i < MarshalTextList.size(); i++) {
			for (int j = 0; j < MarshalTextList.get(i).getLines().size(); j++) {
				for (int k = 0; k < MarshalTextList.get(i).getLines().get(j)
						.getChars().size(); k++) {
					textWord = MarshalTextList.get(i).getLines().get(j)
							.getChars().get(k);
					// On non-analysis pages every char is plain text. The first char of each line
					// also triggers the chapter-box check in drawRecf.
					if (bigPageInfo.getTextType() != BigPageInfo.TEXTTYPE_ANALYSE) {
						canvas.drawText(textWord.getC(), textWord.getL(),
								textWord.getT() + FONT_SIZE, wordPaint);
						if(k==0)
						drawRecf(canvas);
					} else {
						// On analysis pages the marker "yw" becomes originTextBitmap and any text
						// containing "xx" becomes annotationBitmap. Both bitmaps are drawn at the
						// char's top-left, not at its baseline.
						if (textWord.getC().equals("yw")) {
							canvas.drawBitmap(originTextBitmap, textWord.getL(),
									textWord.getT(), null);

						} else if (textWord.getC().contains("xx")) {
							canvas.drawBitmap(annotationBitmap, textWord.getL(),
									textWord.getT(), null);
						} else {
							canvas.drawText(textWord.getC(), textWord.getL(),
									textWord.getT() + FONT_SIZE, wordPaint);
						}
					}

				}
			}
		}
		drawAnnotationUnderLines(canvas);
		if (curReadMode == Read_Mode_Selection
				|| curReadMode == Read_Mode_Drag_Selection) {
			drawSelectHandler(canvas);
		}
	}

	/**
	 * Configures the shared static wordPaint as well as this view's own paints, so each new
	 * instance reapplies the same settings to the one text paint.
	 */
	public void init() throws JSONException {
		setOnTouchListener(this);
		setOnClickListener(this);
		setOnLongClickListener(this);
		initSelectHandler();
		bitmapAnnotationIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ieileen_bitmap_annotationicon);
		bitmapnullmark = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ieileen_bitmap_null_annotationicon);
		wordPaint.setTextAlign(Paint.Align.LEFT);
		wordPaint.setSubpixelText(true);
		wordPaint.setAntiAlias(true);

		// Fill paint behind selected text.
		highLightPaint = new Paint();
		highLightPaint.setTextAlign(Paint.Align.LEFT);
		highLightPaint.setColor(Color.parseColor("#bdd0c5"));
		highLightPaint.setStrokeWidth(2);
		highLightPaint.setStyle(Paint.Style.FILL);

		underlinePaint = new Paint();
		underlinePaint.setStrokeWidth(2);
		underlinePaint.setColor(Color.parseColor("#10787E"));
		selectHandlerPaint = new Paint();

		selectSidePaint = new Paint();
		selectSidePaint.setStrokeWidth(Select_Side_Width);
		selectSidePaint.setColor(Color.parseColor("#1E5838"));
		
		pageRecfPaint=new Paint();
		pageRecfPaint.setAntiAlias(true);
		pageRecfPaint.setStyle(Paint.Style.STROKE);
		pageRecfPaint.setColor(Color.BLACK);
		pageRecfPaint.setStrokeWidth(ScreenUtils.dp2px(0.5f));
	}

	private void initSelectHandler() {
		startSelectHandler = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ieileen_start_coordinate);
		endSelectHandler = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ieileen_end_coordinate);
	}

	public void setReadMode(int curReadMode) {
		this.curReadMode = curReadMode;
		if (curReadMode == Read_Mode_Selection) {
		}
	}

	/**
	 * Reads the whole file into one UTF-8 string and parses it into the paragraph list. Any read
	 * or parse error is only printed, and calcLocations and initListBookAnnotation still run on
	 * whatever list was held before.
	 */
	public void loadJson(String jsonFilePathName) throws JSONException {
		InputStream inputStream;
		try {
			inputStream = FileUtil.getFileInputStream(
					ActivityMain.getInstance(), jsonFilePathName);
			byte[] byteTemp = new byte[inputStream.available()];
			inputStream.read(byteTemp);
			String str = new String(byteTemp, "utf-8");
			Gson gson = Utils.createMideVoGson();
			MarshalTextList = gson.fromJson(
					str,
					new TypeToken<ArrayList<BeautifulParagraph>>() {
					}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Layout must run before annotations are bound, because underline rects use the pixel
		// positions and rows that calcLocations sets.
		calcLocations();
		initListBookAnnotation();
	}

	/**
	 * Binds saved underlines to chars on this page. The scan mode picks the list: VerticalCH uses
	 * underLineList, every other mode uses underLineENList. Each char's id is compared with each
	 * underline's start and end ids, and only underlines with both ends on this page are kept. The
	 * shared UnderLine objects get their char references and touch rects set in place, and if ids
	 * repeat, the last match wins.
	 */
	private void initListBookAnnotation() {
		List<UnderLine> underLineList;
		listBookAnnotation = new ArrayList<UnderLine>();
		if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
			underLineList = ActivityMain.getInstance().underLineList;
		} else {
			underLineList = ActivityMain.getInstance().underLineENList;
		}
		listBookAnnotation = new ArrayList<UnderLine>();
		for (int i = 0; i < underLineList.size(); i++) {
			BeautifulChar startWord = null, endWord = null;
			for (int g = 0; g < MarshalTextList.size(); g++) {
				for (int j = 0; j < MarshalTextList.get(g).getLines().size(); j++) {
					for (int k = 0; k < MarshalTextList.get(g).getLines()
							.get(j).getChars().size(); k++) {
						BeautifulChar textWord = MarshalTextList.get(g)
								.getLines().get(j).getChars().get(k);
						if (textWord.getId().equals(
								underLineList.get(i).getStartId())) {
							startWord = textWord;
						}
						if (textWord.getId().equals(
								underLineList.get(i).getEndId())) {
							endWord = textWord;
						}
					}
				}
			}
			if (startWord != null && endWord != null) {
				underLineList.get(i).setAnnotationStartWord(startWord);
				underLineList.get(i).setAnnotationEndWord(endWord);
				underLineList.get(i).setAnnotationAreaList(
						calcUnderLineAreaList(underLineList.get(i)));
				listBookAnnotation.add(underLineList.get(i));
			}
		}
	}

	/**
	 * Converts each char from dp to pixels and adds the paddings, in place, so it must run once
	 * per parsed list; a second call would scale the converted values again. Rows count lines
	 * across paragraphs from 0: with paragraphs of 3 and 2 lines, the second paragraph's lines get
	 * rows 3 and 4, and getBeautifulLine maps them back.
	 */
	public void calcLocations() {
		int row = 0;
		// The bitmaps must exist before resetOriginalChar reads originTextBitmap's height below.
		calculateAnnotationBitmap();
		for (int i = 0; i < MarshalTextList.size(); i++) {
			BeautifulParagraph paragraph = MarshalTextList.get(i);
			for (int j = 0; j < paragraph.getLines().size(); j++) {
				BeautifulLine line = paragraph.getLines().get(j);
				for (int k = 0; k < line.getChars().size(); k++) {
					BeautifulChar c = line.getChars().get(k);
					c.setL(ScreenUtils.dp2px(c.getL()) + leftPadding);
					c.setT(ScreenUtils.dp2px(c.getT()) + topPadding);
					c.setRow(row);
					getMarshalTextWord();
					// Marker chars are collected only on analysis pages.
					if (bigPageInfo.getTextType() == BigPageInfo.TEXTTYPE_ANALYSE) {
						if (c.getC().equals("yw")) {
							resetOriginalChar(c);
							originalCharList.add(c);
						} else if (c.getC().equals("xx")) {
							annotationCharList.add(c);
						}
					}
				}
				row++;
			}
		}
	}

	/**
	 * Builds the bookmark snippet and stores it in bookmarksWord. In VerticalEN mode each char is
	 * followed by a space, so lines "ab" and "cde" give "a b c d e ". Other modes join the chars
	 * directly, giving "abcde".
	 */
	public String getMarshalTextWord() {
		StringBuilder strTemp = new StringBuilder();
		BeautifulChar textWord;
		if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
			for (int i = 0; i < MarshalTextList.size(); i++) {
				for (int j = 0; j < MarshalTextList.get(i).getLines().size(); j++) {
					// The snippet takes at most 50 chars per line. When the page's first line
					// holds a single char (a chapter number), that char is skipped.
					for (int k = 0; k < 50
							&& k < MarshalTextList.get(i).getLines().get(j)
									.getChars().size(); k++) {
						textWord = MarshalTextList.get(i).getLines().get(j)
								.getChars().get(k);
						if (i == 0 && j == 0 && k == 0
								&& MarshalTextList.get(0).getLines().get(0)
										.getChars().size() == 1) {
							continue;
						}
						strTemp.append(textWord.getC() + " ");
					}

				}
			}
		} else {

			for (int i = 0; i < MarshalTextList.size(); i++) {
				for (int j = 0; j < MarshalTextList.get(i).getLines().size(); j++) {
					for (int k = 0; k < 50
							&& k < MarshalTextList.get(i).getLines().get(j)
									.getChars().size(); k++) {
						textWord = MarshalTextList.get(i).getLines().get(j)
								.getChars().get(k);
						if (i == 0 && j == 0 && k == 0
								&& MarshalTextList.get(0).getLines().get(0)
										.getChars().size() == 1) {
							continue;
						}
						strTemp.append(textWord.getC());
					}
				}
			}
		}
		bookmarksWord = strTemp.toString();
		return bookmarksWord;
	}

	/**
	 * Scales both marker bitmaps to the font while keeping their aspect ratio: annotationBitmap
	 * gets a width of 0.66 × FONT_SIZE and originTextBitmap 1.3 × FONT_SIZE. With FONT_SIZE 50, a
	 * 60×90 annotation source becomes 33 wide and 90 × 0.66 × 50 / 60 = 49.5, cast to 49, high.
	 */
	private void calculateAnnotationBitmap() {
		annotationBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.marshal_annotation);
		annotationBitmap = Bitmap
				.createScaledBitmap(
						annotationBitmap,
						(int) (0.66f * FONT_SIZE),
						(int) (annotationBitmap.getHeight() * 0.66f
								* FONT_SIZE / annotationBitmap
								.getWidth()), false);
		originTextBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.marshal_originaltext);
		originTextBitmap = Bitmap
				.createScaledBitmap(
						originTextBitmap,
						(int) (1.3f * FONT_SIZE),
						(int) (originTextBitmap.getHeight() * 1.3f
								* FONT_SIZE / originTextBitmap
								.getWidth()), false);
	}

	/**
	 * 如果是原文的标志要根据bitmap稍微修改下y值，对齐成和xx一边col
	 */
	private void resetOriginalChar(BeautifulChar c) {
		// Moves the top so the bitmap's bottom sits where the char's bottom was. With top 100,
		// FONT_SIZE 50 and a bitmap 40 high, the new top is 110 and the bottom stays at 150.
		c.setT(c.getT() + FONT_SIZE - originTextBitmap.getHeight());
	}

	/* 绘制选中区域 */
	public void drawHighLightArea(Canvas canvas) {
		// Both endpoints must already be set, which onLongClick does. On one row a single rect
		// runs from the area's left and top to the right edge of the end char. On several rows the
		// first row runs from the area's left to the end of its last char, middle rows span whole
		// lines, and the last row runs from its first char to the end of endSelectWord. Rows after
		// the first extend 2dp below the text.
		if (endSelectWord.getRow() - startSelectWord.getRow() + 1 == 1) {
			// 同一行
			int wordWidth = (int) wordPaint.measureText(endSelectWord.getC());
			canvas.drawRect(curSelectArea.left, curSelectArea.top, wordWidth + endSelectWord.getL(),
					curSelectArea.bottom, highLightPaint);
		} else {
			int underlinePadding = ScreenUtils.dp2px(2);
			for (int i = startSelectWord.getRow(); i <= endSelectWord.getRow(); i++) {
				// 选中的多行 第一行
				if (i == startSelectWord.getRow()) {
					BeautifulLine beautifulLine = getBeautifulLine(i);
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(beautifulLine
							.getChars().get(lastPos).getC());
					canvas.drawRect(curSelectArea.left, curSelectArea.top, wordWidth
							+ beautifulLine.getChars().get(lastPos).getL(),
							beautifulLine.getChars().get(lastPos).getT()
									+ FONT_SIZE, highLightPaint);
				}
				// 选中的多行 中间几行
				else if (i > startSelectWord.getRow()
						&& i < endSelectWord.getRow()) {
					BeautifulLine beautifulLine = getBeautifulLine(i);
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(beautifulLine
							.getChars().get(lastPos).getC());
					canvas.drawRect(beautifulLine.getChars().get(0).getL(),
							beautifulLine.getChars().get(0).getT(), wordWidth
									+ beautifulLine.getChars().get(lastPos).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding, highLightPaint);
				}
				// 选中的多行 最后一行
				else {
					BeautifulLine beautifulLine = getBeautifulLine(endSelectWord.getRow());
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(endSelectWord.getC());
					canvas.drawRect(beautifulLine.getChars().get(0).getL(),
							beautifulLine.getChars().get(0).getT(), wordWidth
									+ endSelectWord.getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding, highLightPaint);
				}
			}
		}
	}

	/* 绘制selection的手柄dragging */
	public void drawSelectHandler(Canvas canvas) {
		// The handle hit boxes are larger than the drawn bitmaps: each spans 4 × FONT_SIZE
		// horizontally around its corner of curSelectArea. The start box runs from 2 × FONT_SIZE
		// above the top to half a font below it, and the end box from half a font above the bottom
		// to 2 × FONT_SIZE below it. onTouch tests the next ACTION_DOWN against these boxes, which
		// change only when this method draws.
		int wordWidth = (int) wordPaint.measureText(endSelectWord.getC());
		// 开始拖拽点区域
		curStartSelectHandlerRectF.set(curSelectArea.left - FONT_SIZE * 2, curSelectArea.top
				- FONT_SIZE * 2, curSelectArea.left + FONT_SIZE * 2, curSelectArea.top
				+ FONT_SIZE / 2);
		// 结束拖拽点区域
		curEndSelectHandlerRectF.set(curSelectArea.right - FONT_SIZE * 2, curSelectArea.bottom
				- FONT_SIZE / 2, curSelectArea.right + FONT_SIZE * 2, curSelectArea.bottom
				+ FONT_SIZE * 2);
		// The start handle is centred on the start char's left edge, with its bottom at the char's
		// bottom. The end handle hangs from the end char's top at its right edge.
		canvas.drawBitmap(startSelectHandler, startSelectWord.getL()
				- startSelectHandler.getWidth() / 2, startSelectWord.getT()
				- startSelectHandler.getHeight() + FONT_SIZE, selectHandlerPaint);
		canvas.drawBitmap(endSelectHandler, endSelectWord.getL() + wordWidth
				- endSelectHandler.getWidth() / 2, endSelectWord.getT(), selectHandlerPaint);
	}

	/**
	 * Moves one edge of the selection to the char nearest the touch. The start edge stays put
	 * while the touch is below the selection's bottom. The end edge stays put while the touch y
	 * minus one font height is above the selection's top.
	 */
	public void updateCurSelectArea() {
		BeautifulChar touchWord;
		if (curDragSelection == Current_Drag_Left) {
			touchWord = calcClosestWordLeft(curTouchX, curTouchY);
			if (curTouchY > curSelectArea.bottom) {
			} else {
				curSelectArea.setArea(touchWord.getL(), touchWord.getT(),
						curSelectArea.right, curSelectArea.bottom);
				startSelectWord = touchWord;
			}
		} else if (curDragSelection == Current_Drag_Right) {
			touchWord = calcClosestWordRight(curTouchX, curTouchY);
			if (curTouchY - FONT_SIZE < curSelectArea.top) {
			} else {
				float width = wordPaint.measureText(touchWord.getC());
				curSelectArea.setArea(curSelectArea.left, curSelectArea.top, touchWord.getL()
						+ width, touchWord.getT() + FONT_SIZE);
				endSelectWord = touchWord;
			}
		}
	}

	/**
	 * Returns the first bound underline whose touch rects contain the current touch point, or null
	 * if none does. It stores the match in curTouchAnnotation for deleteCurTouchAnnotation and
	 * records an analytics event.
	 */
	public UnderLine checkAnnotationTouched() {
		for (int i = 0; i < listBookAnnotation.size(); i++) {
			if (checkTouchAnnotation(listBookAnnotation.get(i), curTouchX,
					curTouchY)) {
				curTouchAnnotation = listBookAnnotation.get(i);
				MobclickAgent.onEvent(ActivityMain.getInstance(), "YMannote");
				return listBookAnnotation.get(i);
			}
		}
		return null;
	}

	/**
	 * The hit box is annotationBitmap grown by 10dp on every side, and the first matching char in
	 * list order wins. The caller parses that char's id as an index into the activity's annotation
	 * list.
	 */
	public BeautifulChar checkTouchAnnotationChar(float touchX, float touchY) {
		for (int i = 0; i < annotationCharList.size(); i++) {
			if (touchX >= annotationCharList.get(i).getL() - ScreenUtils.dp2px(10)
					&& touchX <= annotationCharList.get(i).getL()
							+ ScreenUtils.dp2px(10) + annotationBitmap.getWidth()
					&& touchY >= annotationCharList.get(i).getT() - ScreenUtils.dp2px(10)
					&& touchY <= annotationCharList.get(i).getT()
							+ ScreenUtils.dp2px(10) + annotationBitmap.getHeight()) {
				return annotationCharList.get(i);
			}
		}
		return null;
	}

	/**
	 * Same test against originTextBitmap's size. These chars' tops were already moved by
	 * resetOriginalChar, so the box follows the drawn bitmap.
	 */
	public BeautifulChar checkTouchOriginalChar(float touchX, float touchY) {
		for (int i = 0; i < originalCharList.size(); i++) {
			if (touchX >= originalCharList.get(i).getL() - ScreenUtils.dp2px(10)
					&& touchX <= originalCharList.get(i).getL()
							+ ScreenUtils.dp2px(10) + originTextBitmap.getWidth()
					&& touchY >= originalCharList.get(i).getT() - ScreenUtils.dp2px(10)
					&& touchY <= originalCharList.get(i).getT()
							+ ScreenUtils.dp2px(10) + originTextBitmap.getHeight()) {
				return originalCharList.get(i);
			}
		}
		return null;
	}

	/**
	 * An underline with no rect list never matches.
	 */
	public boolean checkTouchAnnotation(UnderLine bookAnnotation, float x,
			float y) {
		List<RectF> rectList = bookAnnotation.getAnnotationAreaList();
		if (rectList != null) {
			for (int i = 0; i < rectList.size(); i++) {
				if (rectList.get(i).contains(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the char whose top-left corner has the smallest Manhattan distance to curTouchX and
	 * curTouchY; on a tie the earlier char is kept. On an empty page it returns a new empty
	 * BeautifulChar.
	 */
	public BeautifulChar calcClosestWordLeft(float inputX, float inputY) {
		int deltaHandlerOffset = Integer.MAX_VALUE;
		BeautifulChar closestWord = new BeautifulChar();
		for (int i = 0; i < MarshalTextList.size(); i++) {
			for (int j = 0; j < MarshalTextList.get(i).getLines().size(); j++) {
				for (int k = 0; k < MarshalTextList.get(i).getLines().get(j)
						.getChars().size(); k++) {
					BeautifulChar textWord = MarshalTextList.get(i).getLines()
							.get(j).getChars().get(k);
					int tempDeltaHandlerOffset = (int) (Math.abs(textWord
							.getL() - curTouchX) + Math.abs(textWord.getT()
							- curTouchY));
					if (tempDeltaHandlerOffset < deltaHandlerOffset) {
						deltaHandlerOffset = tempDeltaHandlerOffset;
						closestWord = textWord;
					}
				}
			}
		}
		return closestWord;
	}

	/**
	 * Same search, measured to each char's bottom-right corner (left + measured width, top +
	 * FONT_SIZE). A touch at (105, 160) on a char at (80, 100) that is 20 wide, with FONT_SIZE 50,
	 * scores |100 − 105| + |150 − 160| = 15.
	 */
	public BeautifulChar calcClosestWordRight(float inputX, float inputY) {
		int deltaHandlerOffset = Integer.MAX_VALUE;
		BeautifulChar closestWord = new BeautifulChar();

		for (int i = 0; i < MarshalTextList.size(); i++) {
			for (int j = 0; j < MarshalTextList.get(i).getLines().size(); j++) {
				for (int k = 0; k < MarshalTextList.get(i).getLines().get(j)
						.getChars().size(); k++) {
					BeautifulChar textWord = MarshalTextList.get(i).getLines()
							.get(j).getChars().get(k);
					float wordWidth = wordPaint.measureText(textWord.getC());
					int tempDeltaHandlerOffset = (int) (Math
							.abs(textWord.getL() + wordWidth - curTouchX) + Math
							.abs(textWord.getT() + FONT_SIZE - curTouchY));
					if (tempDeltaHandlerOffset < deltaHandlerOffset) {
						deltaHandlerOffset = tempDeltaHandlerOffset;
						closestWord = textWord;
					}
				}
			}
		}
		return closestWord;
	}

	/**
	 * Turns the current selection into a bound underline, leaves selection mode and redraws. Only
	 * listBookAnnotation receives the underline here.
	 */
	public void addNewAnnotation(UnderLine underLine) {
		underLine.setAnnotationStartWord(startSelectWord);
		underLine.setAnnotationEndWord(endSelectWord);
		underLine.setAnnotationAreaList(calcUnderLineAreaList(underLine));
		listBookAnnotation.add(underLine);
		setReadMode(Read_Mode_Normal);
		this.invalidate();
		setIds(startSelectWord.getId(), endSelectWord.getId());

	}

	public void setIds(String startId, String endId) {
		startSelectWord.getId();
		endSelectWord.getId();
	}

	/**
	 * Joins the two endpoint ids with no separator.
	 */
	public String getIds() {
		return startSelectWord.getId() + endSelectWord.getId();
	}

	/* 计算整行下划线的区域矩形集合 */
	public List<RectF> calcUnderLineAreaList(UnderLine underLine) {
		List<RectF> areaList = new ArrayList<RectF>();
		int selectLineNumber = underLine.getAnnotationEndWord().getRow()
				- underLine.getAnnotationStartWord().getRow() + 1;
		int underlinePadding = ScreenUtils.dp2px(6.5f);
		if (selectLineNumber == 1) {
			BeautifulLine beautifulLine = getBeautifulLine(underLine
					.getAnnotationStartWord().getRow());
			int wordWidth = (int) wordPaint.measureText(underLine
					.getAnnotationEndWord().getC());
			RectF rect = new RectF(underLine.getAnnotationStartWord().getL(),
					underLine.getAnnotationStartWord().getT(),
					wordWidth + underLine.getAnnotationEndWord().getL(),
					beautifulLine.getChars().get(0).getT() + FONT_SIZE
							+ underlinePadding);
			areaList.add(rect);
		} else {
			for (int i = underLine.getAnnotationStartWord().getRow(); i <= underLine
					.getAnnotationEndWord().getRow(); i++) {
				// 选中的多行 第一行
				if (i == underLine.getAnnotationStartWord().getRow()) {
					BeautifulLine beautifulLine = getBeautifulLine(i);
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(beautifulLine
							.getChars().get(lastPos).getC());
					RectF rectF = new RectF(underLine.getAnnotationStartWord()
							.getL(), underLine.getAnnotationStartWord().getT(),
							wordWidth + beautifulLine.getChars().get(lastPos).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding);
					areaList.add(rectF);
				}
				// 选中的多行 中间几行
				else if (i > underLine.getAnnotationStartWord().getRow()
						&& i < underLine.getAnnotationEndWord().getRow()) {
					BeautifulLine beautifulLine = getBeautifulLine(i);
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(beautifulLine
							.getChars().get(lastPos).getC());
					RectF rect = new RectF(beautifulLine.getChars().get(0).getL(),
							beautifulLine.getChars().get(0).getT(), wordWidth
									+ beautifulLine.getChars().get(lastPos).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding);
					areaList.add(rect);
				}
				// 选中的多行 最后一行
				else {
					BeautifulLine beautifulLine = getBeautifulLine(underLine
							.getAnnotationEndWord().getRow());
					int wordWidth = (int) wordPaint.measureText(underLine
							.getAnnotationEndWord().getC());
					RectF rect = new RectF(beautifulLine.getChars().get(0).getL(),
							beautifulLine.getChars().get(0).getT(), wordWidth
									+ underLine.getAnnotationEndWord().getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding);
					areaList.add(rect);
				}
			}
		}

		return areaList;
	}

	/* 删除笔记 */
	public void deleteCurTouchAnnotation() {
		if (curTouchAnnotation != null) {
			if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
				ActivityMain.getInstance().underLineList.remove(curTouchAnnotation);
			} else {
				ActivityMain.getInstance().underLineENList.remove(curTouchAnnotation);
			}
			listBookAnnotation.remove(curTouchAnnotation);
			this.invalidate();
		}
	}

	/*
	 * 获取选中的文字内容 取出文字后的识字模式需要添加空格
	 */

	public String readCurTouchAnnotation() {
		// Collects the selected text by numeric id rather than by position: each id drops its
		// first character and is parsed as an integer, and every char whose number lies between
		// the start and end numbers is included. With ends numbered 120 and 123, chars 120 through
		// 123 are joined, each followed by two spaces in VerticalEN mode. Every id on the page
		// must parse, or a NumberFormatException is thrown.
		String curAnnotationText = "";
		BeautifulChar textWord;
		String marshalTextTempId;
		if (startSelectWord != null && endSelectWord != null) {
			String curTouchAnnotationStartTemp = startSelectWord.getId();
			String curTouchAnnotationEndTemp = endSelectWord.getId();
			curTouchAnnotationStartTemp = curTouchAnnotationStartTemp
					.substring(1);
			curTouchAnnotationEndTemp = curTouchAnnotationEndTemp.substring(1);
			for (int i = 0; i < MarshalTextList.size(); i++) {
				for (int j = 0; j < MarshalTextList.get(i).getLines().size(); j++) {
					for (int k = 0; k < MarshalTextList.get(i).getLines().get(j)
							.getChars().size(); k++) {
						textWord = MarshalTextList.get(i).getLines().get(j)
								.getChars().get(k);
						marshalTextTempId = textWord.getId().substring(1);
						if ((Integer.parseInt(marshalTextTempId) >= Integer
								.parseInt(curTouchAnnotationStartTemp))
								& (Integer.parseInt(marshalTextTempId) <= Integer
										.parseInt(curTouchAnnotationEndTemp))) {
							
							if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
								curAnnotationText += (textWord.getC()) + "  ";
							} else {
								curAnnotationText += (textWord.getC());
							}
						}
					}

				}
			}
		}
		return curAnnotationText;
	}

	/**
	 * Draws each bound underline. For underlines with at least one note, it also puts the note
	 * icon in the right margin, just below the start char's line.
	 */
	public void drawAnnotationUnderLines(Canvas canvas) {
		UnderLine bookAnnotation;
		for (int i = 0; i < listBookAnnotation.size(); i++) {
			bookAnnotation = listBookAnnotation.get(i);

			drawLineArea(canvas, bookAnnotation);

			if (listBookAnnotation.get(i).getNotes() != null
					&& listBookAnnotation.get(i).getNotes().size() > 0) {
				canvas.drawBitmap(bitmapAnnotationIcon, contentWidth
						+ leftPadding,
						listBookAnnotation.get(i).getAnnotationStartWord().getT()
								+ FONT_SIZE, null);
			}
		}
	}

	/* 绘制批注下划线 */
	public void drawLineArea(Canvas canvas, UnderLine bookAnnotation) {
		// Draws one line per row, 6.5dp below the text bottom, using the same row cases and end
		// points as calcUnderLineAreaList. This keeps drawn lines and touch rects aligned, so a
		// change to one needs the same change in the other.
		int selectLineNumber = bookAnnotation.getAnnotationEndWord().getRow()
				- bookAnnotation.getAnnotationStartWord().getRow() + 1;
		int underlinePadding = ScreenUtils.dp2px(6.5f);
		if (selectLineNumber == 1) {
			BeautifulLine beautifulLine = getBeautifulLine(bookAnnotation
					.getAnnotationStartWord().getRow());
			int wordWidth = (int) wordPaint.measureText(bookAnnotation
					.getAnnotationEndWord().getC());
			canvas.drawLine(bookAnnotation.getAnnotationStartWord().getL(),
					bookAnnotation.getAnnotationStartWord().getT() + FONT_SIZE
							+ underlinePadding,
					wordWidth + bookAnnotation.getAnnotationEndWord().getL(),
					beautifulLine.getChars().get(0).getT() + FONT_SIZE
							+ underlinePadding, underlinePaint);
		} else {
			for (int i = bookAnnotation.getAnnotationStartWord().getRow(); i <= bookAnnotation
					.getAnnotationEndWord().getRow(); i++) {
				// 选中的多行 第一行
				if (i == bookAnnotation.getAnnotationStartWord().getRow()) {
					BeautifulLine beautifulLine = getBeautifulLine(i);
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(beautifulLine
							.getChars().get(lastPos).getC());
					canvas.drawLine(
							bookAnnotation.getAnnotationStartWord().getL(),
							bookAnnotation.getAnnotationStartWord().getT()
									+ FONT_SIZE + underlinePadding,
							wordWidth + beautifulLine.getChars().get(lastPos).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding, underlinePaint);
				}
				// 选中的多行 中间几行
				else if (i > bookAnnotation.getAnnotationStartWord().getRow()
						&& i < bookAnnotation.getAnnotationEndWord().getRow()) {
					BeautifulLine beautifulLine = getBeautifulLine(i);
					int lastPos = beautifulLine.getChars().size() - 1;
					int wordWidth = (int) wordPaint.measureText(beautifulLine
							.getChars().get(lastPos).getC());
					canvas.drawLine(
							beautifulLine.getChars().get(0).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding,
							wordWidth + beautifulLine.getChars().get(lastPos).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding, underlinePaint);
				}
				// 选中的多行 最后一行
				else {
					BeautifulLine beautifulLine = getBeautifulLine(bookAnnotation
							.getAnnotationEndWord().getRow());
					int wordWidth = (int) wordPaint.measureText(bookAnnotation
							.getAnnotationEndWord().getC());
					canvas.drawLine(
							beautifulLine.getChars().get(0).getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding,
							wordWidth + bookAnnotation.getAnnotationEndWord().getL(),
							beautifulLine.getChars().get(0).getT() + FONT_SIZE
									+ underlinePadding, underlinePaint);
				}
			}
		}
	}

	private BeautifulLine getBeautifulLine(int row) {
		int beforeLineSum = 0;
		BeautifulLine beautifulLine = null;
		beginFindBeauLine: for (int i = 0; i < MarshalTextList.size(); i++) {
			if (MarshalTextList.get(i).getLines().size() + beforeLineSum > row) {
				beautifulLine = MarshalTextList.get(i).getLines()
						.get(row - beforeLineSum);
				break beginFindBeauLine;
			} else {
				beforeLineSum += MarshalTextList.get(i).getLines().size();
			}
		}

		return beautifulLine;
	}

	/**
	 * Starts a selection on the char nearest the last point recorded by onTouch. It acts only in
	 * normal mode and returns true only then, marking the long press as consumed. The magnifier
	 * flags are set in every mode.
	 */
	@Override
	public boolean onLongClick(View v) {
		Log.v("mytag", "onLongClick()");
		isMagnifier = true;
		isLongClick = true;
		boolean handleEvent = false;
		if (curReadMode == Read_Mode_Normal) {
			handleEvent = true;
			setReadMode(Read_Mode_Selection);
			BeautifulChar closestWord = calcClosestWordRight(curTouchX,
					curTouchY);
			curSelectArea.setArea(closestWord.getL(), closestWord.getT(),
					closestWord.getL() + FONT_SIZE, closestWord.getT() + FONT_SIZE
							+ littleHeight);
			startSelectWord = closestWord;
			endSelectWord = closestWord;
		}
		return handleEvent;
	}

	/**
	 * Time of the last handled click, used by the 500ms guard in onClick.
	 */
	long lastClickTime;

	/**
	 * Does its work only while the bottom layout's bottom padding is negative; otherwise the event
	 * is ignored here. It always returns false, so the view still runs its click and long-click
	 * handling, which reads the fields set here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (ActivityMain.getInstance().layout_bottom.getPaddingBottom() < 0) {
			curTouchX = event.getX();
			curTouchY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				actionDownX = event.getX();
				actionDownY = event.getY();
				donotHandleClickAction = false;

				Log.v("mytag", "onTouch() ACTION_DOWN");
				// A tap that only closes an underline popup does not also toggle the bars.
				if (ActivityMain.getInstance().popWinUnderLineAbove
						.isShowing()) {
					ActivityMain.getInstance().popWinUnderLineAbove.dismiss();
					donotHandleClickAction = true;
				} else if (ActivityMain.getInstance().popWinUnderLineBelow
						.isShowing()) {
					ActivityMain.getInstance().popWinUnderLineBelow.dismiss();
					donotHandleClickAction = true;
				}

				pressX = event.getX();
				pressY = event.getY();

				if (refreshView != null && isMagnifier) {
					refreshView.refreshView();
				}
				// In a selection mode, a press inside a handle box starts a drag of that edge, and
				// a press elsewhere cancels the selection and closes its popup. In both cases
				// pager scrolling is disabled and the click is suppressed.
				if (curReadMode == Read_Mode_Selection
						|| curReadMode == Read_Mode_Drag_Selection) {
					ActivityMain.getInstance().marshalViewPager.scrollDisabled();
					// 如果当前处于选择模式
					if (curStartSelectHandlerRectF.contains(curTouchX,
							curTouchY)) {
						// 点中了头部手柄
						setReadMode(Read_Mode_Drag_Selection);
						curDragSelection = Current_Drag_Left;
					} else if (curEndSelectHandlerRectF.contains(curTouchX,
							curTouchY)) {
						// 点中了尾部首核
						setReadMode(Read_Mode_Drag_Selection);
						curDragSelection = Current_Drag_Right;
					} else {
						// 取消选择模式
						setReadMode(Read_Mode_Normal);
						if (ActivityMain.getInstance().popWinSelectionBelow
								.isShowing()) {
							ActivityMain.getInstance().popWinSelectionBelow.dismiss();
						} else if (ActivityMain.getInstance().popWinSelectionAbove
								.isShowing()) {
							ActivityMain.getInstance().popWinSelectionAbove.dismiss();
						}
						this.invalidate();
					}
					donotHandleClickAction = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if ((curReadMode == Read_Mode_Selection || curReadMode == Read_Mode_Drag_Selection)) {
					ActivityMain.getInstance().marshalViewPager.scrollDisabled();
					// The magnifier turns on once the finger moves at least 4px from the press
					// point on either axis.
					if (Math.abs(event.getX() - pressX) >= 4
							|| Math.abs(event.getY() - pressY) >= 4) {
						isMagnifier = true;
					}
				}
				if (curReadMode == Read_Mode_Drag_Selection) {
					updateCurSelectArea();
				}
				this.invalidate();
				if (refreshView != null && isMagnifier) {
					refreshView.refreshView();
					magnifier.setVisibility(VISIBLE);
					magnifier.moveTo(curTouchX, curTouchY);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (refreshView != null && isMagnifier) {
					magnifier.moveTo(curTouchX, curTouchY);
					magnifier.setVisibility(GONE);
					isMagnifier = false;
				}
				// 已经选择了文字，在选区旁弹出操作框
				if (curReadMode == Read_Mode_Selection
						|| curReadMode == Read_Mode_Drag_Selection) {
					// For a selection starting on row 0 or 1 the popup opens below the end char;
					// otherwise it opens above the start char. It is centred between the two
					// chars' left edges and shifted 90dp left.
					if (startSelectWord.getRow() < 2) {
						ActivityMain.getInstance().popWinSelectionBelow.dismiss();
						ActivityMain.getInstance().popWinSelectionBelow
								.showAtLocation(this,
										Gravity.NO_GRAVITY,
										(int) (endSelectWord.getL() + startSelectWord
												.getL()) / 2
												- ScreenUtils.dp2px(90), (int) endSelectWord
												.getT() + FONT_SIZE + ScreenUtils.dp2px(10));
					} else {
						ActivityMain.getInstance().popWinSelectionAbove.dismiss();
						ActivityMain.getInstance().popWinSelectionAbove
								.showAtLocation(this,
										Gravity.NO_GRAVITY,
										(int) (endSelectWord.getL() + startSelectWord
												.getL()) / 2
												- ScreenUtils.dp2px(90), (int) startSelectWord
												.getT() - ScreenUtils.dp2px(65));
					}
					
						
				}
				// 当前没有选中文字也没有拖动手柄，检查是否点中了批注、原文或笔记
				else if (curReadMode == Read_Mode_Normal) {
					// On a plain tap, marker bitmaps are checked before underlines. A marker
					// char's id is parsed as an index into the activity's annotation or
					// original-text list, and that entry is shown in an OriginTextFragment. The
					// break then skips the underline checks and the movement test below.
					BeautifulChar beautifulChar = checkTouchAnnotationChar(
							curTouchX, curTouchY);
					if (beautifulChar != null) {

						OriginTextFragment annotationText = new OriginTextFragment();
						int id = Integer.parseInt(beautifulChar.getId());
						annotationText.setText(ActivityMain.getInstance().analyseAnnotationList.get(id));
						FragmentManager fm = ActivityMain.getInstance()
								.getSupportFragmentManager();
						annotationText.show(fm, "");
						donotHandleClickAction = true;
						break;
					} else {
						beautifulChar = checkTouchOriginalChar(curTouchX,
								curTouchY);
						if (beautifulChar != null) {
							OriginTextFragment originFragment = new OriginTextFragment();
							int id = Integer.parseInt(beautifulChar.getId());
							originFragment.setText(ActivityMain.getInstance().analyseOriginList.get(id));
							FragmentManager fm = ActivityMain.getInstance()
									.getSupportFragmentManager();
							originFragment.show(fm, "");
							donotHandleClickAction = true;
							break;
						}
					}
					// 判断当前点击的有没有在某个注释的区域里
					UnderLine annotation = checkAnnotationTouched();
					if (annotation != null) {
						donotHandleClickAction = true;
						// An underline without notes gets the add and delete popup near the tapped
						// char: below it on rows 0 and 1, above it otherwise. An underline with
						// notes opens AnnotationDialog instead.
						if (annotation.getNotes() == null
								|| annotation.getNotes().size() == 0) {
							// 笔记为空，添加，删除
							BeautifulChar beautifulChar2 = calcClosestWordRight(curTouchX,
									curTouchY);
							if (beautifulChar2.getRow() < 2) {
								ActivityMain.getInstance().popWinUnderLineBelow.dismiss();
								ActivityMain.getInstance().popWinUnderLineBelow
										.showAtLocation(
												this,
												Gravity.NO_GRAVITY,
												(int) (beautifulChar2.getL() - ScreenUtils.dp2px(125)),
												(int) (beautifulChar2.getT() + FONT_SIZE + ScreenUtils.dp2px(10)));
							} else {
								ActivityMain.getInstance().popWinUnderLineAbove.dismiss();
								ActivityMain.getInstance().popWinUnderLineAbove
										.showAtLocation(
												this,
												Gravity.NO_GRAVITY,
												(int) (beautifulChar2.getL() - ScreenUtils.dp2px(125)),
												(int) (beautifulChar2.getT() - ScreenUtils.dp2px(70)));
							}
							ActivityMain.getInstance().marshalViewPager.scrollDisabled();
						} else {
							// 笔记不为空，显示笔记
							curTouchAnnotation = annotation;
							annotationDialog = new AnnotationDialog(ActivityMain
									.getInstance());
							annotationDialog.setUnderLine(annotation);
							annotationDialog.initDialog();
						}
					} else {
						// A tap outside every underline re-enables the page scrolling that a
						// selection or popup disabled.
						ActivityMain.getInstance().marshalViewPager.scrollEnabled();
					}
				}
				// 手指移动超过5dp时不当作点击处理
				if(Math.abs(ScreenUtils.px2dp(actionDownX-curTouchX))>5||Math.abs(ScreenUtils.px2dp(actionDownY-curTouchY))>5){
					donotHandleClickAction = true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * These static setters apply the magnifier and the refresh callback to every ReaderTextView.
	 */
	public static void setMagnifierView(MagnifierView magnifier) {
		ReaderTextView.magnifier = magnifier;
	}

	public static void setRefreshView(onRefreshView refreshView) {
		ReaderTextView.refreshView = refreshView;
	}

	/**
	 * Toggles the bottom and top bars. It ignores clicks that onTouch marked as handled and any
	 * click within 500ms of the last handled one. The value passed to refreshLayoutTop depends on
	 * the bar state and on whether checkIsBookMarkPage finds a bookmark for the pager's current
	 * page.
	 */
	@Override
	public void onClick(View v) {
		long clickTime = System.currentTimeMillis();
		if (!donotHandleClickAction&&clickTime - lastClickTime > 500) {
			if (ActivityMain.getInstance().layout_bottom.getPaddingBottom() < 0) {
				ActivityMain.getInstance().refreshLayoutBottom(1, null);
				if (MarshalUtil.checkIsBookMarkPage(ActivityMain.getInstance().bigPageInfoList.get(ActivityMain.getInstance().marshalViewPager.getCurrentItem()))!=null) {
					ActivityMain.getInstance().refreshLayoutTop(1);
				} else {
					ActivityMain.getInstance().refreshLayoutTop(2);
				}
			} else {
				ActivityMain.getInstance().refreshLayoutBottom(2, null);
				if (MarshalUtil.checkIsBookMarkPage(ActivityMain.getInstance().bigPageInfoList.get(ActivityMain.getInstance().marshalViewPager.getCurrentItem()))!=null) {
					ActivityMain.getInstance().refreshLayoutTop(3);
				} else {
					ActivityMain.getInstance().refreshLayoutTop(4);
				}
			}
			lastClickTime = clickTime;
		}
	}
    
	/**
	 * On TEXTTYPE_MARSHAL pages only, draws a double box around the page's first char when that
	 * char starts a chapter. The char's id, without its first character, is compared with each
	 * chapter's getCharStart in VerticalCH mode or getCharEnStart in VerticalEN mode. With
	 * FONT_SIZE 56 the inner box runs from 20px left of the char to 52px right of it, and from the
	 * char top to 5dp below its bottom. The outer box is 2dp larger on each side.
	 */
	public void drawRecf(Canvas canvas){
		long tempId = Integer.parseInt(MarshalTextList.get(0).getLines().get(0).getChars().get(0).getId().substring(1));
		if (bigPageInfo.getTextType() == BigPageInfo.TEXTTYPE_MARSHAL) {
			if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalCH) {
				for (int j = 0; j < ActivityMain.getInstance().chapters.getChapter().size(); j++) {
					
					if(tempId==ActivityMain.getInstance().chapters.getChapter().get(j).getCharStart()){
						BeautifulChar tempWord=MarshalTextList.get(0).getLines().get(0).getChars().get(0);
						float left=tempWord.getL()-0.357f*FONT_SIZE;
						float right=tempWord.getL()+0.929f*FONT_SIZE;
						float top=tempWord.getT();
						float bottom=tempWord.getT()+FONT_SIZE;
						canvas.drawRect(left,top,right,bottom+ScreenUtils.dp2px(5),pageRecfPaint);
						canvas.drawRect(left-ScreenUtils.dp2px(2),tempWord.getT()-ScreenUtils.dp2px(2),right+ScreenUtils.dp2px(2),tempWord.getT()+FONT_SIZE+ScreenUtils.dp2px(7),pageRecfPaint);	
					}
				}
			} else if (ActivityMain.getInstance().novelReadProgress.getScanMode() == NovelReadProgress.ScanMode_VerticalEN) {
				for (int j = 0; j < ActivityMain.getInstance().chapters.getChapter().size(); j++) {
					if(tempId==ActivityMain.getInstance().chapters.getChapter().get(j).getCharEnStart()){
						BeautifulChar tempWord=MarshalTextList.get(0).getLines().get(0).getChars().get(0);
						float left=tempWord.getL()-0.357f*FONT_SIZE;
						float right=tempWord.getL()+0.929f*FONT_SIZE;
						float top=tempWord.getT();
						float bottom=tempWord.getT()+FONT_SIZE;
						canvas.drawRect(left,top,right,bottom+ScreenUtils.dp2px(5),pageRecfPaint);
						canvas.drawRect(left-ScreenUtils.dp2px(2),tempWord.getT()-ScreenUtils.dp2px(2),right+ScreenUtils.dp2px(2),tempWord.getT()+FONT_SIZE+ScreenUtils.dp2px(7),pageRecfPaint);
					}
				}
			}
		}
	}

	public BigPageInfo getBigPageInfo() {
		return bigPageInfo;
	}

	/**
	 * Entry point for a page: it stores the info, then loads and lays out the page's JSON file.
	 * The info must be stored first, because calcLocations reads its text type.
	 */
	public void setBigPageInfo(BigPageInfo bigPageInfo) {
		this.bigPageInfo = bigPageInfo;
		try {
			loadJson(bigPageInfo.getFileName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getFONT_SIZE() {
		return FONT_SIZE;
	}

	/**
	 * Changes the size for every page and for the shared text paint. Pages already laid out keep
	 * the positions and marker bitmaps computed with the old size.
	 */
	public static void setFONT_SIZE(int fontSize) {
		FONT_SIZE = fontSize;
		wordPaint.setTextSize(FONT_SIZE);
	}

	public static void setLeftPadding(float leftPadding) {
		ReaderTextView.leftPadding = leftPadding;
	}

	public static void setContentWidth(float contentWidth) {
		ReaderTextView.contentWidth = contentWidth;
	}

	public static float getTopPadding() {
		return topPadding;
	}

	public static void setTopPadding(float topPadding) {
		ReaderTextView.topPadding = topPadding;
	}

	public static float getContentHeight() {
		return contentHeight;
	}

	public static void setContentHeight(float contentHeight) {
		ReaderTextView.contentHeight = contentHeight;
	}

}
