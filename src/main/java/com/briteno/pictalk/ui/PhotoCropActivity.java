/*
 * Loads a photo, either through the content resolver or as a file, and turns file photos upright
 * from their EXIF orientation. It cuts the centred square and shows it. On crop, it writes the
 * square as JPEG to a fixed file under LOCAL_PATH and returns that path. If the photo cannot be
 * loaded, the activity shows a toast and finishes without a result.
 */
package com.briteno.pictalk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.BitmapUtil;

import java.io.InputStream;

/**
 * Crops the photo of extra "photoPath" (a path, a file:///mnt/sdcard/ URI or a content URI) to its centre
 * square and returns the written file as "croppedPhotoPath". Back cancels.
 */
public class PhotoCropActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate before the buttons get their listeners, so onClick always finds it.
	 */
	Bitmap croppedBmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_crop);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.crop_photo));

		Bitmap bmp = loadPhoto(getIntent().getStringExtra("photoPath"));
		if (bmp == null) {
			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
			finish();
			return;
		}
		// The square side is the shorter edge. For example, 4000x3000 gives size 3000 at x offset
		// 500, y offset 0.
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		croppedBmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - size) / 2, (bmp.getHeight() - size) / 2, size, size);
		((ImageView) findViewById(R.id.imgPhoto)).setImageBitmap(croppedBmp);
		findViewById(R.id.btnCrop).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	private Bitmap loadPhoto(String photoPath) {
		if (photoPath == null)
			return null;
		// The stream is closed in finally, and any failure yields null, so onCreate shows a toast
		// and finishes.
		if (photoPath.startsWith("content:")) {
			try {
				InputStream in = getContentResolver().openInputStream(Uri.parse(photoPath));
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// callers turn paths under the external storage into file:///mnt/sdcard/...
		String path = photoPath.startsWith("file://") ? photoPath.substring(7) : photoPath;
		// "/mnt/sdcard" is 11 characters, so substring(11) keeps the slash. For example,
		// "/mnt/sdcard/DCIM/a.jpg" becomes the storage directory + "/DCIM/a.jpg".
		if (path.startsWith("/mnt/sdcard/"))
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(11);
		Bitmap bmp = BitmapUtil.getBitmapFromFile(path);
		// Orientation is read only after a successful decode, so a null bitmap skips rotation and
		// is returned as null.
		int ori = bmp == null ? 0 : BitmapUtil.getImageOrientation(path);
		if (ori != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(ori);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		return bmp;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCrop:
			// The file name is fixed, so each crop overwrites the previous one.
			String croppedPhotoPath = GlobalConstrants.LOCAL_PATH + "pictalk_crop.jpg";
			// If the write fails, the activity stays open so the user can try again or cancel.
			if (!BitmapUtil.writeBmpToFile(croppedBmp, croppedPhotoPath)) {
				GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("croppedPhotoPath", croppedPhotoPath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btnCancel:
			finish();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
