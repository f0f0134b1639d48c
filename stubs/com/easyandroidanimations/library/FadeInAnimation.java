// Stand-in for EasyAndroidAnimations (com.easyandroidanimations.library): shows the view and fades it in.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class FadeInAnimation extends Animation {

    public FadeInAnimation(View view) {
        super(view);
    }

    public FadeInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public void animate() {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        start(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f), duration, null);
    }
}
