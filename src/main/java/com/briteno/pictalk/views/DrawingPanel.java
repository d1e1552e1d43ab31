package com.briteno.pictalk.views;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap stretched over the panel and draws the user's strokes and text stamps over it.
 * In text mode a tap stamps textToDraw at that point; otherwise a drag draws a line. Undo removes
 * the last stroke or stamp. The result is read through the panel's drawing cache.
 */
public class DrawingPanel extends View {

	public String textToDraw;
	public boolean isTextModeOn = false;

	private Bitmap mBitmap;
	private int mColor = Color.RED;
	private final ArrayList<Mark> mMarks = new ArrayList<Mark>();
	private final Rect mDst = new Rect();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** One stroke (path) or one text stamp (text at x, y), with its paint. */
	private static class Mark {
		Path path;
		String text;
		float x, y;
		Paint paint;
	}

	public DrawingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void colorChanged(int color) {
		mColor = color;
	}

	public void onClickUndo() {
		if (!mMarks.isEmpty()) {
			mMarks.remove(mMarks.size() - 1);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			mDst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mBitmap, null, mDst, mBitmapPaint);
		}
		for (Mark m : mMarks) {
			if (m.path != null)
				canvas.drawPath(m.path, m.paint);
			else
				canvas.drawText(m.text, m.x, m.y, m.paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		float density = getResources().getDisplayMetrics().density;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Mark m = new Mark();
			m.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			m.paint.setColor(mColor);
			if (isTextModeOn && textToDraw != null && textToDraw.length() > 0) {
				m.paint.setTextSize(28 * density);
				m.paint.setFakeBoldText(true);
				m.text = textToDraw;
				m.x = x;
				m.y = y;
			} else {
				m.paint.setStyle(Paint.Style.STROKE);
				m.paint.setStrokeWidth(6 * density);
				m.paint.setStrokeCap(Paint.Cap.ROUND);
				m.paint.setStrokeJoin(Paint.Join.ROUND);
				m.path = new Path();
				m.path.moveTo(x, y);
				m.path.lineTo(x + 0.1f, y);
			}
			mMarks.add(m);
			break;
		case MotionEvent.ACTION_MOVE:
			Mark last = mMarks.isEmpty() ? null : mMarks.get(mMarks.size() - 1);
			if (last != null && last.path != null)
				last.path.lineTo(x, y);
			break;
		default:
			return true;
		}
		invalidate();
		return true;
	}
}
