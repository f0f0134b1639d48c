/*
 * Single-method callback that implementers use to refresh their view.
 */
package com.midevo.ieileen.app.marshal.interf;

public interface onRefreshView {
	public void refreshView();
}
