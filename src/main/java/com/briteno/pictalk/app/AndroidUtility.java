package com.briteno.pictalk.app;

import android.graphics.Point;

public class AndroidUtility {
	/** Screen size in pixels, set by ImApp.initApplicationUI(). */
	public static Point displaySize = new Point();
}
