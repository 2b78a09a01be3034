/*
 * Shows one help popup at a time. It is kept in the static dialog field, which the OK, cancel and
 * dismiss listeners clear when the popup closes. Both the title and the text are rendered as HTML.
 */
package com.syrito.security.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrito.security.R;

public final class HelpDialog {
	static Dialog dialog = null;

	public static void show(final Context context, final String dialogTitle, final String dialogText) {
		// While a popup is open, further calls are ignored, even with a different title or text.
		if (dialog == null) {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
			dialog.setContentView(R.layout.help_dialog);
			((TextView)dialog.findViewById(R.id.popup_header_text)).setText(Html.fromHtml(dialogTitle));
			((TextView)dialog.findViewById(R.id.help_content)).setText(Html.fromHtml(dialogText));
			((Button)dialog.findViewById(R.id.help_btn_ok)).setOnClickListener(new HelpDialogOkListener());
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new HelpDialogCancelListener());
			dialog.setOnDismissListener(new HelpDialogDismissListener());
			dialog.show();
		}
	}
}
