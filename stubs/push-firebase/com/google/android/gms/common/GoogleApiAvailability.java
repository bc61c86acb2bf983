/*
 * Stand-in for Google Play services (a cloud-backed service, not served): Play services count as
 * available when the device has the package com.google.android.gms installed.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  /** 0 (SUCCESS) with Play services installed, else 1 (SERVICE_MISSING). */
  public int isGooglePlayServicesAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return 0;
    } catch (PackageManager.NameNotFoundException e) {
      return 1;
    }
  }
}
