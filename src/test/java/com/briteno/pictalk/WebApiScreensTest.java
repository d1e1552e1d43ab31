/*
 * Exercises the screens that read the web API: Added Me, find by username, the picture list with
 * its filters and pull to refresh, and the single-picture view. It also makes direct calls for
 * Facebook login, upload, likes and profile photos. Each test creates users with newUser, links
 * them through direct API calls, stores one account and drives one screen, waiting for its
 * asynchronous results. png() writes a solid red image of a given size, whose width is read back
 * later to check round trips.
 */
package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.ui.AddbyUsernameActivity;
import com.briteno.pictalk.ui.AddedMeActivity;
import com.briteno.pictalk.ui.ImageViewActivity;
import com.briteno.pictalk.ui.PictureListActivity;
import com.briteno.pictalk.util.EncDecDes;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.PictureItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Added Me, find by username, picture list, picture view, and the web API calls no screen makes, against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebApiScreensTest extends AppTestBase {

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Resolves the text through the application, so no activity is needed; it then resets the
	 * toast record so the next wait needs a new toast.
	 */
	private static void waitForToast(int resId) throws Exception {
		String text = ImApp.getInstance().getString(resId);
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The place names of the pictures the list shows. */
	private static List<String> places(ListView list) {
		List<String> places = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			places.add(((PictureItem) adapter.getItem(i)).lname);
		return places;
	}

	private static File png(int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		File file = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void addedMeListsWhoAddedMeButNotWhomIAddedBack() throws Exception {
		String[] me = newUser("amy"), eve = newUser("eve"), bob = newUser("bob");
		assertEquals("0", WebApiUtility.AddFriend(eve[1], me[0]).get("code"));
		assertEquals("0", WebApiUtility.AddFriend(bob[1], me[0]).get("code"));
		// Amy added Bob back, so only Eve, whom Amy has not added, should be listed.
		assertEquals("0", WebApiUtility.AddFriend(me[1], bob[0]).get("code"));
		storeAccount(me);
		AddedMeActivity added = Robolectric.buildActivity(AddedMeActivity.class).setup().get();
		ListView list = (ListView) added.findViewById(R.id.lvFriends);
		// The progress view going GONE marks that the load has finished, even when the result is
		// empty.
		waitFor("the Added Me list", () -> added.findViewById(R.id.progressLoading).getVisibility() == View.GONE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(eve[2], rowText(list, 0, R.id.txtName));
		// Eve's row offers Add because Amy has not added her.
		assertEquals(added.getString(R.string.find_friend_add), rowText(list, 0, R.id.txtFriendState));
	}

	@Test
	public void findByUsernameShowsTheUserAsFriendOrNotAndNeedsTheChatSignIn() throws Exception {
		String[] me = newUser("abe"), dan = newUser("dan"), eve = newUser("eve");
		assertEquals("0", WebApiUtility.AddFriend(me[1], eve[0]).get("code"));
		storeAccount(me);
		AddbyUsernameActivity find = Robolectric.buildActivity(AddbyUsernameActivity.class).setup().get();
		ListView list = (ListView) find.findViewById(R.id.listView);
		// Before the chat sign-in, a search ends in the network-error toast.
		find.onQueryTextSubmit(dan[2]);
		waitForToast(R.string.network_error);
		signIn(me);
		find.onQueryTextSubmit(dan[2]);
		waitFor("dan found", () -> list.getAdapter().getCount() == 1);
		assertEquals(dan[2], rowText(list, 0, R.id.txtName));
		assertEquals(find.getString(R.string.find_friend_add), rowText(list, 0, R.id.txtFriendState));
		find.onQueryTextSubmit(eve[2]);
		// Also waits for Eve's name, because Dan's earlier row already gives a count of 1.
		waitFor("eve found", () -> list.getAdapter().getCount() == 1 && eve[2].equals(rowText(list, 0, R.id.txtName)));
		assertEquals(find.getString(R.string.find_friend_added), rowText(list, 0, R.id.txtFriendState));
		find.onQueryTextSubmit(unique("nobody"));
		waitForToast(R.string.alert_operation_failed);
		// An unknown name gives the failure toast and an empty list.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void pictureListFiltersByTimeAndFriendAndOpensAPicture() throws Exception {
		String[] me = newUser("pat"), ann = newUser("ann"), sue = newUser("sue");
		assertEquals("0", WebApiUtility.AddFriend(me[1], ann[0]).get("code"));
		String park = unique("Park"), beach = unique("Beach"), hidden = unique("Hidden");
		// Ann, a friend, and Sue, not a friend, each post one picture to Pat; Ann's third picture
		// goes to Sue, so Pat's list must not show it.
		assertEquals("0", WebApiUtility.PostImage(ann[1], "select", me[0], "48.2", "16.3", park, park + ".jpg").get("code"));
		assertEquals("0", WebApiUtility.PostImage(sue[1], "select", me[0], "48.2", "16.3", beach, beach + ".jpg").get("code"));
		assertEquals("0", WebApiUtility.PostImage(ann[1], "select", sue[0], "48.2", "16.3", hidden, hidden + ".jpg").get("code"));
		storeAccount(me);
		WebApiUtility.getPicFriendList(me[1], true); // what the chat sign-in does
		PictureListActivity screen = Robolectric.buildActivity(PictureListActivity.class).setup().visible().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		int[] changes = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		waitFor("both pictures", () -> places(list).contains(park) && places(list).contains(beach));
		assertTrue(!places(list).contains(hidden));

		// The time filter is awaited by counting adapter change notifications from this baseline;
		// at least two must arrive.
		int before = changes[0];
		((Spinner) screen.findViewById(R.id.spinnerTime)).setSelection(1); // last day
		waitFor("the last day's pictures", () -> changes[0] >= before + 2);
		assertTrue(places(list).contains(park) && places(list).contains(beach));

		Spinner friends = (Spinner) screen.findViewById(R.id.spinnerUser);
		// Ann is the second entry of the friend filter; selecting her leaves only her Park
		// picture.
		assertEquals(ann[2], friends.getAdapter().getItem(1));
		friends.setSelection(1);
		waitFor("ann's pictures only", () -> places(list).size() == 1 && places(list).contains(park));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = nextStarted(screen);
		assertEquals(ImageViewActivity.class.getName(), open.getComponent().getClassName());
		// The opened picture's path is the file name given when it was posted.
		assertEquals(park + ".jpg", open.getStringExtra("filePath"));

		// a pull to refresh whose request fails shows the failure and closes its refreshing band
		int top = list.getPaddingTop();
		// With no active network, the refresh request fails.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A drag from y 10 to y 300, 290 pixels down, pulls the list to refresh.
		touch(list, MotionEvent.ACTION_DOWN, 10, 10);
		touch(list, MotionEvent.ACTION_MOVE, 10, 300);
		touch(list, MotionEvent.ACTION_UP, 10, 300);
		waitForToast(R.string.alert_operation_failed);
		// Top padding back at its starting value shows that the refreshing band has closed.
		assertEquals(top, list.getPaddingTop());
	}

	@Test
	public void pictureViewCountsTheViewAndLikesThenUnlikes() throws Exception {
		String[] me = newUser("vic"), ann = newUser("ann");
		String pid = WebApiUtility.PostImage(ann[1], "select", me[0], "48.2", "16.3", "Zoo", "zoo.jpg").get("pid");
		storeAccount(me);
		// The uploader is Ann, not the viewer, so the delete button stays hidden.
		Intent open = new Intent().putExtra("filePath", "zoo.jpg").putExtra("photoId", pid).putExtra("uid", ann[0]);
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
		waitFor("the counts", () -> view.findViewById(R.id.viewBottom).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view.findViewById(R.id.btnDelete).getVisibility());
		// Opening the picture counts one view; the two like clicks toggle the likes from 0 to 1
		// and back, while the view count stays 1.
		assertEquals("1", text(view, R.id.tvShows));
		assertEquals("0", text(view, R.id.tvLikes));
		view.findViewById(R.id.ivLike).performClick();
		waitFor("the like", () -> "1".equals(text(view, R.id.tvLikes)));
		view.findViewById(R.id.ivLike).performClick();
		waitFor("the unlike", () -> "0".equals(text(view, R.id.tvLikes)));
		assertEquals("1", text(view, R.id.tvShows));
	}

	@Test
	public void ownerDeletesTheirPicture() throws Exception {
		String[] me = newUser("ola");
		String pid = WebApiUtility.PostImage(me[1], "all", "", "48.2", "16.3", "Park", "park.jpg").get("pid");
		storeAccount(me);
		Intent open = new Intent().putExtra("filePath", "park.jpg").putExtra("photoId", pid).putExtra("uid", me[0]);
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
		view.findViewById(R.id.btnDelete).performClick();
		waitFor("the delete", view::isFinishing);
		assertEquals(view.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
		// A second delete of the same picture answers code 3, which shows the first delete removed
		// it.
		assertEquals("3", WebApiUtility.DeletePublicPhoto(me[1], pid).get("code"));
	}

	@Test
	public void callsNoScreenMakesAnswerForReal() throws Exception {
		String[] ann = newUser("ann"), bob = newUser("bob");
		String fbid = "fb" + ann[0];
		assertEquals("0", WebApiUtility.SetFBId(ann[1], fbid).get("code"));
		HashMap<String, String> login = WebApiUtility.LoginByFacebook(fbid);
		assertEquals("0", login.get("code"));
		assertEquals(ann[0], login.get("id"));
		assertEquals(ann[1], login.get("apikey"));
		// An unregistered Facebook id answers code 3.
		assertEquals("3", WebApiUtility.LoginByFacebook("fb-nobody").get("code"));

		String name = unique("up") + ".png";
		String[] reply = new String[1];
		// The handler fills reply on either success or failure, so the wait ends in both cases; a
		// failure then shows up in the decrypt and assert below.
		assertEquals(0, WebApiUtility.UploadImg(ann[1], png(30, 20).getPath(), name, new AsyncHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers, byte[] body) {
				reply[0] = new String(body);
			}

			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
				reply[0] = "failed " + status;
			}
		}));
		waitFor("the upload", () -> reply[0] != null);
		// The reply body is encrypted, so it is decrypted with EncDecDes before its photourl is
		// compared with the given name.
		assertEquals(name, new JSONObject(EncDecDes.getInstance().decrypt(reply[0])).getString("photourl"));
		ImApp.getInstance().initApplicationUI(); // the app's image loader, as every screen sets it up
		// Loading the uploaded name through the image loader returns the 30-pixel-wide image that
		// was sent.
		assertEquals(30, ImageLoader.getInstance().loadImageSync(name).getWidth());

		String pid = WebApiUtility.PostImage(ann[1], "select", bob[0], "48.2", "16.3", "Lake", name).get("pid");
		assertEquals("0", WebApiUtility.ShowPhoto(bob[1], pid).get("code"));
		assertEquals("0", WebApiUtility.LikePhoto(bob[1], pid, "like").get("code"));
		HashMap<String, String> counts = WebApiUtility.GetLikeCount(ann[1], pid);
		assertEquals("1", counts.get("liked"));
		assertEquals("1", counts.get("showed"));

		// No profile thumbnail exists yet, so getPhoto gives null; after a 40 by 40 PNG is
		// uploaded under the thumbnails/profile key, it returns an image 40 pixels wide.
		assertNull(WebApiUtility.getPhoto(ImApp.getInstance(), ann[0], "thumb"));
		assertEquals(0, ImApp.getInstance().uploadFileToS3Bucket(ImApp.getInstance(), "thumbnails/profile/" + ann[0] + ".jpg", png(40, 40).getPath()));
		assertEquals(40, WebApiUtility.getPhoto(ImApp.getInstance(), ann[0], "thumb").getWidth());

		// The "large" Facebook profile picture comes back 200 pixels wide.
		assertEquals(200, WebApiUtility.getFacebookProfilePicture(fbid, "large").getWidth());
	}
}
