/*
 * Shows a card as two stacked ImageViews, a face image and a card back, and flips from the back to
 * the face with a horizontal flip animation. Each constructor adds the face first and the back
 * second so the back lies on top, hides the face, and builds one flip animation from the back to
 * the face. The isOpened flag records which side is showing; open and close swap the two views'
 * visibility and set the flag, and setVisibility re-applies that flag to the children.
 * startAnimation runs the flip and, when it ends, calls open, which fires the open listener before
 * the animation-end listener runs.
 */
package com.midevo.ieileen.app.divination.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.yapai.Pai;
import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FlipHorizontalToAnimation;

public class CardImageView extends RelativeLayout {
    private Pai pai; 
    private ImageView front;
    private ImageView background;
    private int frontImgResId;
    private boolean isOpened;
    private FlipHorizontalToAnimation animation;
    
    private OnOpenListener openListener;
    private OnAnimationEndListener onAnimationEndListener;
    
    
    /**
     * Flip length in milliseconds; setDuration also pushes a new value into the animation that the
     * constructor already built.
     */
    private long duration = 500;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        animation.setDuration(duration);
    }

    public CardImageView(Context context) {
        super(context, null);
        front = new ImageView(context, null);
        background = new ImageView(context, null);
        background.setImageResource(R.drawable.card_back);
        front.setVisibility(INVISIBLE);
        addView(front);
        addView(background);
        // The flip starts on the back view and ends showing the face view, at constant speed from
        // the linear interpolator.
        animation = new FlipHorizontalToAnimation(background).setFlipToView(front)
                .setInterpolator(new LinearInterpolator())
                .setDuration(duration);

    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // The same attrs go to both child ImageViews, so attributes set in XML are also read by
        // each face as well as by the container.
        front = new ImageView(context, attrs, 0);
        background = new ImageView(context, attrs, 0);
        background.setImageResource(R.drawable.card_back);
        front.setVisibility(INVISIBLE);
        addView(front);
        addView(background);
        animation = new FlipHorizontalToAnimation(background).setFlipToView(front)
                .setInterpolator(new LinearInterpolator())
                .setDuration(500);

    }

    /**
     * Needs Lollipop because it calls the four-argument View and ImageView constructors; the style
     * resource is passed as 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        front = new ImageView(context, attrs, defStyleAttr, 0);
        background = new ImageView(context, attrs, defStyleAttr, 0);
        background.setImageResource(R.drawable.card_back);
        front.setVisibility(INVISIBLE);
        addView(front);
        addView(background);
        animation = new FlipHorizontalToAnimation(background).setFlipToView(front)
                .setInterpolator(new LinearInterpolator())
                .setDuration(duration);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        front = new ImageView(context, attrs, defStyleAttr, defStyleRes);
        background = new ImageView(context, attrs, defStyleAttr, defStyleRes);
        background.setImageResource(R.drawable.card_back);
        front.setVisibility(INVISIBLE);
        addView(front);
        addView(background);
        animation = new FlipHorizontalToAnimation(background).setFlipToView(front)
                .setInterpolator(new LinearInterpolator())
                .setDuration(duration);
    }

    public OnOpenListener getOpenListener() {
        return openListener;
    }

    public void setOpenListener(OnOpenListener openListener) {
        this.openListener = openListener;
    }

    public OnAnimationEndListener getOnAnimationEndListener() {
        return onAnimationEndListener;
    }

    public CardImageView setOnAnimationEndListener(OnAnimationEndListener onAnimationEndListener) {
        this.onAnimationEndListener = onAnimationEndListener;
        return this;
    }

    @Override
    public void setVisibility(int visibility) {
        // After the container's own visibility changes, the children are reset from isOpened, so a
        // card marked opened shows its face and hides its back whatever state the children were
        // left in.
        super.setVisibility(visibility);
        if (isOpened) {
            front.setVisibility(VISIBLE);
            background.setVisibility(INVISIBLE);
        } else {
            front.setVisibility(INVISIBLE);
            background.setVisibility(VISIBLE);
        }
        
    }

    public ImageView getFront() {
        return front;
    }

    /**
     * Only replaces the field: the child added in the constructor and the view the flip animation
     * targets stay the same, while open, close and setScaleType act on the new one.
     */
    public void setFront(ImageView front) {
        this.front = front;
    }

    public int getFrontImgResId() {
        return frontImgResId;
    }
    
    /**
     * Keeps the resource id so callers can read back which face image was set.
     */
    public void setFrontImage(int resId){
        frontImgResId = resId;
        front.setImageResource(resId);
    }

    public ImageView getMBackground() {
        return background;
    }

    public void setBackground(ImageView background) {
        this.background = background;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Sets only the flag without touching the children; the visible side follows it on the next
     * setVisibility call.
     */
    public void setOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public FlipHorizontalToAnimation startAnimation() {
        // The listener is replaced on each call, so repeated calls do not stack callbacks; at the
        // end open shows the face and marks the card opened.
        animation.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                open();
                if (onAnimationEndListener != null) {
                    onAnimationEndListener.onEnd();
                }
            }
        });
        // An already opened card is not flipped again, but the animation object is still returned
        // and no end callback fires in that case.
        if (!isOpened) {
            animation.animate();
        }
        return animation;
    }

    /**
     * Ends in the same state as a finished flip, so it can also show the face at once without
     * animating.
     */
    public void open() {
        front.setVisibility(VISIBLE);
        background.setVisibility(INVISIBLE);
        isOpened = true;
        if (openListener != null) {
            openListener.onOpen();
        }

    }

    /**
     * Notifies no listener; it only turns the card back side up again.
     */
    public void close() {
        front.setVisibility(INVISIBLE);
        background.setVisibility(VISIBLE);
        isOpened = false;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        front.setScaleType(scaleType);
        background.setScaleType(scaleType);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnAnimationEndListener {
        void onEnd();
    }
}
