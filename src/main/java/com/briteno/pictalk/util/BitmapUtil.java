/*
 * Static helpers for photo files: decoding, reading the EXIF rotation, scaling, and writing a
 * bitmap as JPEG, with failures logged through LogCleaner.
 */
package com.briteno.pictalk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

public class BitmapUtil {

	public static Bitmap getBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** Rotation in degrees from the file's EXIF orientation; 0 when none. */
	public static int getImageOrientation(String path) {
		try {
			// A missing tag defaults to normal, and mirrored or transposed values fall through, so
			// both give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			// When the EXIF data cannot be read, the error is logged and 0 is returned, so callers
			// do not rotate.
			LogCleaner.error("BitmapUtil", "no exif: " + path, e);
		}
		return 0;
	}

	public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/** Writes the bitmap as JPEG, creating the folder; false on failure. */
	public static boolean writeBmpToFile(Bitmap bmp, String path) {
		File file = new File(path);
		// The result of mkdirs is not checked; a missing folder shows up as an IOException on
		// open, which returns false.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		// The JPEG is compressed fully in memory at quality 90 first, so a compress failure
		// returns false before the file is opened.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes))
			return false;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes.toByteArray());
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			LogCleaner.error("BitmapUtil", "write failed: " + path, e);
			return false;
		}
	}
}
