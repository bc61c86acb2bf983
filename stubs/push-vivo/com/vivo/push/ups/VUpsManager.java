/*
 * Stand-in for vivo's unified push alliance API (a cloud service, not served): registration
 * computes a token from the app id, key, secret and package; an empty one of them gives code 101.
 */
package com.vivo.push.ups;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class VUpsManager {
  private static final VUpsManager INSTANCE = new VUpsManager();

  public static VUpsManager getInstance() {
    return INSTANCE;
  }

  public void turnOnPush(Context context, UPSTurnCallback callback) {
    callback.onResult(new CodeResult(0));
  }

  public void registerToken(Context context, String appId, String appKey, String appSecret, UPSRegisterCallback callback) {
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
      callback.onResult(new TokenResult(101, null));
      return;
    }
    String seed = "ups:" + appId + ":" + appKey + ":" + appSecret + ":" + context.getPackageName();
    callback.onResult(new TokenResult(0, UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString()));
  }

  public void unRegisterToken(Context context, UPSRegisterCallback callback) {
    callback.onResult(new TokenResult(0, null));
  }
}
