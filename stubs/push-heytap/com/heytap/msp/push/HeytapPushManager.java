/*
 * Stand-in for HeyTap (OPPO) push (a cloud service, not served): push is supported where the
 * device has the HeyTap push service (package com.heytap.mcs, or com.coloros.mcs on older
 * ColorOS); registration computes the register id from the app key, the secret and the package
 * and reports it through the callback. An empty key or secret gives code 14 (invalid app).
 */
package com.heytap.msp.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HeytapPushManager {
  private static ICallBackResultService callback;

  private HeytapPushManager() {
  }

  public static boolean isSupportPush(Context context) {
    for (String name : new String[] {"com.heytap.mcs", "com.coloros.mcs"}) {
      try {
        context.getPackageManager().getPackageInfo(name, 0);
        return true;
      } catch (PackageManager.NameNotFoundException e) {
        // not this one
      }
    }
    return false;
  }

  public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    HeytapPushManager.callback = callback;
    if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
      callback.onRegister(14, null);
      return;
    }
    String seed = "heytap:" + appKey + ":" + appSecret + ":" + context.getPackageName();
    callback.onRegister(0, UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
  }

  public static void unRegister() {
    if (callback != null) {
      callback.onUnRegister(0);
      callback = null;
    }
  }
}
