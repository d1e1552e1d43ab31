/*
 * Launcher screen. A user whose saved step is STEP_MAIN and who has a stored API key goes straight
 * to MapActivity in picture mode. Anyone else gets an email and password form, checked locally
 * before RegisterEmail or LoginByUserName runs in the background. On success it stores the
 * returned key, id and profile values in shared preferences and opens UsernameActivity after
 * sign-up or FindContactFriendsActivity after login. This activity stays underneath until
 * notification 80000 finishes it; the observer is added in onCreate and removed in onDestroy.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.WebApiUtility;

import java.util.HashMap;

/**
 * Launcher: a signed-up user goes to the map, anyone else signs up, logs in or asks for the password.
 */
public class StartActivity extends BaseActivity implements View.OnClickListener, NotificationCenter.NotificationCenterDelegate {

	EditText etEmail, etPassword;
	ProgressDialog progressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImApp app = ImApp.getInstance();
		// Both conditions are needed: a saved main step without an API key still shows the form.
		if (app.getSharedPrefValueInt(GlobalConstrants.SAVE_STEP_KEY) == GlobalConstrants.STEP_MAIN
				&& app.getSharedPrefValueString(GlobalConstrants.API_KEY) != null) {
			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("callFrom", "pictureList");
			startActivity(intent);
			finish();
			// Returning before the layout leaves the fields and progressDlg null; onDestroy checks
			// progressDlg before dismissing it.
			return;
		}
		setContentView(R.layout.activity_start);
		actionbar.hide();

		etEmail = (EditText) findViewById(R.id.et_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_signup).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_forgot).setOnClickListener(this);

		progressDlg = new ProgressDialog(this);
		progressDlg.setMessage(getString(R.string.please_wait_momment));
		progressDlg.setCancelable(false);
		progressDlg.setCanceledOnTouchOutside(false);
		// the last sign-up screen posts 80000 when the user reaches the map
		NotificationCenter.getInstance().addObserver(this, 80000);
	}

	@Override
	public void onClick(View v) {
		// The name is trimmed but the password is not, so spaces in a password are sent as typed.
		String name = etEmail.getText().toString().trim();
		String password = etPassword.getText().toString();
		switch (v.getId()) {
		case R.id.btn_forgot:
			startActivity(new Intent(this, PasswordForgotActivity.class));
			break;
		case R.id.btn_signup:
			// Sign-up requires an "@" in the name, while login accepts any non-empty name. For
			// example, "bob" can log in but is rejected for sign-up.
			if (name.length() == 0)
				GlobalFunc.showToast(this, R.string.empty_email, false);
			else if (!name.contains("@"))
				GlobalFunc.showToast(this, R.string.invalid_email_content, false);
			else if (password.length() == 0)
				GlobalFunc.showToast(this, R.string.empty_password, false);
			else
				call(true, name, password);
			break;
		case R.id.btn_login:
			if (name.length() == 0)
				GlobalFunc.showToast(this, R.string.empty_username, false);
			else if (password.length() == 0)
				GlobalFunc.showToast(this, R.string.empty_password, false);
			else
				call(false, name, password);
			break;
		}
	}

	/** Sign up (RegisterEmail) or log in (LoginByUserName), store the account and open the next step. */
	private void call(final boolean signUp, final String name, final String password) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected void onPreExecute() {
				if (progressDlg != null && !isFinishing())
					progressDlg.show();
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return signUp ? WebApiUtility.RegisterEmail(name, password) : WebApiUtility.LoginByUserName(name, password);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				if (progressDlg != null && !isFinishing())
					progressDlg.hide();
				// Stays -1 when the result or its code is missing, which shows the generic failure
				// toast.
				int nResCode = -1;
				try {
					nResCode = Integer.valueOf(result.get("code"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (nResCode == -800) {
					GlobalFunc.showToast(StartActivity.this, R.string.network_error, false);
				} else if (nResCode != 0) {
					GlobalFunc.showToast(StartActivity.this, R.string.alert_operation_failed, false);
				} else {
					ImApp app = ImApp.getInstance();
					// Both paths store the returned API key and user id; only login also stores
					// the profile fields returned by the server.
					app.setSharedPrefValueString(GlobalConstrants.API_KEY, result.get("apikey"));
					app.setSharedPrefValueString(GlobalConstrants.USER_ID_KEY, result.get("id"));
					if (signUp) {
						// After sign-up the typed name is saved as the email, because the server
						// result is not read for it.
						app.setSharedPrefValueString(GlobalConstrants.USER_EMAIL_KEY, name);
						// This activity is not finished here; it stays below the next screens
						// until notification 80000 arrives.
						startActivity(new Intent(StartActivity.this, UsernameActivity.class));
					} else {
						app.setSharedPrefValueString(GlobalConstrants.USER_NAME_KEY, result.get("username"));
						app.setSharedPrefValueString(GlobalConstrants.USER_EMAIL_KEY, result.get("email"));
						app.setSharedPrefValueString(GlobalConstrants.USER_FBID_KEY, result.get("fbid"));
						app.setSharedPrefValueString(GlobalConstrants.USER_PHONE_KEY, result.get("phone"));
						app.setSharedPrefValueString(GlobalConstrants.USER_PHONE_PREFIX_KEY, result.get("prefix"));
						startActivity(new Intent(StartActivity.this, FindContactFriendsActivity.class));
					}
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (progressDlg != null)
			progressDlg.dismiss();
		// Removing the observer here is the counterpart of the addObserver in onCreate.
		NotificationCenter.getInstance().removeObserver(this, 80000);
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Only id 80000 is handled; other ids are ignored.
		if (id == 80000)
			finish();
	}
}
