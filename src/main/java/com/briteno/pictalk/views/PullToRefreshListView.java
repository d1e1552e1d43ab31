/*
 * Touches drive a three-state machine. onTouchEvent records where a pull starts, setBand turns
 * half the drag into extra top padding held in mPull, and dispatchDraw writes a label centered in
 * that padding. A release past mBandHeight switches to REFRESHING and calls the listener. While
 * refreshing, every touch goes straight to ListView, so the owner must call onRefreshComplete() to
 * collapse the band and allow the next pull.
 */
package com.briteno.pictalk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.briteno.pictalk.R;

/**
 * A ListView that, pulled down at its top beyond a threshold and released, calls
 * OnRefreshListener.onRefresh() and shows a "refreshing" band until onRefreshComplete().
 * The band is drawn in the top padding, not as a header view, so adapter positions stay as they are.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0, PULLING = 1, REFRESHING = 2;

	private OnRefreshListener mOnRefreshListener;
	private int mState = IDLE;
	/**
	 * The Y where a pull may start, or -1 when the list was not at its top; any negative value
	 * means no pull is armed.
	 */
	private float mDownY = -1;
	private int mPull;
	private final int mBandHeight;
	/**
	 * Captured once from the layout, so the band is always added to the original padding rather
	 * than to a padding that already holds the band.
	 */
	private final int mBasePaddingTop;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mBandHeight = (int) (56 * density);
		mBasePaddingTop = getPaddingTop();
		mTextPaint.setTextSize(14 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(0xFF777777);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mState = IDLE;
		setBand(0);
	}

	private boolean isAtTop() {
		// The list counts as fully scrolled up when the first child's top has reached the base
		// padding; with no children it also counts as at top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= mBasePaddingTop);
	}

	private void setBand(int height) {
		mPull = height;
		setPadding(getPaddingLeft(), mBasePaddingTop + height, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == REFRESHING || mOnRefreshListener == null)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0 && isAtTop())
				mDownY = ev.getY();
			if (mDownY >= 0 && ev.getY() > mDownY && isAtTop()) {
				mState = PULLING;
				// Half the drag distance: with density 2, mBandHeight is 112 px, so the finger
				// must travel 224 px below mDownY to reach it.
				setBand((int) ((ev.getY() - mDownY) / 2));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			if (mState == PULLING) {
				// The ListView already saw the down event, so it gets a cancel instead of the up,
				// and the release does not reach it as a tap or fling.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				// A cancel never refreshes, even when the band is past the threshold.
				if (mPull >= mBandHeight && ev.getAction() == MotionEvent.ACTION_UP) {
					mState = REFRESHING;
					setBand(mBandHeight);
					mOnRefreshListener.onRefresh();
				} else {
					onRefreshComplete();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mPull > 0) {
			int textResId = mState == REFRESHING ? R.string.ptr_refreshing
					: mPull >= mBandHeight ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh;
			canvas.drawText(getContext().getString(textResId), getWidth() / 2f, mBasePaddingTop + mPull / 2f, mTextPaint);
		}
	}
}
