package com.briteno.pictalk.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture list's ListView: pull to refresh from PullToRefreshListView. Its callers set no
 * load-more listener, so no load is ever running and onLoadMoreComplete() has nothing to end.
 */
public class PullAndLoadListView extends PullToRefreshListView {

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onLoadMoreComplete() {
	}
}
