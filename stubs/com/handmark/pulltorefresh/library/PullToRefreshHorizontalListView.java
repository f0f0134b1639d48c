// Stand-in for the PullToRefresh fork's PullToRefreshHorizontalListView: pull-to-refresh around a
// HorizontalListView; pulling past the left edge refreshes "down", past the right edge "up".
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshHorizontalListView extends PullToRefreshBase<HorizontalListView> {

    public PullToRefreshHorizontalListView(Context context) {
        super(context);
    }

    public PullToRefreshHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HorizontalListView createRefreshableView(Context context, AttributeSet attrs) {
        return new HorizontalListView(context, attrs);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().atStart();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return getRefreshableView().atEnd();
    }
}
