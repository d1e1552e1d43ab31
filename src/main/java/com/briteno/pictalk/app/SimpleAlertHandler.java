package com.briteno.pictalk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

/** A Handler on the main thread that shows alerts over its activity. */
public class SimpleAlertHandler extends Handler {

	private final Activity mActivity;

	public SimpleAlertHandler(Activity activity) {
		super(activity.getMainLooper());
		mActivity = activity;
	}

	public void showServiceErrorAlert(final String msg) {
		post(new Runnable() {
			public void run() {
				if (!mActivity.isFinishing())
					new AlertDialog.Builder(mActivity).setMessage(msg)
							.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
