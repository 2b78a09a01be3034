/*
 * Stored license record: an empty serialHash means no license, and checkTime, remaining and
 * validFrom are in milliseconds.
 */
package com.bd.android.shared;

final class LicenseInfo {
  public String serialHash = "";
  public String info = "";
  public long checkTime = 0;
  public long remaining = 0;
  public long validFrom = 0;
  public int partnerId = -1;
  public String license = null;
  public int interval = 0;

  final boolean hasSerial() {
    return serialHash.length() > 0;
  }
}
