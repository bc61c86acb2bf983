/*
 * Stand-in for vivo push (a cloud service, not served): initialize() reads the app's manifest
 * meta-data com.vivo.push.app_id and com.vivo.push.api_key; turning push on computes the reg id
 * from them and the package. Without the keys, or on a device that isn't a vivo one, turning on
 * fails with state 101 (not supported).
 */
package com.vivo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
  private static PushClient instance;

  private final Context context;
  private String appId;
  private String apiKey;
  private String regId;

  private PushClient(Context context) {
    this.context = context;
  }

  public static synchronized PushClient getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new PushClient(context.getApplicationContext());
    }
    return instance;
  }

  public void initialize() {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = info.metaData;
      if (metaData != null) {
        appId = String.valueOf(metaData.get("com.vivo.push.app_id"));
        apiKey = metaData.getString("com.vivo.push.api_key");
      }
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  public void turnOnPush(IPushActionListener listener) {
    if (apiKey == null || !"vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
      listener.onStateChanged(101);
      return;
    }
    String seed = "vivo:" + appId + ":" + apiKey + ":" + context.getPackageName();
    regId = "1" + Long.toUnsignedString(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
    listener.onStateChanged(0);
  }

  public void turnOffPush(IPushActionListener listener) {
    regId = null;
    listener.onStateChanged(0);
  }

  public String getRegId() {
    return regId;
  }
}
