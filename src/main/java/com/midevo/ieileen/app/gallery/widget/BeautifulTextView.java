/*
 * Draws text whose every character already carries its own position. onDraw walks paragraphs, then
 * lines, then characters, and draws each one at its left and top offsets, which are converted from
 * dp with MyUtils.dip2px. setParagraphList stores the list and sizes any WRAP_CONTENT dimension
 * from those offsets and the dp text size, then asks for layout and a redraw. setTextSize keeps
 * the dp value for sizing and the pixel value for drawing, so it should be called before
 * setParagraphList; otherwise the sizing uses a text size of 0.
 */
package com.midevo.ieileen.app.gallery.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.midevo.ieileen.app.gallery.object.BeautifulChar;
import com.midevo.ieileen.app.gallery.object.BeautifulLine;
import com.midevo.ieileen.app.gallery.object.BeautifulParagraph;
import com.midevo.ieileen.app.gallery.util.MyUtils;

import java.util.List;

public class BeautifulTextView extends View{
    private float textSize;
    private float textSizeInPx;
    private List<BeautifulParagraph> paragraphList;
    /**
     * One Paint is shared by every instance of this view, so onDraw sets its colour and size again
     * on each pass rather than relying on earlier state.
     */
    public static Paint paint = new Paint();

    public BeautifulTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BeautifulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeautifulTextView(Context context) {
        super(context);
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // The pixel size is cached here because onDraw uses it for every character on every frame.
        textSizeInPx = MyUtils.dip2px(getContext(), textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paragraphList != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSizeInPx);
            for (int i = 0; i < paragraphList.size(); i++) {
                BeautifulParagraph paragraph = paragraphList.get(i);
                for (int j = 0; j < paragraph.getLines().size(); j++) {
                    BeautifulLine line = paragraph.getLines().get(j);
                    for (int k = 0; k < line.getChars().size(); k++) {
                        BeautifulChar c = line.getChars().get(k);
                        // drawText takes a baseline, not a top, so the y value is the character's
                        // top offset in pixels plus the text size in pixels, which puts the glyph
                        // below its top offset.
                        canvas.drawText(c.getC()
                                , MyUtils.dip2px(this.getContext(), c.getL()), MyUtils.dip2px(this.getContext(), c.getT()) + textSizeInPx , paint);
                    }
                }
            }
        }
    }

    public List<BeautifulParagraph> getParagraphList() {
        return paragraphList;
    }

    public void setParagraphList(List<BeautifulParagraph> paragraphList) {
        this.paragraphList = paragraphList;
        if (paragraphList != null) {
            // The list, its last paragraph and that paragraph's last line must each be non-empty,
            // otherwise index -1 throws. The height is taken from that last character, the width
            // from the rightmost character of any line.
            int lastParagraphPos = paragraphList.size() - 1;
            int lastLinePos = paragraphList.get(lastParagraphPos).getLines().size() - 1;
            int lastCharPos = paragraphList.get(lastParagraphPos).getLines().get(paragraphList.get(lastParagraphPos).getLines().size() - 1).getChars().size() - 1;
            // getLayoutParams() is dereferenced directly, so the view must already have layout
            // params, for example from being inflated into a parent, before a list is set.
            if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Example: a last character with top 40 and a text size of 16 gives 40 + 16 + 2 =
                // 58 dp, which is then converted to pixels.
                this.getLayoutParams().height = MyUtils.dip2px(getContext(), paragraphList.get(lastParagraphPos).getLines().get(lastLinePos).getChars().get(lastCharPos).getT() + textSize + 2);
            }
            if (this.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                float right = 0;
                for (BeautifulParagraph paragraph : paragraphList)
                    for (BeautifulLine line : paragraph.getLines())
                        for (BeautifulChar c : line.getChars()) right = Math.max(right, c.getL());
                // Each character is counted as textSize wide. A rightmost left offset of 120 with
                // a size of 16 gives 136 dp.
                this.getLayoutParams().width = MyUtils.dip2px(getContext(), right + textSize);
            }
        }
        // requestLayout applies the changed layout params, and invalidate redraws even when the
        // size stays the same or the list is null.
        requestLayout();
        invalidate();
    }

    public float getTextSizeInPx() {
        return textSizeInPx;
    }
}
