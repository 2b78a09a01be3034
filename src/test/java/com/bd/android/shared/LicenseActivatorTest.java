package com.bd.android.shared;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {
  @BeforeClass
  public static void server() throws Exception {
    StubServer.shared();
  }

  @Test
  public void refusedKeyEndsWith201AndNoTimeLeft() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    SharedUtils.getDeviceId2(app);
    final List<Integer> results = new ArrayList<Integer>();
    final LicenseActivator activator = LicenseActivator.init(app, "ABCDEFG", "user@example.com", "token",
        new int[] {1}, new int[] {7}, "CLIENT", results::add, true);
    Wait.until(() -> !results.isEmpty());
    assertEquals(Integer.valueOf(201), results.get(0));
    assertEquals(202, activator.getStatus());
    assertEquals(0, activator.getDaysLeft());
  }
}
