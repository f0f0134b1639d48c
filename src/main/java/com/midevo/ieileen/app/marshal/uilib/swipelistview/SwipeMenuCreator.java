/*
 * Single-method callback that is handed a SwipeMenu to work on.
 */
package com.midevo.ieileen.app.marshal.uilib.swipelistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
