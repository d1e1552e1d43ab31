/*
 * Renders the launcher at a 360 by 640 dp size with native graphics. It draws the window's decor
 * view into an ARGB bitmap and writes it as a PNG. The path comes from the pictalk.screen system
 * property, or target/start-screen.png if that is unset, and the absolute path is printed.
 */
package com.briteno.pictalk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briteno.pictalk.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (README): runs the launcher on the Robolectric host and saves a PNG of its first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
		// Idling lets queued layout and posted work finish, so the decor view has its final size
		// before it is drawn.
		idle();
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File(System.getProperty("pictalk.screen", "target/start-screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start screen saved to " + png);
	}
}
