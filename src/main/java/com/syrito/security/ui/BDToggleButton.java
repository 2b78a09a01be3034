/*
 * A ToggleButton whose release can be held back by a ClickGuard. When setClickGuard has set a
 * guard and the license allows its feature, lifting the finger asks the guard to authorize. The
 * click then happens only through the callback passed to it. Without a guard, or when the license
 * check fails, the button acts as a normal toggle.
 */
package com.syrito.security.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.bd.android.shared.LicenseActivator2;
import com.syrito.security.R;
import com.syrito.security.antitheft.ClickGuard;

public class BDToggleButton
  extends ToggleButton
{
  Context parentContext = null;
  private ClickGuard clickGuard = null;
  private int featureId;
  
  public BDToggleButton(Context context)
  {
    super(context);
    this.parentContext = context;
  }
  
  public BDToggleButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.parentContext = context;
  }
  
  public BDToggleButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.parentContext = context;
  }
  
  public boolean onTouchEvent(MotionEvent event)
  {
    // featureId stays 0 until setClickGuard is called.
    if (!LicenseActivator2.getInstance(parentContext).isModuleAllowed(featureId)) {
      return super.onTouchEvent(event);
    }
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      setPressed(false);
      // the click only goes through once the guard confirms it
      if (this.clickGuard != null) {
        this.clickGuard.authorize(false, new ToggleButtonClickCallback(this));
      } else {
        performClick();
      }
      // Consuming the release stops the superclass from performing its own click, so the toggle
      // flips at most once per tap.
      return true;
    }
    return super.onTouchEvent(event);
  }
  
  public final void setClickGuard(ClickGuard clickGuard, int id)
  {
    this.clickGuard = clickGuard;
    this.featureId = id;
  }
  
  public final void resetToOff()
  {
    setBackgroundResource(R.drawable.toggle_off_big);
    setChecked(false);
  }
}
