/*
 * Full-screen warning for a blocked web address. It reads the address, the status codes and the
 * browser package from its intent extras, then fills the description from the first matching
 * status and logs the event. Going back removes the address from browser history and closes the
 * screen. Proceeding logs the address with the manager and reopens it in the same browser. Keys
 * are swallowed, so only these two controls close it.
 */
package com.syrito.security.websecurity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SdkException;
import com.lantavia.websecurity.WebSecurityManager;
import com.syrito.security.BaseHelpActivity;
import com.syrito.security.DialogHelper;
import com.syrito.security.R;

import java.util.ArrayList;

public class WebSecurityAlert
  extends BaseHelpActivity
{
  private Button goBackButton = null;
  private TextView urlTextView = null;
  private String url = null;
  private String browser = null;
  private ArrayList statusUrls = null;
  private TextView descriptionTextView = null;
  private TextView proceedTextView = null;
  private WebSecurityManager webSecurity = null;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    try
    {
      this.webSecurity = WebSecurityManager.getInstance();
    }
    catch (SdkException e)
    {
      // A missing manager is tolerated; proceeding then only skips logUrl.
      this.webSecurity = null;
    }
    setContentView(R.layout.websecurity_alert);
    try
    {
      Bundle extras = getIntent().getExtras();
      // Without extras the layout is shown, but no text is filled and no click listener is set.
      if (extras != null)
      {
        setupTitleBar(false, 0, 0);
        this.url = extras.getString("URL");
        this.statusUrls = extras.getIntegerArrayList("statusURL");
        this.browser = extras.getString("browser");
        this.goBackButton = ((Button)findViewById(R.id.ImgBtnGoBackSafety));
        this.goBackButton.setOnClickListener(this);
        this.urlTextView = ((TextView)findViewById(R.id.textViewWebSecurityAlertURL));
        this.urlTextView.setText(this.url);
        this.descriptionTextView = ((TextView)findViewById(R.id.textViewWebSecurityAlertDescription));
        // Statuses are tested in a fixed order, so the first match wins; a list with both 5 and 7
        // shows the phishing text. A list with none of 4, 5, 6, 3 or 7 keeps the layout's default
        // description and logs nothing.
        if (this.statusUrls.contains(Integer.valueOf(4)))
        {
          this.descriptionTextView.setText(String.format(getString(R.string.web_security_alert_description), new Object[] { getString(R.string.web_security_malicious) }));
          DialogHelper.logEvent(String.format(getString(R.string.web_security_alert_log_event), new Object[] { getString(R.string.web_security_malicious), this.url }));
        }
        else if (this.statusUrls.contains(Integer.valueOf(5)))
        {
          this.descriptionTextView.setText(String.format(getString(R.string.web_security_alert_description), new Object[] { getString(R.string.web_security_phishing) }));
          DialogHelper.logEvent(String.format(getString(R.string.web_security_alert_log_event), new Object[] { getString(R.string.web_security_phishing), this.url }));
        }
        else if ((this.statusUrls.contains(Integer.valueOf(6))) || (this.statusUrls.contains(Integer.valueOf(3))))
        {
          this.descriptionTextView.setText(String.format(getString(R.string.web_security_alert_description), new Object[] { getString(R.string.web_security_fraud) }));
          DialogHelper.logEvent(String.format(getString(R.string.web_security_alert_log_event), new Object[] { getString(R.string.web_security_fraud), this.url }));
        }
        else if (this.statusUrls.contains(Integer.valueOf(7)))
        {
          this.descriptionTextView.setText(String.format(getString(R.string.web_security_alert_description), new Object[] { getString(R.string.web_security_spam) }));
          DialogHelper.logEvent(String.format(getString(R.string.web_security_alert_log_event), new Object[] { getString(R.string.web_security_spam), this.url }));
        }
        this.proceedTextView = ((TextView)findViewById(R.id.textViewWebSecurityAlertProceedToSite));
        // The proceed label is underlined over its whole length.
        SpannableString spans = new SpannableString(this.proceedTextView.getText());
        spans.setSpan(new UnderlineSpan(), 0, spans.length(), 0);
        this.proceedTextView.setText(spans);
        this.proceedTextView.setOnClickListener(this);
      }
      return;
    }
    catch (Exception e)
    {
      // Any failure while binding, such as a null status list reaching contains, closes the
      // screen.
      ReportLogger.logError("exception in WebSecurityAlert - InitData: " + e.toString());
      finish();
    }
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Every key is reported as handled, so the back key does not close the warning.
    return true;
  }
  
  public void onClick(View v)
  {
    try
    {
      switch (v.getId())
      {
      case R.id.ImgBtnGoBackSafety: 
        // remove the blocked address from the history, with and without the trailing slash
        ContentResolver cr = getContentResolver();
        // The two tests are exclusive because the first leaves url unchanged. An address without
        // the slash is deleted, then has '/' appended and is deleted again, so url keeps that
        // slash afterwards. An empty url makes charAt throw, and the catch logs it while the
        // screen stays open.
        if (this.url.charAt(this.url.length() - 1) == '/')
        {
          Browser.deleteFromHistory(cr, this.url);
          Browser.deleteFromHistory(cr, this.url.substring(0, this.url.length() - 1));
        }
        if (this.url.charAt(this.url.length() - 1) != '/')
        {
          Browser.deleteFromHistory(cr, this.url);
          this.url += "/";
          Browser.deleteFromHistory(cr, this.url);
        }
        finish();
        break;
      case R.id.textViewWebSecurityAlertProceedToSite: 
        if (this.webSecurity != null) {
          this.webSecurity.logUrl(this.url);
        }
        // With a known browser package the address goes back to that browser, and the
        // application-id extra, which the stock browser uses to reuse one window per id, is set to
        // that package. Without one, any handler may open it.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.url));
        if (this.browser != null) {
          intent.setPackage(this.browser).putExtra("com.android.browser.application_id", this.browser);
        }
        startActivity(intent);
        // Both exits finish the warning once the next screen has been started.
        finish();
        break;
      default: 
        super.onClick(v);
        return;
      }
    }
    catch (Exception e)
    {
      ReportLogger.logError("error in onClick - WebSecurityAudit: " + e.toString());
    }
  }
}
