/*
 * Each screen calls setupTitleBar or initHelp after setContentView. Both look views up by id and
 * skip any view the layout lacks. The help button calls showDialog with 4357, which Android routes
 * to onCreateDialog the first time. appPrefs and tracker are ready for a subclass once its
 * onCreate has called super.
 */
package com.syrito.security;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Tracker;
import com.syrito.security.ui.HelpDialog;

/**
 * Base of the app's screens: the title bar of the layouts (icon, title, help button), the help
 * dialog 4357 and the shared preferences and tracker.
 */
public class BaseHelpActivity extends Activity implements View.OnClickListener
{
	protected AppPreferences appPrefs = null;
	protected Tracker tracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appPrefs = AppPreferences.getInstance(this);
		tracker = new Tracker();
	}

	/**
	 * Hooks the layout's help button to this screen; with a title, the title bar shows it too.
	 */
	protected final void initHelp(boolean withTitle, int iconId, int titleId)
	{
		// findViewById returns null before setContentView or when the layout has no help button;
		// then nothing is hooked.
		View help = findViewById(R.id.btn_help);
		if (help != null)
		{
			// its own listener, since subclasses' onClick handle only their own views
			help.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDialog(4357);
				}
			});
		}
		if (withTitle)
		{
			// setupTitleBar calls back here with false, so the two methods call each other only
			// once.
			setupTitleBar(true, iconId, titleId);
		}
	}

	/**
	 * Shows the icon (when asked) and the title in the layout's title bar and hooks its help button.
	 */
	protected final void setupTitleBar(boolean withIcon, int iconId, int titleId)
	{
		ImageView icon = (ImageView) findViewById(R.id.titlebar_icon);
		if (icon != null)
		{
			if (withIcon && iconId != 0)
			{
				icon.setImageResource(iconId);
				icon.setVisibility(View.VISIBLE);
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		// Title id 0 leaves the layout's text as it is.
		if (title != null && titleId != 0)
		{
			title.setText(titleId);
		}
		initHelp(false, 0, 0);
	}

	/**
	 * Subclasses fall back here for views they don't handle.
	 */
	@Override
	public void onClick(View v)
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// This id must match the one initHelp passes to showDialog.
		if (id == 4357)
		{
			HelpDialog.show(this, getString(R.string.app_name), getString(R.string.help_general));
		}
		return super.onCreateDialog(id);
	}
}
