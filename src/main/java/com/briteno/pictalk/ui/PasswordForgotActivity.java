/*
 * Lets a user request a password reset by e-mail. Tapping the verify button checks connectivity,
 * then sendCode does a light check of the address and calls WebApiUtility.FINDPASSWORDBYEMAIL on
 * an AsyncTask while a non-cancelable progress dialog blocks the screen. The "code" entry of the
 * returned map picks the toast: 0 means sent, -800 a network error, anything else a failure.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.WebApiUtility;

import java.util.HashMap;

public class PasswordForgotActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText		mEmail;
	private TextView		btn_verify;
	
	ProgressDialog progressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdforgot);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);		
		setActionBarTitle(getString(R.string.forgot_pwd));
		
		mEmail	= (EditText) findViewById(R.id.txt_email);
		
		btn_verify = (TextView) findViewById(R.id.btn_verify);
		btn_verify.setOnClickListener(this);
		
		// hide the soft keyboard when the root view is touched
		View rootView = findViewById(R.id.rootView);
		// Returning false leaves the touch unconsumed, so views still receive it; the only effect
		// is that the soft keyboard is dismissed.
		rootView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		 
		// Created once and reused for every request; it cannot be cancelled by back or by an
		// outside touch, so the user waits for the call to finish.
		progressDlg = new ProgressDialog(this);
		progressDlg.setMessage(getString(R.string.please_wait_momment));
		progressDlg.setCancelable(false);
		progressDlg.setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (progressDlg != null)
			progressDlg.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {	
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
			case android.R.id.home:
			{
				finish();
				
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_verify:
				// Connectivity is checked before any validation, so an offline user sees the
				// network toast even with an empty address.
				if (!mApp.isNetworkAvailableAndConnected()) {
					GlobalFunc.showToast(this, R.string.network_error, false);
				} else {
					sendCode();
				}
				break;
		} 
	}	
	
	
	private void sendCode() {		
		
		final String strEmail = mEmail.getText().toString();
		// The only format check is an '@' somewhere in the text; "a@" passes and is sent to the
		// server as typed.
		if (strEmail.length() == 0) {
			GlobalFunc.showToast(this, R.string.empty_email, false);
		} else if (!strEmail.contains("@")) {
			GlobalFunc.showToast(this, R.string.invalid_email_content, false);
		} else {						
			new AsyncTask<Void, Void, HashMap<String, String> >() {			
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Skipped while the activity is finishing, since its window is going away.
					if (progressDlg != null && !isFinishing()) {
						progressDlg.show();
					}
				}
				
				@Override
				protected HashMap<String, String> doInBackground(Void... params) {
					// Runs off the UI thread; strEmail is final so the anonymous task can capture
					// it.
					return WebApiUtility.FINDPASSWORDBYEMAIL(strEmail);
				}
				
				@Override
				protected void onPostExecute(HashMap<String, String> result) {
					super.onPostExecute(result);
					
					if (progressDlg != null && !isFinishing()) {
						progressDlg.hide();
					}
					
					String resCode = result.get("code");
					// -1 is the fallback when "code" is not a parsable number, and it falls into
					// the generic failure branch below.
					int nResCode = -1;
					try {
						nResCode = Integer.valueOf(resCode).intValue();
					} catch (Exception e) {						
						e.printStackTrace();
					}
					
					// -800 is the code that maps to the network-error toast; only 0 counts as
					// success.
					if (nResCode == -800){
						GlobalFunc.showToast(PasswordForgotActivity.this, R.string.network_error, false);					
					} else if(nResCode != 0) {
						GlobalFunc.showToast(PasswordForgotActivity.this, R.string.alert_operation_failed, false);
					} else {				
						GlobalFunc.showToast(PasswordForgotActivity.this, R.string.sent_pwd, false);					 
					}						
				}
			}.execute();
		}
	}

}
