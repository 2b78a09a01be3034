/*
 * Polls the condition about every 20 ms, idling the main looper before each call, and fails with
 * an AssertionError once 20 s pass.
 */
package com.syrito.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds, for work that AsyncTasks finish there. */
public final class Wait {
  private Wait() {
  }

  public static void until(final Callable<Boolean> condition) throws Exception {
    final long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      // The condition is checked before the deadline, so a last round that succeeds still passes.
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in 20 s");
      }
      Thread.sleep(20);
    }
  }
}
