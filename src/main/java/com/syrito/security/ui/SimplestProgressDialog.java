/*
 * A bare indeterminate spinner dialog with the SimplestProgressDialog style and no title. It is
 * built only through create, which takes the caller's cancel listener.
 */
package com.syrito.security.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syrito.security.R;

public final class SimplestProgressDialog extends Dialog {

	public static SimplestProgressDialog create(final Context context, final DialogInterface.OnCancelListener onCancelListener) {
		SimplestProgressDialog progressDialog = new SimplestProgressDialog(context);
		progressDialog.setTitle(null);
		// Being cancelable, the back key cancels it and runs the given listener.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(onCancelListener);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return progressDialog;
	}

	/**
	 * Private, so every instance gets its spinner and listener from create.
	 */
	private SimplestProgressDialog(final Context context) {
		super(context, R.style.SimplestProgressDialog);
	}
}
