/*
 * Drives the photo flows end to end with native graphics, real JPEG bytes and the picture store.
 * The profile test answers the system camera intent by writing the file itself, then runs the crop
 * screen. The camera tests swap Robolectric's camera for SensorCamera, whose static jpeg must be
 * set before a capture, and open the camera screen through openCamera() so that its surface
 * callbacks run. Sent pictures are checked in the chat messages collected on each friend's own
 * connection, in the stored image read back through stored(), and in the picture list's thumbnail.
 * The last test checks that an upload of a missing file leaves the screen open.
 */
package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.ui.CameraActivity;
import com.briteno.pictalk.ui.ChooseFriendsActivity;
import com.briteno.pictalk.ui.MapActivity;
import com.briteno.pictalk.ui.PhotoCropActivity;
import com.briteno.pictalk.ui.PhotoPaintActivity;
import com.briteno.pictalk.ui.PictureListActivity;
import com.briteno.pictalk.ui.ProfileActivity;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.views.PictureListItemView;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Photos: avatar change from the profile; camera → draw → send to friends; a failed upload. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AppTestBase {

	/** The device's camera: Robolectric's camera hands over an empty picture at once; this one hands over a real JPEG
	 * later and, as a device does, refuses a capture while one runs and gives a copy of its parameters. Its front
	 * camera (id 1) has no 320-wide size. */
	@Implements(Camera.class)
	public static class SensorCamera extends ShadowCamera {
		/**
		 * Shared by every SensorCamera; a test sets it before capturing, and takePicture passes
		 * exactly these bytes to the picture callback.
		 */
		static byte[] jpeg;
		@RealObject
		Camera real;

		@Implementation
		protected Camera.Parameters getParameters() {
			// A new Parameters is built on the real camera and filled from the shadow's flattened
			// values, so callers edit a copy, not the shadow's own parameters.
			Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, real));
			copy.unflatten(super.getParameters().flatten());
			// For the front camera the size lists are replaced, so 640x480 is its smallest picture
			// size and 320 wide is not offered.
			if (getLastOpenedCameraId() == 1) {
				copy.set("picture-size-values", "640x480,1280x960");
				copy.set("preview-size-values", "640x480");
			}
			return copy;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback pic) {
			// A capture needs a running preview, and the preview is stopped just below, so a
			// second call before it restarts throws.
			if (!isPreviewing())
				throw new RuntimeException("takePicture failed");
			stopPreview();
			// The picture arrives on a later main-looper turn rather than during the call; the
			// shutter and raw callbacks are never invoked.
			new Handler(Looper.getMainLooper()).post(() -> pic.onPictureTaken(jpeg, null));
		}
	}

	/** The camera screen with its surface created, as on a device with a camera. */
	private static CameraActivity openCamera() {
		shadowOf(ImApp.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class).setup().visible().get();
		SurfaceView surface = (SurfaceView) cam.findViewById(R.id.surface_camera_view);
		// No real surface is ever created, so the fake holder's registered callbacks are fired by
		// hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		return cam;
	}

	private static Camera.Size pictureSize(CameraActivity cam) {
		// Reads the screen's private camera field; under SensorCamera, getParameters returns the
		// copy built above.
		return ((Camera) ReflectionHelpers.getField(cam, "mCamera")).getParameters().getPictureSize();
	}

	private static byte[] jpeg(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid blue background means that a stroke in another colour shows up as a pixel with a
		// low blue value.
		bmp.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The picture store's copy of key, decoded; null when absent. */
	private static Bitmap stored(String key) {
		// A missing key makes openStream fail, which lands in the catch and reads as absent.
		try (InputStream in = new URL(ImApp.BUCKET_URL + key).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	private static Bitmap shown(ImageView view) {
		Drawable d = view.getDrawable();
		// Placeholders of other drawable types give null, so callers can wait for a real bitmap.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static void here() {
		LocationManager lm = (LocationManager) ImApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(48.2);
		loc.setLongitude(16.37);
		// The fix carries the current time, so it reads as a fresh last known GPS location.
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	@Test
	public void avatarChangeFromProfileIsUploadedAndShows() throws Exception {
		String[] ann = newUser("ann");
		storeAccount(ann);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.layout_profile).performClick();
		// Item 1 of the chooser opens the system camera, as the action checked below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = nextStarted(profile);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes a 300x400 photo where it was asked to
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			out.write(jpeg(300, 400));
		}
		// No data intent comes back, so the screen has to read the photo from the output file.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent cropIntent = nextStarted(profile);
		PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.btnCrop).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The crop screen's result intent is handed back to the profile as its activity result.
		shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		ImageView avatar = (ImageView) profile.findViewById(R.id.imgProfile);
		// The 300-wide photo keeps its 300-pixel width through the crop.
		waitFor("the new avatar", () -> shown(avatar) != null && shown(avatar).getWidth() == 300);
		// The stored full image is 300 high, not the photo's 400, so it is the cropped picture.
		assertEquals(300, stored("images/profile/" + ann[0] + ".jpg").getHeight());
		// The thumbnail is stored 200 wide, and the reopened profile below shows it at that width.
		assertEquals(200, stored("thumbnails/profile/" + ann[0] + ".jpg").getWidth());
		// an album pick the media store has no path for crops nothing, not the camera's earlier photo
		profile.findViewById(R.id.layout_profile).performClick();
		// Item 0 is the album pick; its result URI names an authority the media store does not
		// serve.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(profile).receiveResult(nextStarted(profile), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.example/images/1")));
		assertNull(nextStarted(profile));
		// a photo taken while the storage root cannot be listed crops nothing
		ShadowEnvironment.setExternalStorageDirectory(new File("/gone").toPath());
		profile.findViewById(R.id.layout_profile).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(profile).receiveResult(nextStarted(profile), Activity.RESULT_OK, null);
		assertNull(nextStarted(profile));
		// the profile opened again loads it from the store
		ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ImageView avatar2 = (ImageView) again.findViewById(R.id.imgProfile);
		waitFor("the stored avatar", () -> shown(avatar2) != null && shown(avatar2).getWidth() == 200);
	}

	@Test
	@Config(shadows = SensorCamera.class)
	public void photoTakenDrawnOnAndSentReachesFriendsAndPictureList() throws Exception {
		String[] me = newUser("me"), ann = newUser("ann"), bob = newUser("bob");
		assertEquals("0", WebApiUtility.AddFriend(me[1], ann[0]).get("code"));
		assertEquals("0", WebApiUtility.AddFriend(me[1], bob[0]).get("code"));
		assertEquals(MapActivity.class.getName(), nextStarted(signIn(me)).getComponent().getClassName());
		// Listeners run on the chat connections' threads while the test thread reads, so the list
		// is thread-safe; each entry is the receiver's id, a space, and the body.
		final List<String> got = new CopyOnWriteArrayList<>();
		for (String[] friend : new String[][]{ann, bob}) {
			final XMPPConnection device = otherDevice(friend);
			device.addPacketListener(new PacketListener() {
				public void processPacket(Packet p) {
					// Messages without a body are ignored, so they do not count towards the two
					// expected.
					if (((Message) p).getBody() != null)
						got.add(device.getUser().split("@")[0] + " " + ((Message) p).getBody());
				}
			}, new PacketTypeFilter(Message.class));
		}
		here();
		SensorCamera.jpeg = jpeg(640, 480);

		CameraActivity cam = openCamera();
		cam.findViewById(R.id.btnTakePhoto).performClick();
		Intent[] next = new Intent[1];
		// The capture is delivered on a later looper turn, so the next screen is polled; the array
		// lets the lambda hand out the intent.
		waitFor("the paint screen", () -> (next[0] = nextStarted(cam)) != null);
		assertEquals(PhotoPaintActivity.class.getName(), next[0].getComponent().getClassName());

		PhotoPaintActivity paint = Robolectric.buildActivity(PhotoPaintActivity.class, next[0]).setup().visible().get();
		idle();
		View panel = paint.findViewById(R.id.drawingPanel);
		// Touching the hue strip at (1, 1) picks the stroke colour before any drawing.
		touch(paint.findViewById(R.id.ambilwarna_viewHue), MotionEvent.ACTION_DOWN, 1, 1);
		// The stroke from (20, 20) to (120, 120) passes through (70, 70), the pixel checked below.
		touch(panel, MotionEvent.ACTION_DOWN, 20, 20);
		touch(panel, MotionEvent.ACTION_MOVE, 120, 120);
		touch(panel, MotionEvent.ACTION_UP, 120, 120);
		idle();
		paint.findViewById(R.id.btnNext).performClick();
		Intent chooseIntent = nextStarted(paint);
		Bitmap painted = BitmapFactory.decodeFile(chooseIntent.getStringExtra("filePath"));
		// The saved picture is as wide as the drawing panel, not the 640-pixel capture.
		assertEquals(panel.getWidth(), painted.getWidth());
		assertTrue("the stroke is in the picture", Color.blue(painted.getPixel(70, 70)) < 128);

		ChooseFriendsActivity choose = Robolectric.buildActivity(ChooseFriendsActivity.class, chooseIntent).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.listView);
		waitFor("the two friends", () -> list.getAdapter().getCount() == 2);
		// Rows are clicked by position with no view, which selects both friends.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 0);
		choose.findViewById(R.id.btnSend).performClick();
		waitFor("the sent picture", () -> choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		assertTrue("notification 80001 closes the camera", cam.isFinishing());
		waitFor("both chats", () -> got.size() == 2);
		// The text after the first space is the body; the regex keeps what lies between "1pic_"
		// and "_pid_", so "1pic_x_42.jpg_pid_7" gives "x_42.jpg", the store name.
		String msg = got.get(0).substring(got.get(0).indexOf(' ') + 1), name = msg.replaceAll("1pic_(.*)_pid_\\d+", "$1");
		assertTrue(msg, msg.matches("1pic_" + me[0] + "_\\d+\\.jpg_pid_\\d+"));
		assertTrue(got.toString(), got.contains(ann[0] + " " + msg) && got.contains(bob[0] + " " + msg));
		// The stored picture has the painted height, so the drawn version was uploaded.
		assertEquals(painted.getHeight(), stored("images/image/" + name).getHeight());

		PictureListActivity pictures = Robolectric.buildActivity(PictureListActivity.class).setup().visible().get();
		ListView shownList = (ListView) pictures.findViewById(R.id.listView);
		waitFor("the picture in the list", () -> {
			for (int i = 0; i < shownList.getChildCount(); i++)
				if (shownList.getChildAt(i) instanceof PictureListItemView) {
					ImageView thumb = (ImageView) shownList.getChildAt(i).findViewById(R.id.imgPropile);
					return shown(thumb) != null && shown(thumb).getHeight() == 100;
				}
			return false;
		});
	}

	@Test
	@Config(shadows = SensorCamera.class)
	public void eachCameraGetsItsOwnSizesAndASecondTapWhileCapturingIsIgnored() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 1 is front-facing, so turning the camera switches to the id whose sizes
		// SensorCamera replaces.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		SensorCamera.jpeg = jpeg(640, 480);
		try {
			CameraActivity cam = openCamera();
			// The first camera offers a 320-wide size and gets it.
			assertEquals(320, pictureSize(cam).width);
			cam.findViewById(R.id.btnTurnCamera).performClick();
			assertEquals(640, pictureSize(cam).width);
			cam.findViewById(R.id.btnTakePhoto).performClick();
			// The second tap comes while the first capture is pending and its preview is stopped.
			cam.findViewById(R.id.btnTakePhoto).performClick();
			waitFor("the paint screen", () -> nextStarted(cam) != null);
			idle();
			// Once the first paint intent has been taken, no second one follows.
			assertNull("one picture taken", nextStarted(cam));
		} finally {
			// Camera info is static in ShadowCamera, so it is cleared for later tests even when an
			// assertion fails.
			ShadowCamera.clearCameraInfo();
		}
	}

	@Test
	public void failedUploadShowsFailureToast() throws Exception {
		String[] me = newUser("me");
		storeAccount(me);
		here();
		Intent intent = new Intent(ImApp.getInstance(), ChooseFriendsActivity.class)
				.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_SEND_PICTURE)
				.putExtra("filePath", "/gone/photo.jpg").putExtra("thumbFilePath", "/gone/thumb");
		ChooseFriendsActivity choose = Robolectric.buildActivity(ChooseFriendsActivity.class, intent).setup().get();
		choose.findViewById(R.id.btnSend).performClick();
		String failed = choose.getString(R.string.alert_operation_failed);
		waitFor("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// After a failure the screen stays open.
		assertFalse(choose.isFinishing());
		assertEquals("[]", WebApiUtility.FindImages(me[1], false, "0", "0", false, "", false, "", "", "1000", "0", "0", "20").get("list"));
	}
}
