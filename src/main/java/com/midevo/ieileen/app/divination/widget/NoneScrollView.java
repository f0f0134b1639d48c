/*
 * A ScrollView whose drag scrolling is blocked: dispatchTouchEvent records the Y of each down
 * event and swallows any move whose Y differs from it. Down, up and all other events still go
 * through the normal ScrollView dispatch.
 */
package com.midevo.ieileen.app.divination.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NoneScrollView extends ScrollView {
	private float downY;
	public NoneScrollView(Context context) {
		super(context);
	}

	public NoneScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoneScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NoneScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			downY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float distance = ev.getY()-downY;
			// Returning true without calling super hides the move from the ScrollView and its
			// children, so any nonzero change in Y stops the scroll.
			if (Math.abs(distance)>0) {
				return true;
            }
			break;
		}
		case MotionEvent.ACTION_UP:{
			break;
		}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

}
