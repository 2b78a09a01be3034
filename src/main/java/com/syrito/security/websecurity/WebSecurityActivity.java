/*
 * Screen that shows and switches web protection. onResume and every toggle refresh the button, the
 * status text and the image from two sources: the license check for module 16 and the manager's
 * isProtectionEnabled. A tap on the toggle writes the button's new checked state to the manager,
 * logs an ON or OFF event and refreshes. Other clicks go to the base class.
 */
package com.syrito.security.websecurity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.ReportLogger;
import com.lantavia.websecurity.WebSecurityManager;
import com.syrito.security.BaseHelpActivity;
import com.syrito.security.DialogHelper;
import com.syrito.security.R;
import com.syrito.security.ui.BDToggleButton;
import com.syrito.security.ui.HelpDialog;

public class WebSecurityActivity
  extends BaseHelpActivity
{
  private TextView moduleTextView = null;
  private ImageView statusImage = null;
  private BDToggleButton onOffButton = null;
  private WebSecurityManager webSecurity = null;
  private boolean moduleEnabled = false;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    // A failure while building the screen is only logged and does not finish the activity.
    try
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.websecurity_activity);
      this.webSecurity = WebSecurityManager.getInstance();
      this.moduleTextView = ((TextView)findViewById(R.id.web_security_text_view_module));
      this.statusImage = ((ImageView)findViewById(R.id.web_security_image_status));
      this.onOffButton = ((BDToggleButton)findViewById(R.id.web_security_onOff));
      // The activity handles its own clicks, and onClick routes them by view id.
      this.onOffButton.setOnClickListener(this);
      setupTitleBar(true, R.drawable.icon_websecurity_titlebar, R.string.web_security_title);
    }
    catch (Exception e)
    {
      ReportLogger.logError(e.toString());
    }
  }
  
  protected void onResume()
  {
    super.onResume();
    refreshStatus();
  }
  
  private void refreshStatus()
  {
    // Read on every refresh, so a license change shows on the next resume or toggle.
    this.moduleEnabled = LicenseActivator2.getInstance(this).isModuleAllowed(16);
    boolean currentStatusEnabled = this.webSecurity.isProtectionEnabled();
    if (this.moduleEnabled)
    {
      // setChecked only syncs the button and fires no click listener, so onClick is not re-entered
      // from here.
      this.onOffButton.setChecked(currentStatusEnabled);
      if (currentStatusEnabled)
      {
        this.moduleTextView.setText(getString(R.string.web_security_activity_module_status, new Object[] { getString(R.string.ON_log) }));
        this.statusImage.setImageDrawable(getResources().getDrawable(R.drawable.websec_on));
      }
      else
      {
        this.moduleTextView.setText(getString(R.string.web_security_activity_module_status, new Object[] { getString(R.string.OFF_log) }));
        this.statusImage.setImageDrawable(getResources().getDrawable(R.drawable.websec_off));
      }
    }
    else
    {
      // Without the module, the button, text and image show OFF whatever isProtectionEnabled
      // reports.
      this.onOffButton.resetToOff();
      this.moduleTextView.setText(getString(R.string.web_security_activity_module_status, new Object[] { getString(R.string.OFF_log) }));
      this.statusImage.setImageDrawable(getResources().getDrawable(R.drawable.websec_off));
    }
  }
  
  public void onClick(View v)
  {
    try
    {
      switch (v.getId())
      {
      case R.id.web_security_onOff: 
        // The toggle has already flipped before onClick runs, so isChecked is the state just
        // chosen; tapping an OFF button writes true.
        boolean currentStatusEnabled = this.onOffButton.isChecked();
        this.webSecurity.setProtectionEnabled(currentStatusEnabled);
        if (currentStatusEnabled) {
          DialogHelper.logEvent(getString(R.string.web_security_activity_module_status_log) + " " + getString(R.string.ON_log));
        } else {
          DialogHelper.logEvent(getString(R.string.web_security_activity_module_status_log) + " " + getString(R.string.OFF_log));
        }
        // Refreshing afterwards makes the view follow the manager's state rather than only the
        // button's.
        refreshStatus();
        break;
      default: 
        super.onClick(v);
      }
    }
    catch (Exception e)
    {
      ReportLogger.logError(" error onClick - WebSecurity: " + e.toString());
    }
  }
  
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    // For this id the help popup is shown directly through HelpDialog, and the base class's dialog
    // is still returned.
    case 4357: 
      HelpDialog.show(this, getString(R.string.web_security_title), getString(R.string.help_web_security_activity));
      return super.onCreateDialog(id);
    }
    return super.onCreateDialog(id);
  }
}
