/*
 * Frame layout that reports where each touch gesture starts and ends to a single listener, then
 * passes the event on to its children as usual.
 */
package com.briteno.pictalk.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

	public interface OnTouchListener {
		void onTouch();
		void onRelease();
	}

	private OnTouchListener onTouchListener;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public void setTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// ACTION_DOWN calls onTouch and ACTION_UP calls onRelease; moves and cancels call neither.
		// A listener must be set before the first touch, since it is called directly.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchListener.onTouch();
				break;
			case MotionEvent.ACTION_UP:
				onTouchListener.onRelease();
				break;
		}
		return super.dispatchTouchEvent(event);
	}
}
