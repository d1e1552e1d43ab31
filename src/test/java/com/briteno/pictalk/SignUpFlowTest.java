/*
 * Walks the sign-up screens end to end: start, forgot password, username, phone verification and
 * the contact-friends step. Each test types into fields, clicks buttons and follows the intents
 * each screen starts. The server prints its outgoing mail and SMS to standard output, so
 * captureConsole tees System.out into CONSOLE before any test, and console() pulls the mailed
 * password or six-digit code out of it. releaseConsole restores the stream. PhoneBook serves the
 * address-book rows that bea() sets, for the two contact-friends tests.
 */
package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.ui.CountryListActivity;
import com.briteno.pictalk.ui.FindContactFriendsActivity;
import com.briteno.pictalk.ui.FindFBFriendActivity;
import com.briteno.pictalk.ui.InviteContactFriendsActivity;
import com.briteno.pictalk.ui.MapActivity;
import com.briteno.pictalk.ui.PasswordForgotActivity;
import com.briteno.pictalk.ui.StartActivity;
import com.briteno.pictalk.ui.UsernameActivity;
import com.briteno.pictalk.ui.VerifyPhoneActivity;
import com.briteno.pictalk.util.WebApiUtility;

import org.apache.commons.io.output.TeeOutputStream;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign up, log in, forgot password, username and phone verification, through the screens against the web API stand-in. */
public class SignUpFlowTest extends AppTestBase {
	/**
	 * Grows for the whole class and is never cleared, so console() sees every earlier test's
	 * output; each regex therefore names a unique address or number.
	 */
	private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
	private static PrintStream out;

	@BeforeClass
	public static void captureConsole() {
		out = System.out;
		// The tee keeps output on the real console while copying it, and autoflush true makes each
		// println reach CONSOLE at once.
		System.setOut(new PrintStream(new TeeOutputStream(out, CONSOLE), true));
	}

	@AfterClass
	public static void releaseConsole() {
		System.setOut(out);
	}

