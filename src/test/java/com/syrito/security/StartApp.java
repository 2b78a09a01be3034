/*
 * Boots the app under Robolectric and prints what the first screen shows. BDMain is built; when it
 * finished after starting another activity, that activity is built from the same intent instead.
 * The window's visible view tree is then walked depth first, printing every TextView that has
 * text.
 */
package com.syrito.security;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrito.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app (README: mvn -B -q test -Dtest=StartApp): the stub server and the server
 * setting, then BDApplication and BDMain from the manifest; prints what the screen shows. Its
 * name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @BeforeClass
  public static void server() throws Exception {
    StubServer.shared();
  }

  @Test
  public void start() {
    System.out.println("server: " + System.getProperty("server"));
    System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
    Activity screen = Robolectric.buildActivity(BDMain.class).setup().get();
    final Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
    // Both conditions are needed: a finishing BDMain without a started intent, or a started intent
    // while BDMain stays open, leaves BDMain as the printed screen.
    if (screen.isFinishing() && next != null) {
      System.out.println("BDMain opened " + next.getComponent().getClassName());
      screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
    }
    System.out.println("screen: " + screen.getClass().getName());
    print(screen.getWindow().getDecorView());
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> activityClass(final Intent intent) {
    try {
      // The cast is unchecked, so a started component that is not an Activity fails only when it
      // is built; a missing class becomes an IllegalStateException.
      return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    } catch (final ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void print(final View view) {
    // A view that is invisible or gone is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Buttons and EditTexts are TextViews, so their labels and contents print too.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
