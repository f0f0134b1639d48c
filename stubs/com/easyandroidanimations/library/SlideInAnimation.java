// Stand-in for EasyAndroidAnimations (com.easyandroidanimations.library): slides the view in from the direction.
package com.easyandroidanimations.library;

import android.view.View;

public class SlideInAnimation extends Animation {

    public SlideInAnimation(View view) {
        super(view);
    }

    public SlideInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public SlideInAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    @Override
    public void animate() {
        view.setVisibility(View.VISIBLE);
        start(slide(true), duration, null);
    }
}
