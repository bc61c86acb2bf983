/*
 * Stand-in for Huawei HMS push (a cloud service, not served): the push token is computed from the
 * app id, the scope and the package. An empty app id or scope fails as HMS does (907135000,
 * arguments invalid); so does a device that is not a Huawei/Honor one (907135003, HMS Core
 * missing).
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context;
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context.getApplicationContext());
  }

  /** Blocks like the real call; must not run on the main thread. */
  public String getToken(String appId, String scope) throws ApiException {
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
      throw new ApiException(907135000, "arguments invalid");
    }
    if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && !"HONOR".equalsIgnoreCase(Build.MANUFACTURER)) {
      throw new ApiException(907135003, "HMS Core is not installed");
    }
    String seed = "hms:" + appId + ":" + scope + ":" + context.getPackageName();
    return "IQAAAACy" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
  }
}
