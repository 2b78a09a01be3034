/*
 * Shows a text in a dialog-themed screen that can be closed only with its OK button. When the
 * "sound" extra is set, it holds a wake lock that turns the screen on. For sources other than
 * "sms" it also starts the LockManager alarm. OK stops the alarm and releases the wake lock, and
 * onDestroy releases the wake lock if it is still held.
 */
package com.lantavia.antitheft.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ShowMessageActivity extends Activity implements View.OnClickListener
{
	private TextView messageView = null;
	private Button okButton = null;
	private String message = null;
	private boolean soundEnabled = false;
	private String source = null;
	private PowerManager.WakeLock wakeLock = null;
	private LockManager lockManager = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The window feature and theme are set before super.onCreate and setContentView, which is
		// when they take effect.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setTheme( android.R.style.Theme_Dialog );

		super.onCreate( savedInstanceState );

		try
		{
			Intent intent = getIntent();
			if ( intent == null )
			{
				finish();
			}
			else
			{
				lockManager = LockManager.getInstance();

				soundEnabled = intent.getBooleanExtra( "sound", false );
				message = intent.getStringExtra( "message" );
				source = intent.getStringExtra( "source" );

				if ( soundEnabled )
				{
					PowerManager pm = (PowerManager) getBaseContext().getSystemService( Context.POWER_SERVICE );
					wakeLock = pm.newWakeLock( ( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP ), "Lantavia" );
					wakeLock.acquire();
				}

				setContentView( ResourceIds.showMessageLayout );

				messageView = (TextView) findViewById( ViewIds.messageViewId );
				okButton = (Button) findViewById( ViewIds.okButtonId );

				okButton.setOnClickListener( this );

				if ( message != null )
				{
					messageView.setText( message );
				}
				else
				{
					messageView.setText( StringRes.emptyMessageText );
				}

				// SMS SCREAM callers have already started the alarm, so it is started here only
				// for a non-null source other than "sms", such as "web".
				if ( soundEnabled && source != null && !source.equals( "sms" ) )
				{
					lockManager.startScreaming();
				}
			}
		}
		catch ( Exception e )
		{
			// Any exception during setup, such as a missing view, closes the screen.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if ( wakeLock != null && wakeLock.isHeld() )
		{
			wakeLock.release();
		}
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// don't allow user to dismiss the screen except from ok button
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			return true;
		}

		// Every key is consumed, not only Back, so key presses never reach the activity.
		return true;
	}

	@Override
	public void onClick( View view )
	{
		if ( view.getId() == ViewIds.okButtonId )
		{
			if ( soundEnabled )
			{
				// The alarm is stopped whenever sound was requested, including for sms sources,
				// where the alarm was started by BDIntentService rather than by this screen.
				lockManager.stopScreaming();

				if ( wakeLock != null && wakeLock.isHeld() )
				{
					wakeLock.release();
				}
			}

			finish();
		}
	}
}
