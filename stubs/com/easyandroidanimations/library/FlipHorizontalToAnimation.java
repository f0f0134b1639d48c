// Stand-in for EasyAndroidAnimations (com.easyandroidanimations.library): turns the view away about its
// vertical axis, swaps it for the flip-to view and turns that one in.
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public class FlipHorizontalToAnimation extends Animation {
    private View flipToView;

    public FlipHorizontalToAnimation(View view) {
        super(view);
    }

    public FlipHorizontalToAnimation setFlipToView(View flipToView) {
        this.flipToView = flipToView;
        return this;
    }

    public FlipHorizontalToAnimation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public FlipHorizontalToAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public FlipHorizontalToAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public FlipHorizontalToAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void animate() {
        final float angle = direction == DIRECTION_RIGHT ? -90f : 90f;
        ObjectAnimator out = ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0f, angle);
        out.setDuration(duration / 2);
        out.setInterpolator(interpolator);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                view.setRotationY(0f);
                flipToView.setRotationY(-angle);
                flipToView.setVisibility(View.VISIBLE);
                start(ObjectAnimator.ofFloat(flipToView, View.ROTATION_Y, -angle, 0f),
                        duration - duration / 2, null);
            }
        });
        out.start();
    }
}
