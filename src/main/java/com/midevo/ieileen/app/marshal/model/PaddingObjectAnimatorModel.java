/*
 * Exposes a View's top and bottom padding as int properties. Each setter records the value and
 * applies it to the view while keeping the other three paddings.
 */
package com.midevo.ieileen.app.marshal.model;

import android.view.View;

public class PaddingObjectAnimatorModel {

	private View view;
	private int topPadding;
	private int bottomPadding;

	public PaddingObjectAnimatorModel(View view) {
		this.view = view;
	}

	/**
	 * Returns the last value set here, not the view's actual padding, so it reads 0 until
	 * setTopPadding is first called.
	 */
	public int getTopPadding() {
		return this.topPadding;
	}

	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
		this.view.setPadding(this.view.getPaddingLeft(), topPadding,
				this.view.getPaddingRight(), this.view.getPaddingBottom());
	}

	public void setBottomPadding(int bottomPadding) {
		this.bottomPadding = bottomPadding;

		this.view.setPadding(this.view.getPaddingLeft(),
				this.view.getPaddingTop(), this.view.getPaddingRight(),
				bottomPadding);
	}

	public int getBottomPadding() {
		return this.bottomPadding;
	}

}