	/** The first group of the server's console line matching regex, once it is printed. */
	private static String console(String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		// Once a match shows up, the pattern is matched again on a fresh snapshot; the buffer only
		// grows, so the match found by the wait is still there.
		waitFor(regex, () -> p.matcher(CONSOLE.toString()).find());
		Matcher m = p.matcher(CONSOLE.toString());
		m.find();
		return m.group(1);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void waitForToast(Activity a, int resId) throws Exception {
		String text = a.getString(resId);
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast record so that a later wait for the same text needs a new toast and
		// cannot pass on this one.
		ShadowToast.reset();
	}

	private static Intent waitForStart(Activity a, Class<?> next) throws Exception {
		Intent[] started = new Intent[1];
		// The one-element array carries the found intent out of the lambda, which cannot assign to
		// a local variable.
		waitFor(next.getSimpleName(), () -> (started[0] = nextStarted(a)) != null);
		assertEquals(next.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	@Test
	public void signUpStoresTheAccountAndOpensTheUsernameStep() throws Exception {
		// A fresh address, so the first sign-up is not refused as a duplicate.
		String email = unique("sam") + "@mail.example";
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		type(start, R.id.et_email, email);
		type(start, R.id.et_password, "secret");
		click(start, R.id.btn_signup);
		waitForStart(start, UsernameActivity.class);
		ImApp app = ImApp.getInstance();
		assertEquals(email, app.getSharedPrefValueString(GlobalConstrants.USER_EMAIL_KEY));
		assertNotNull(app.getSharedPrefValueString(GlobalConstrants.API_KEY));
		assertNotNull(app.getSharedPrefValueString(GlobalConstrants.USER_ID_KEY));
		click(start, R.id.btn_signup); // the same address again
		waitForToast(start, R.string.alert_operation_failed);
		assertNull(nextStarted(start));
	}

	@Test
	public void logInWithUsernameOpensContactFriendsAndAWrongPasswordIsRefused() throws Exception {
		String[] user = newUser("lou");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The username goes into the e-mail field; the first attempt uses a wrong password and
		// must give the failure toast and no new screen.
		type(start, R.id.et_email, user[2]);
		type(start, R.id.et_password, "wrong");
		click(start, R.id.btn_login);
		waitForToast(start, R.string.alert_operation_failed);
		assertNull(nextStarted(start));
		type(start, R.id.et_password, "secret");
		click(start, R.id.btn_login);
		waitForStart(start, FindContactFriendsActivity.class);
		ImApp app = ImApp.getInstance();
		// After login the prefs hold the API key, id and username, matching indexes 1, 0 and 2 of
		// the array newUser returns.
		assertEquals(user[1], app.getSharedPrefValueString(GlobalConstrants.API_KEY));
		assertEquals(user[0], app.getSharedPrefValueString(GlobalConstrants.USER_ID_KEY));
		assertEquals(user[2], app.getSharedPrefValueString(GlobalConstrants.USER_NAME_KEY));
	}

	@Test
	public void forgotPasswordMailsItAndRefusesEmptyOrMalformedAddresses() throws Exception {
		String email = unique("fay") + "@mail.example";
		// The password is derived from the address length: for example, a 20-character address
		// gives "pw20". The mailed password can then be checked by recomputing it.
		assertEquals("0", WebApiUtility.RegisterEmail(email, "pw" + email.length()).get("code"));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(start, R.id.btn_forgot);
		Intent intent = waitForStart(start, PasswordForgotActivity.class);
		PasswordForgotActivity forgot = Robolectric.buildActivity(PasswordForgotActivity.class, intent).setup().get();
		click(forgot, R.id.btn_verify);
		waitForToast(forgot, R.string.empty_email);
		// The text has no "@", so it fails the format check after the empty check has already
		// fired.
		type(forgot, R.id.txt_email, "fay.mail.example");
		click(forgot, R.id.btn_verify);
		waitForToast(forgot, R.string.invalid_email_content);
		type(forgot, R.id.txt_email, email);
		click(forgot, R.id.btn_verify);
		waitForToast(forgot, R.string.sent_pwd);
		// Pattern.quote makes the dots in the address match literally.
		assertEquals("pw" + email.length(), console("mail to " + Pattern.quote(email) + ": your PicTalk password is (\\S+)"));
	}

	@Test
	public void usernameIsSetAndATakenNameIsRefused() throws Exception {
		String[] taken = newUser("tia");
		HashMap<String, String> reg = WebApiUtility.RegisterEmail(unique("ugo") + "@mail.example", "secret");
		// An id and key with no username yet, as right after e-mail sign-up.
		storeAccount(new String[]{reg.get("id"), reg.get("apikey"), null});
		UsernameActivity screen = Robolectric.buildActivity(UsernameActivity.class).setup().get();
		// an album pick of a file the media store has no path for opens no crop
		click(screen, R.id.imgAvatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// receiveResult answers the exact intent that the screen started, so the request code
		// matches what the screen expects.
		shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:/gone.jpg")));
		assertNull(nextStarted(screen));
		type(screen, R.id.et_username, taken[2]);
		click(screen, R.id.btnContinue);
		waitForToast(screen, R.string.username_exist);
		assertNull(nextStarted(screen));
		String name = unique("ugo");
		// The surrounding spaces check trimming: both the stored username and the server lookup
		// use the bare name.
		type(screen, R.id.et_username, " " + name + " ");
		click(screen, R.id.btnContinue);
		waitForStart(screen, VerifyPhoneActivity.class);
		assertEquals(name, ImApp.getInstance().getSharedPrefValueString(GlobalConstrants.USER_NAME_KEY));
		assertEquals(reg.get("id"), WebApiUtility.FindByUsername(name).get("uid"));
	}

	@Test
	public void phoneIsVerifiedWithTheTextedCodeAfterAWrongOne() throws Exception {
		String[] user = newUser("pia");
		storeAccount(user);
		VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
		click(verify, R.id.layoutRegion);
		Intent pick = waitForStart(verify, CountryListActivity.class);
		CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class, pick).setup().get();
		ListView list = (ListView) countries.findViewById(R.id.listview);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // United Kingdom(+44)
		// The row click sets the chosen country as the list's OK result, which is handed back to
		// the verify screen as the answer to its pick intent.
		assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());
		shadowOf(verify).receiveResult(pick, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
		// "74" plus the first eight digits of nanoTime gives a ten-digit number that differs
		// between runs.
		String phone = "74" + String.valueOf(System.nanoTime()).substring(0, 8);
		// Typed with a space after four digits; the SMS line and the stored phone both use the
		// digits alone, so the screen must strip the space.
		type(verify, R.id.edit_phonenumber, phone.substring(0, 4) + " " + phone.substring(4));
		click(verify, R.id.btnSendCode);
		idle();
		// Sending the code opens a confirmation dialog. The idle calls let the dialog appear and
		// the request run before the console is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String code = console("SMS to \\+44 " + phone + " \\(gb\\): your PicTalk code is (\\d{6})");
		// A wrong code changes only the last digit, with 9 wrapping to 0: "123459" becomes
		// "123450" and "123454" becomes "123455".
		type(verify, R.id.etVeriCode, code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : (char) (code.charAt(5) + 1)));
		click(verify, R.id.btnContinue);
		waitForToast(verify, R.string.wrong_vericode);
		type(verify, R.id.etVeriCode, code);
		click(verify, R.id.btnContinue);
		waitForStart(verify, FindFBFriendActivity.class);
		assertEquals(phone, ImApp.getInstance().getSharedPrefValueString(GlobalConstrants.USER_PHONE_KEY));
		HashMap<String, String> login = WebApiUtility.LoginByUserName(user[2], "secret");
		// The server keeps the prefix of the chosen country and the bare digits.
		assertEquals("+44", login.get("prefix"));
		assertEquals(phone, login.get("phone"));
	}

	/** The phone's address book: two contacts, numbers given by the test. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Set by bea() before the provider is created; query returns all of these rows whatever
		 * the URI, selection or sort.
		 */
		static String[][] rows;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The columns follow the caller's projection, so each row's values must come in that
			// order.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows)
				c.addRow(row);
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Bea, a user with a verified phone, and Carl, who is not a user, in the phone's address book. */
	private static String[] bea() throws Exception {
		String[] bea = newUser("bea");
		// "555" plus the nanoTime remainder below ten million: for example, a remainder of 1234567
		// gives "5551234567". A smaller remainder gives a shorter number, since leading zeros are
		// dropped.
		String phone = "555" + System.nanoTime() % 10000000;
		assertEquals("0", WebApiUtility.GetVeriCode(bea[1], "+1", phone, "us").get("code"));
		String code = console("SMS to \\+1 " + phone + " \\(us\\): your PicTalk code is (\\d{6})");
		assertEquals("0", WebApiUtility.VerifyCode(bea[1], "+1", phone, code).get("code"));
		PhoneBook.rows = new String[][] { { "1", "Bea", phone }, { "2", "Carl", "5550000000" } };
		// Creating the provider under the contacts authority routes the app's address-book queries
		// to PhoneBook.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		return bea;
	}

	/** Taps the row and waits until it shows the state (Add or Added). */
	private static void tapRow(ListView list, int position, int state) throws Exception {
		String text = list.getContext().getString(state);
		list.performItemClick(null, position, position);
		// Each check builds a fresh row view from the adapter, so it reflects the adapter's
		// current data rather than a stale view.
		waitFor(text, () -> text.equals(rowState(list, position)));
	}

	private static int serverFriends(String[] me) {
		// Refetches ImApp's cached friend list, so its size reflects the server and not what the
		// screen shows.
		WebApiUtility.getPicFriendList(me[1], false);
		return ImApp.getInstance().mPicFriendList.size();
	}

	@Test
	public void contactFriendsStepAddsAUserByPhoneInvitesOthersBySmsAndSignsIn() throws Exception {
		String[] bea = bea();
		String[] me = newUser("al");
		storeAccount(me);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Both screens are built so the test can check that finishing the invite step closes them
		// too.
		FindContactFriendsActivity step = Robolectric.buildActivity(FindContactFriendsActivity.class).setup().get();

		InviteContactFriendsActivity invite = Robolectric.buildActivity(InviteContactFriendsActivity.class).setup().get();
		ListView list = (ListView) invite.findViewById(R.id.listFriends);
		// Contacts load asynchronously; both PhoneBook rows must be listed before the rows are
		// tapped.
		waitFor("contacts", () -> list.getAdapter().getCount() == 2);
		assertEquals("Bea", rowName(list, 0));
		tapRow(list, 0, R.string.find_friend_added);
		assertEquals(1, serverFriends(me));
		assertEquals(bea[0], ImApp.getInstance().mPicFriendList.get(0).id);
		// removed again before the chat sign-in: gone from the server, and the row offers Add
		tapRow(list, 0, R.string.find_friend_add);
		assertEquals(0, serverFriends(me));
		tapRow(list, 0, R.string.find_friend_added);

		// Row 1 is Carl, who is not a user, so tapping him starts an SMS invite to his number.
		list.performItemClick(null, 1, 1);
		waitFor("SMS invite", () -> {
			Intent sms = nextStarted(invite);
			return sms != null && "5550000000".equals(sms.getStringExtra("address"));
		});

		invite.findViewById(R.id.btnContinue).performClick();
		waitFor("chat sign-in", invite::isFinishing);
		assertEquals(MapActivity.class.getName(), nextStarted(invite).getComponent().getClassName());
		assertEquals(1, ImApp.getInstance().getSharedPrefValueInt(GlobalConstrants.SAVE_STEP_KEY));
		assertTrue(start.isFinishing() && step.isFinishing());
	}

	@Test
	public void contactFriendAddedAndRemovedWhenSignedInLeavesTheServerAndTheRoster() throws Exception {
		String[] bea = bea();
		String[] me = newUser("ed");
		// Here the chat sign-in has already happened, so adding and removing also reach the local
		// contacts and the roster.
		signIn(me);
		InviteContactFriendsActivity invite = Robolectric.buildActivity(InviteContactFriendsActivity.class).setup().get();
		ListView list = (ListView) invite.findViewById(R.id.listFriends);
		waitFor("contacts", () -> list.getAdapter().getCount() == 2);
		tapRow(list, 0, R.string.find_friend_added);
		assertNotNull(ChatLayerTest.contact(bea, "_id"));
		tapRow(list, 0, R.string.find_friend_add);
		assertEquals(0, serverFriends(me));
		assertNull(ChatLayerTest.contact(bea, "_id"));
		// A fresh connection as the same user reads the roster from the server, not from the app's
		// local state.
		XMPPConnection mine = otherDevice(me);
		assertNull(mine.getRoster().getEntry(ChatLayerTest.jid(bea)));
		mine.disconnect();
	}

	private static String rowName(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtName)).getText().toString();
	}

	private static String rowState(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtFriendState)).getText().toString();
	}
}
