/*
 * Runs phone-number verification for a user who already has a stored API key and user id. The user
 * picks a country, types a number, and it is checked locally with libphonenumber before a
 * confirmation dialog appears. Confirming requests a verification code in the background. The
 * entered code is then checked by a second background request, and on success the phone is saved
 * and the next screen opens. Both requests read the prefix and digits last stored in mPrefix and
 * mPhone by the send check, and a shared progress dialog covers each request.
 */
package com.briteno.pictalk.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DebugConfig;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.WebApiUtility;

import java.util.HashMap;
import java.util.List;

/**
 * Implements the notification delegate so a broadcast with id 80000 can close this screen from
 * elsewhere in the app.
 */
public class VerifyPhoneActivity extends BaseActivity implements
		NotificationCenter.NotificationCenterDelegate {

	EditText mEditPN;
	EditText etVeriCode;
	TextView btnSendCode, btnContinue;
	TextView mEditRegion, mEditCPN;
	/**
	 * Read from shared preferences in onCreate and passed to both web calls.
	 */
	private String mApiKey;
	private String uid;
	ProgressDialog progressDlg;
	AlertDialog confirmDlg;
	/**
	 * Digits only, with the country prefix kept apart in mPrefix; both are set to empty when
	 * validation fails.
	 */
	private String mPhone;
	/**
	 * Country calling code with its leading "+", such as "+976"; checkPhoneNumber drops the first
	 * character.
	 */
	private String mPrefix;
	View mLayoutOther;
	EditText mEditCountryCodeOther;
	PhoneNumberUtil phoneUtil;
	ImageView imgFlag;

	/**
	 * Codes passed to showErrorMessage, which picks a title and message for each.
	 */
	private final int ERROR_WRONG_PHONE_FORMAT = 1;
	private final int ERROR_WRONG_PHONENUMBER = 2;
	private final int ERROR_EMPTY_COUNTRYCODE = 3;
	private final int ERROR_EMPTY_PHONENUMBER = 4;
	private final int ERROR_EMPTY_VERICODE = 5;
	private final int ERROR_NOT_VERICODE = 6;
	private final int ERROR_USER_OVERFLOWED = -1;
	private final int ERROR_USER_DELETED = -2;
	private final int ERROR_USER_REPORTED = -3;
	private final int ERROR_CONNECTION = -4;

	/**
	 * Request code for the country picker, matched again in onActivityResult.
	 */
	final int GET_CODE = 1;

	/**
	 * Sent with the code request; replaced by the picker's lang_code extra after a country is
	 * chosen.
	 */
	private String mLangCode = "en";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mApiKey = ImApp.getInstance().getSharedPrefValueString("api_key");
		uid = ImApp.getInstance().getSharedPrefValueString("user_id");
		// Without credentials the screen closes before any view or dialog exists, so progressDlg
		// stays null and the null check in onDestroy matters.
		if (mApiKey == null || mApiKey.trim().length() == 0 || uid == null) {
			finish();
			return;
		}

		setupUI();
		phoneUtil = PhoneNumberUtil.getInstance();
		progressDlg = new ProgressDialog(this);
		progressDlg.setMessage(getString(R.string.sending));

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.Verify_Phone));

		mLayoutOther = findViewById(R.id.layout_others_country_code);
		mLayoutOther.setVisibility(View.GONE);
		mEditCountryCodeOther = (EditText) findViewById(R.id.edit_country_code);

		// Registration for id 80000, removed again in onDestroy.
		NotificationCenter.getInstance().addObserver(this, 80000);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The message shows the joined number, e.g. "+1" + "5551234567". OK starts the code request,
	 * and Cancel selects the typed number so it can be retyped.
	 */
	private void showConfirmDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getVeriCode();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mEditPN.selectAll();
							}
						})
				.setTitle(R.string.msg_title_vericode)
				.setMessage(
						getString(R.string.msg_content_vericode, mPrefix
								+ mPhone));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void setupUI() {
		setContentView(R.layout.verify_phone_activity);

		etVeriCode = (EditText) findViewById(R.id.etVeriCode);

		// Opens the country list asking for a code. The chosen country comes back through
		// onActivityResult.
		findViewById(R.id.layoutRegion).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent_code = new Intent(
								VerifyPhoneActivity.this,
								CountryListActivity.class);
						intent_code.putExtra("need_what", "code");
						startActivityForResult(intent_code, GET_CODE);
					}
				});

		// Returns false so the touch still reaches other handlers after the keyboard is hidden.
		findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		mEditPN = (EditText) findViewById(R.id.edit_phonenumber);

		mEditCPN = (TextView) findViewById(R.id.viewcode);
		mEditRegion = (TextView) findViewById(R.id.txtRegion);
		imgFlag = (ImageView) findViewById(R.id.imgFlag);
		imgFlag.setImageDrawable(getResources().getDrawable(R.drawable.flag_us));

		btnSendCode = (TextView) findViewById(R.id.btnSendCode);
		btnSendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String countryCode = "";
				// The free-entry field is visible only after "+Others" was picked. A "+" is added
				// so its value has the same form as the picker's code text.
				if (mLayoutOther.getVisibility() == View.VISIBLE) {
					countryCode = mEditCountryCodeOther.getText().toString();
					if (countryCode == null
							|| countryCode.trim().equals("")) {

						showErrorMessage(ERROR_EMPTY_COUNTRYCODE);
						return;
					}
					countryCode = "+" + countryCode;
				} else
					countryCode = mEditCPN.getText().toString();

				String phonenumber = mEditPN.getText().toString();

				if (phonenumber == null || phonenumber.trim().equals("")) {
					showErrorMessage(ERROR_EMPTY_PHONENUMBER);
					return;
				}

				mPrefix = countryCode;
				// Keeps digits only, so "(555) 123-4567" becomes "5551234567".
				mPhone = phonenumber.replaceAll("[^0-9]", "");
				if (!checkPhoneNumber()) {
					mPrefix = mPhone = "";
					showErrorMessage(ERROR_WRONG_PHONENUMBER);
				} else {
					showConfirmDlg();
				}

			}
		});

		btnContinue = (TextView) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only length is checked after trimming: "" gives the empty-code error, "12345"
				// the too-short error, and "123456" or longer is sent.
				String vericode = etVeriCode.getText().toString().trim();
				if (vericode.length() == 0) {
					showErrorMessage(ERROR_EMPTY_VERICODE);
				} else if (vericode.length() < 6) {
					showErrorMessage(ERROR_NOT_VERICODE);
				} else
					doVerifyCode(vericode);
			}
		});

	}

	private boolean checkPhoneNumber() {
		// Builds country digits plus national digits, e.g. "+976" and "99112233" give
		// "97699112233".
		return isValied(mPrefix, mPrefix.substring(1) + mPhone);
	}

	/**
	 * Turns the prefix digits into a calling code and tries the number against each region that
	 * shares that code. An empty region list returns false.
	 */
	private boolean isValied(String prefix, String number) {
		boolean res = false;
		prefix = prefix.replaceAll("[^0-9]", "");

		List<String> countries = phoneUtil.getRegionCodesForCountryCode(Integer
				.parseInt(prefix));
		// res is reset each pass, so the result comes from the last region that parsed, not from
		// any region.
		for (int i = 0; i < countries.size(); i++) {
			String country = countries.get(i);
			// Since number is reassigned, the "02" is added at most once: "1234567" becomes
			// "021234567", which has nine characters on later passes.
			if (number.length() == 7)
				number = "02" + number;
			res = false;

			Phonenumber.PhoneNumber phNumberProto;
			try {
				phNumberProto = phoneUtil.parse(number, country);

				boolean isValied = phoneUtil.isValidNumber(phNumberProto);
				res = isValied;
				if (isValied) {
					String formated = phoneUtil
							.format(phNumberProto,
									PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
					DebugConfig.debug(this.getClass().getName(),
							"valied number = " + formated);

				} else {

					// Accept Mongolian (976) ranges the library rejects
					if (phNumberProto.getCountryCode() == 976
							&& phNumberProto.getNationalNumber() >= 86000000
							&& phNumberProto.getNationalNumber() < 87000000)
						res = true;
					// A second accepted block: national numbers 92000000 to 92999999.
					if (phNumberProto.getCountryCode() == 976
							&& phNumberProto.getNationalNumber() >= 92000000
							&& phNumberProto.getNationalNumber() < 93000000)
						res = true;
					DebugConfig.debug(this.getClass().getName(),
							"invalied number = " + number);
				}

			} catch (NumberParseException e) {
				// res was just set to false, so a parse failure returns false without trying the
				// remaining regions.
				return res;
			}
		}
		return res;
	}

	/**
	 * Only failures are reported. On code 0 the dialog is hidden and the user is left to type the
	 * received code.
	 */
	void getVeriCode() {
		new AsyncTask<Void, Void, HashMap<String, String>>() {

			@Override
			protected void onPreExecute() {
				if (progressDlg != null && !VerifyPhoneActivity.this.isFinishing()) {
					progressDlg.setCanceledOnTouchOutside(false);
					progressDlg.show();
				}
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return WebApiUtility.GetVeriCode(mApiKey, mPrefix, mPhone,
						mLangCode);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				if (progressDlg != null && !VerifyPhoneActivity.this.isFinishing()) {
					progressDlg.hide();
				}
				if (result == null) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.alert_operation_failed, false);

					return;
				}
				String resCode = result.get("code");
				// Stays -1 when "code" is missing or not numeric, which leads to the generic
				// failure toast.
				int nResCode = -1;

				try {
					nResCode = Integer.valueOf(resCode);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// -800 is shown as a network error, separate from the other non-zero codes.
				if (nResCode == -800) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.network_error, false);
					return;
				}
				if (nResCode != 0) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.alert_operation_failed, false);
					return;
				}

			}
		}.execute();
	}

	/**
	 * Uses mPrefix and mPhone from the last send check together with the typed code.
	 */
	void doVerifyCode(final String vericode) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected void onPreExecute() {
				if (progressDlg != null && !VerifyPhoneActivity.this.isFinishing()) {
					progressDlg.setCanceledOnTouchOutside(false);
					progressDlg.setMessage(getString(R.string.please_wait_momment));
					progressDlg.show();
				}
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return WebApiUtility.VerifyCode(mApiKey, mPrefix, mPhone,
						vericode);

			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				if (progressDlg != null && !isFinishing()) {
					progressDlg.hide();
				}

				if (result == null) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.alert_operation_failed, false);
					return;
				}
				String resCode = result.get("code");
				int nResCode = -1;

				try {
					nResCode = Integer.valueOf(resCode);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (nResCode == -800) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.network_error, false);
					return;
				}
				// Code 4 means the server rejected the entered code.
				if (nResCode == 4) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.wrong_vericode, false);
					return;
				}

				if (nResCode != 0) {
					GlobalFunc.showToast(VerifyPhoneActivity.this,
							R.string.alert_operation_failed, false);
					return;
				} else {
					// Only the national digits are saved, without the prefix. The next screen is
					// started while this activity stays open.
					ImApp.getInstance().setSharedPrefValueString("user_phone",
							mPhone);

					Intent intent = new Intent(VerifyPhoneActivity.this,
							FindFBFriendActivity.class);
					startActivity(intent);
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Ignores cancelled picks, so the previous country and flag remain.
		if (requestCode == GET_CODE && resultCode == RESULT_OK) {

			String strcode = intent.getStringExtra("country_code");
			String region = intent.getStringExtra("region");
			String flag_id = intent.getStringExtra("flag_id");
			mLangCode = intent.getStringExtra("lang_code");

			mEditCPN.setText(strcode);
			mEditRegion.setText(region);

			// "+Others" switches to free entry, prefilled with "976", with the cursor after its
			// three digits.
			if (strcode.equals("+Others")) {
				mLayoutOther.setVisibility(View.VISIBLE);
				mEditCPN.setVisibility(View.GONE);
				mEditCountryCodeOther.setText("976");
				mEditCountryCodeOther.requestFocus();
				mEditCountryCodeOther.setSelection(3);
			} else {
				mLayoutOther.setVisibility(View.GONE);
				mEditCPN.setVisibility(View.VISIBLE);
			}

			// The flag arrives as a string holding a drawable resource id and is parsed to an int.
			if (flag_id != null)
				imgFlag.setImageDrawable(getResources().getDrawable(
						Integer.valueOf(flag_id)));
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (progressDlg != null)
			progressDlg.dismiss();
		// Matches the registration made in onCreate.
		NotificationCenter.getInstance().removeObserver(this, 80000);
	}

	/**
	 * A code with no branch below keeps the "Alert" title and shows no message.
	 */
	private void showErrorMessage(int res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setTitle("Alert");

		if (res == ERROR_CONNECTION) {
			builder.setTitle(R.string.title_connectError);
			builder.setMessage(R.string.content_connectError);
		} else if (res == ERROR_WRONG_PHONENUMBER) {
			builder.setTitle(R.string.msg_invalidnumber);
			builder.setMessage(R.string.msg_invalidcontent);
		} else if (res == ERROR_WRONG_PHONE_FORMAT) {
			builder.setTitle(R.string.msg_invalidnumber);
			builder.setMessage(R.string.format_phonenumber);
		} else if (res == ERROR_EMPTY_COUNTRYCODE) {
			builder.setTitle(R.string.msg_invalidnumber);
			builder.setMessage(R.string.msg_input_countrycode);
		} else if (res == ERROR_EMPTY_PHONENUMBER) {
			builder.setTitle(R.string.msg_invalidnumber);
			builder.setMessage(R.string.msg_input_phonenumber);
		} else if (res == ERROR_EMPTY_VERICODE) {
			builder.setTitle(R.string.invalid_vericode);
			builder.setMessage(R.string.input_vericode);
		} else if (res == ERROR_NOT_VERICODE) {
			builder.setTitle(R.string.invalid_vericode);
			builder.setMessage(R.string.not_vericode);
		} else if (res == ERROR_USER_OVERFLOWED) {
			builder.setTitle(R.string.msg_title_error);
			builder.setMessage(R.string.msg_content_user_overflowed);
		} else if (res == ERROR_USER_DELETED) {
			builder.setTitle(R.string.msg_title_error);
			builder.setMessage(R.string.msg_content_user_deleted);
		} else if (res == ERROR_USER_REPORTED) {
			builder.setTitle(R.string.msg_title_error);
			builder.setMessage(R.string.msg_content_user_reported);
		}

		AlertDialog diag = builder.create();
		diag.show();
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Other notification ids are ignored.
		if (id == 80000) {
			finish();
		}

	}
}
