// Stand-in for EasyAndroidAnimations (com.easyandroidanimations.library): slides the view out toward the direction, then hides it.
package com.easyandroidanimations.library;

import android.view.View;

public class SlideOutAnimation extends Animation {

    public SlideOutAnimation(View view) {
        super(view);
    }

    public SlideOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public SlideOutAnimation setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    @Override
    public void animate() {
        start(slide(false), duration, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
            }
        });
    }
}
