// Stand-in for Google Maps' GoogleMap: camera, markers and click listeners over a plain view (Mercator projection around the camera target, markers as dots with titles; drag pans, a tap clicks).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private View mView;

	GoogleMap() {
	}

	View createView(Context context) {
		mView = new MapView(context);
		return mView;
	}

	public final CameraPosition getCameraPosition() {
		return mCamera;
	}

	public final void moveCamera(CameraUpdate update) {
		// Any zoom is kept as given; Google Maps clamps it between the map's minimum and maximum
		// zoom levels.
		setCamera(new CameraPosition(update.target, update.zoom));
	}

	public final Marker addMarker(MarkerOptions options) {
		// No position check here, unlike Google Maps, which throws IllegalArgumentException for a
		// marker without one.
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		invalidate();
		return marker;
	}

	public final void clear() {
		mMarkers.clear();
		invalidate();
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	private void setCamera(CameraPosition camera) {
		mCamera = camera;
		invalidate();
	}

	private void invalidate() {
		if (mView != null)
			mView.invalidate();
	}

	private class MapView extends View {
		private final float density = getResources().getDisplayMetrics().density;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float downX, downY, lastX, lastY;
		private boolean moved;

		MapView(Context context) {
			super(context);
			setBackgroundColor(0xFFE9E5DC);
			paint.setTextSize(13 * density);
		}

		/** Pixel position of a point in the whole world drawn at the camera zoom (256 dp tiles). */
		private double[] world(LatLng p) {
			double size = 256 * density * Math.pow(2, mCamera.zoom);
			double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
			return new double[] {(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size, size};
		}

		private float[] toScreen(LatLng p) {
			double[] w = world(p), c = world(mCamera.target);
			return new float[] {(float) (w[0] - c[0]) + getWidth() / 2f, (float) (w[1] - c[1]) + getHeight() / 2f};
		}

		private LatLng fromScreen(float x, float y) {
			double[] c = world(mCamera.target);
			double wx = c[0] + x - getWidth() / 2f, wy = c[1] + y - getHeight() / 2f;
			return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / c[2])))), wx / c[2] * 360 - 180);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (Marker marker : mMarkers) {
				float[] p = toScreen(marker.getPosition());
				paint.setColor(Color.RED);
				canvas.drawCircle(p[0], p[1], 7 * density, paint);
				if (marker.getTitle() != null) {
					paint.setColor(Color.DKGRAY);
					canvas.drawText(marker.getTitle(), p[0] + 10 * density, p[1] + 5 * density, paint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				moved |= Math.hypot(x - downX, y - downY) > 8 * density;
				if (moved) {
					setCamera(new CameraPosition(fromScreen(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY)), mCamera.zoom));
					lastX = x;
					lastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!moved)
					click(x, y);
				break;
			}
			return true;
		}

		/** The topmost marker within reach of the tap gets the click; elsewhere the map does. */
		private void click(float x, float y) {
			for (int i = mMarkers.size() - 1; i >= 0; i--) {
				float[] p = toScreen(mMarkers.get(i).getPosition());
				if (Math.hypot(p[0] - x, p[1] - y) <= 20 * density) {
					if (mMarkerClickListener != null)
						mMarkerClickListener.onMarkerClick(mMarkers.get(i));
					return;
				}
			}
			if (mMapClickListener != null)
				mMapClickListener.onMapClick(fromScreen(x, y));
		}
	}
}
