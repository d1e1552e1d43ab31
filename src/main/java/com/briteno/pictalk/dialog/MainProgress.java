/*
 * Builds a modal progress dialog with the please-wait message that neither the back key nor a
 * touch outside can cancel.
 */
package com.briteno.pictalk.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.briteno.pictalk.R;

public class MainProgress extends ProgressDialog {
	public MainProgress(Context context) {
		super(context);
		setMessage(context.getString(R.string.please_wait_momment));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
}
