/*
 * Draws its drawable cropped to a circle, replacing ImageView's own drawing. The picture is turned
 * into a BitmapShader scaled to cover the view and centred, then drawn as a filled circle inside
 * the border. A white ring of borderWidth is drawn on top when the width is above 0. Drawables
 * that are not bitmaps are drawn into a new bitmap on every draw.
 */
package com.briteno.pictalk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture cropped to a circle, with an optional border ring.
 */
public class CircularImageView extends ImageView {

	/**
	 * The border also shrinks the picture circle by this many pixels.
	 */
	private int borderWidth = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		// Nothing is drawn while there is no drawable or the view has no size yet.
		if (d == null || w == 0 || h == 0)
			return;
		Bitmap bmp;
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			bmp = ((BitmapDrawable) d).getBitmap();
		} else {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bmp));
		}
		// centre-crop the bitmap into the view
		float scale = Math.max((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		// The larger scale makes the bitmap cover the view. For example, a 200x100 bitmap in a
		// 100x100 view gets scale max(0.5, 1) = 1 and x offset (100 - 200) / 2 = -50.
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bmp.getWidth() * scale) / 2f, (h - bmp.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);

		float radius = Math.min(w, h) / 2f;
		canvas.drawCircle(w / 2f, h / 2f, radius - borderWidth, paint);
		if (borderWidth > 0)
			canvas.drawCircle(w / 2f, h / 2f, radius - borderWidth / 2f, borderPaint);
	}
}
