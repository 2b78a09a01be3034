package com.syrito.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.SharedUtils;
import com.syrito.stub.StubServer;
import com.syrito.testing.Wait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the app screens rest on: licence state, package lookups, phone info, string hash. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
  @BeforeClass
  public static void server() throws Exception {
    StubServer.shared();
  }

  @Test
  public void licenceWithoutTimeLeftIsExpiredAndEnablesNoCategory() throws Exception {
    // nothing stored yet: no days, so expired, renewal due, and taken for a trial
    assertEquals(LicenseStatus.BD_LICENSE_EXPIRED, LicenseManager.getLicenseStatus());
    assertTrue(LicenseManager.isRenewalDue());
    assertTrue(LicenseManager.isTrialLicense());
    // the status query asked the licence server, which refused the key
    Wait.until(() -> LicenseActivator.getInstance().getStatus() == 202);
    assertEquals(LicenseStatus.BD_LICENSE_EXPIRED, LicenseManager.getLicenseStatus());
    assertEquals(0, LicenseManager.getLicenseDaysLeft());
    assertTrue(LicenseManager.isRenewalDue());
    assertFalse(LicenseManager.isTrialLicense());
    // modules allowed, but the product licence has expired: no category, not active
    final LicenseManager manager = LicenseManager.getInstance();
    LicenseActivator2.getInstance(RuntimeEnvironment.getApplication()).setSuspended(true);
    assertFalse(manager.isLicenseActive());
    SharedUtils.acceptEula();
    assertFalse(manager.isLicenseActive());
    assertFalse(manager.isCategoryEnabled(16));
  }

  @Test
  public void appManagerLooksUpInstalledPackagesOnly() {
    final Application app = RuntimeEnvironment.getApplication();
    final AppManager manager = AppManager.getInstance();
    assertTrue(manager.isPackageInstalled("com.syrito.security"));
    assertFalse(manager.isPackageInstalled("com.example.absent"));
    assertFalse(manager.isPackageInstalled(null));
    assertEquals(app.getString(R.string.app_name), manager.getAppLabel("com.syrito.security"));
    assertNull(manager.getAppLabel("com.example.absent"));
    assertNotNull(manager.getAppIcon("com.syrito.security"));
    assertNull(manager.getAppIcon("com.example.absent"));
    // without a context nothing is found until one is set
    final AppManager bare = new AppManager();
    assertFalse(bare.isPackageInstalled("com.syrito.security"));
    assertNull(bare.getAppLabel("com.syrito.security"));
    bare.setContext(app);
    assertTrue(bare.isPackageInstalled("com.syrito.security"));
  }

  @Test
  public void phoneInfoNeedsContextAndCredentials() {
    try {
      new PhoneInfoSerializer(null).toJson();
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("no context set"));
    }
    try {
      new PhoneInfoSerializer(RuntimeEnvironment.getApplication()).toJson();
      fail();
    } catch (Exception e) {
      assertEquals("no user credentials!", e.getMessage());
    }
  }

  @Test
  public void stringHashIsJavasStringHash() {
    assertEquals(3105, StringHasher.hashString("ab"));
    assertEquals(0, StringHasher.hashString(""));
    final String longer = "com.example.a.long.package.name";
    assertEquals(longer.hashCode(), StringHasher.hashString(longer));
  }
}
