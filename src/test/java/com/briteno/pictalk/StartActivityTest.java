/*
 * Checks both branches of the launcher. A stored main step and API key send it straight to the
 * map, with callFrom "pictureList", and finish the start screen. Without them the sign-in form
 * shows, and an empty e-mail or password is refused with a toast before any screen starts.
 */
package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.ui.MapActivity;
import com.briteno.pictalk.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends AppTestBase {

	@Test
	public void signedUpUserGoesToTheMap() {
		ImApp.getInstance().setSharedPrefValueInt(GlobalConstrants.SAVE_STEP_KEY, GlobalConstrants.STEP_MAIN);
		ImApp.getInstance().setSharedPrefValueString(GlobalConstrants.API_KEY, "key");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("pictureList", next.getStringExtra("callFrom"));
		assertTrue(start.isFinishing());
	}

	@Test
	public void newUserSeesSignInAndEmptyFieldsAreRefused() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNotNull(start.findViewById(R.id.et_email));
		start.findViewById(R.id.btn_signup).performClick();
		assertEquals(start.getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
		((EditText) start.findViewById(R.id.et_email)).setText("ann");
		start.findViewById(R.id.btn_login).performClick();
		assertEquals(start.getString(R.string.empty_password), ShadowToast.getTextOfLatestToast());
		// Neither refused click starts a screen.
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}
