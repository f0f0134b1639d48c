package com.midevo.ieileen.app.manuscript.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Manuscript page with pinch zoom and drag. The whole state is the image matrix, so a matrix copied
 * from another ZoomImageView (setImageMatrix) is kept and used by later gestures.
 * Zoom 1 fits the image into the view; setZoom and pinching are relative to that fit.
 * While the image can still pan in a direction, canScrollHorizontally tells the pager so, and the
 * pager leaves that drag to this view.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF rect = new RectF();
    private float pendingZoom;
    private int pendingDx, pendingDy;
    private boolean sizeChanged;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private OnClickListener onClickListener;
    private OnDragListener onDragListener;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onClickListener != null) {
                    onClickListener.onClick(ZoomImageView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleGestureDetector.isInProgress() || !isReady()) {
                    return false;
                }
                matrix.set(getImageMatrix());
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                if (onDragListener != null) {
                    onDragListener.onDragListener(ZoomImageView.this);
                }
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!isReady()) {
                    return false;
                }
                matrix.set(getImageMatrix());
                float scale = getScale();
                float fitScale = getFitScale();
                float target = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        fitImage();
        applyPending();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Zoom relative to the fitted image, about the centre of the view. Kept until the view has a
     * size if it has none yet.
     */
    public void setZoom(float zoom) {
        if (!isReady()) {
            pendingZoom = zoom;
            return;
        }
        matrix.set(getImageMatrix());
        float factor = getFitScale() * zoom / getScale();
        matrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    /**
     * Moves the image by (dx, dy), limited to the image edges: a large negative dx shows the right
     * end of a wide image.
     */
    public void setTranslate(int dx, int dy) {
        if (!isReady()) {
            pendingDx += dx;
            pendingDy += dy;
            return;
        }
        matrix.set(getImageMatrix());
        matrix.postTranslate(dx, dy);
        applyMatrix();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeChanged = true;
    }

    /**
     * The image is fitted again here rather than in onSizeChanged: ImageView takes an image matrix
     * into use only once its frame is set, which is after onSizeChanged.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sizeChanged) {
            sizeChanged = false;
            fitImage();
            applyPending();
        }
    }

    /**
     * Applies a zoom and translation that arrived before the view had both an image and a size.
     */
    private void applyPending() {
        if (!isReady()) {
            return;
        }
        if (pendingZoom > 0) {
            setZoom(pendingZoom);
            pendingZoom = 0;
        }
        if (pendingDx != 0 || pendingDy != 0) {
            setTranslate(pendingDx, pendingDy);
            pendingDx = 0;
            pendingDy = 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A pinch belongs to this view, the pager must not take it as a page swipe.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isReady() || getVisibility() != VISIBLE) {
            return false;
        }
        RectF r = getImageRect(getImageMatrix());
        if (direction < 0) {
            return r.left < -0.5f;
        }
        return r.right > getWidth() + 0.5f;
    }

    private boolean isReady() {
        return getDrawable() != null && getWidth() > 0 && getHeight() > 0;
    }

    private void fitImage() {
        if (!isReady()) {
            return;
        }
        Drawable d = getDrawable();
        float fitScale = getFitScale();
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fitScale) / 2f,
                (getHeight() - d.getIntrinsicHeight() * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private float getFitScale() {
        Drawable d = getDrawable();
        return Math.min((float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight());
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageRect(Matrix m) {
        Drawable d = getDrawable();
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the image on screen: centred along an axis where it is smaller than the view, edge to
     * edge where it is larger. Then shows it.
     */
    private void applyMatrix() {
        RectF r = getImageRect(matrix);
        float dx = 0, dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    public interface OnClickListener {
        void onClick(ZoomImageView zoomImageView);
    }

    public interface OnDragListener {
        void onDragListener(ZoomImageView zoomImageView);
    }
}
