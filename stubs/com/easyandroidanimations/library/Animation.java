// Stand-in for EasyAndroidAnimations (com.easyandroidanimations.library): base of the view animations,
// built on android.animation.ObjectAnimator.
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public abstract class Animation {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_UP = 3;
    public static final int DIRECTION_DOWN = 4;

    protected final View view;
    protected long duration = 500;
    protected TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    protected int direction = DIRECTION_LEFT;
    protected AnimationListener listener;

    protected Animation(View view) {
        this.view = view;
    }

    public abstract void animate();

    /** Starts anim over time ms; when it ends, runs end (may be null) and then tells the listener. */
    protected void start(Animator anim, long time, final Runnable end) {
        anim.setDuration(time);
        anim.setInterpolator(interpolator);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) {
                    end.run();
                }
                if (listener != null) {
                    listener.onAnimationEnd(Animation.this);
                }
            }
        });
        anim.start();
    }

    /** Slides view by the direction: to the offset (out) or from it (in). */
    protected ObjectAnimator slide(boolean in) {
        boolean horizontal = direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT;
        float size = horizontal ? view.getWidth() : view.getHeight();
        float off = direction == DIRECTION_LEFT || direction == DIRECTION_UP ? -size : size;
        return ObjectAnimator.ofFloat(view, horizontal ? View.TRANSLATION_X : View.TRANSLATION_Y,
                in ? off : 0f, in ? 0f : off);
    }
}
