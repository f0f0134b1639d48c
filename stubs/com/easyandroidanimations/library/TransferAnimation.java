// Stand-in for EasyAndroidAnimations (com.easyandroidanimations.library): moves and scales the view onto
// the destination view; it ends there at the destination's size.
package com.easyandroidanimations.library;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class TransferAnimation extends Animation {
    private View destinationView;

    public TransferAnimation(View view) {
        super(view);
    }

    public TransferAnimation setDestinationView(View destinationView) {
        this.destinationView = destinationView;
        return this;
    }

    public TransferAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void animate() {
        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationOnScreen(from);
        destinationView.getLocationOnScreen(to);
        final int w = view.getWidth();
        final int h = view.getHeight();
        final int dw = destinationView.getWidth();
        final int dh = destinationView.getHeight();
        // Scaling keeps the view's centre, so the centre is what travels.
        final float tx = view.getTranslationX() + to[0] + dw / 2f - from[0] - w / 2f;
        final float ty = view.getTranslationY() + to[1] + dh / 2f - from[1] - h / 2f;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, tx),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, ty),
                ObjectAnimator.ofFloat(view, View.SCALE_X, w == 0 ? 1f : (float) dw / w),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, h == 0 ? 1f : (float) dh / h));
        start(set, duration, new Runnable() {
            @Override
            public void run() {
                // Trade the scale for the real size, keeping the view where it is drawn.
                view.setScaleX(1f);
                view.setScaleY(1f);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = dw;
                params.height = dh;
                view.setLayoutParams(params);
                view.setTranslationX(tx + (w - dw) / 2f);
                view.setTranslationY(ty + (h - dh) / 2f);
            }
        });
    }
}
