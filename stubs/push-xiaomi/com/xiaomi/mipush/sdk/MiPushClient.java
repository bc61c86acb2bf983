/*
 * Stand-in for Xiaomi MiPush (a cloud service, not served): registration computes the reg id from
 * the app id, the app key and the package, and delivers the "register" result as a broadcast to
 * the app's receiver, as MiPush does. An empty app id or key gives result code 70000001.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

public class MiPushClient {
  private MiPushClient() {
  }

  public static void registerPush(Context context, String appId, String appKey) {
    Intent result = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
    result.putExtra("command", "register");
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
      result.putExtra("result_code", 70000001L).putExtra("reason", "invalid app id or key");
    } else {
      String seed = "mi:" + appId + ":" + appKey + ":" + context.getPackageName();
      byte[] id = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
      ArrayList<String> arguments = new ArrayList<>();
      arguments.add(Base64.getEncoder().withoutPadding().encodeToString(id));
      result.putExtra("result_code", 0L).putStringArrayListExtra("command_arguments", arguments);
    }
    context.sendBroadcast(result);
  }

  public static void unregisterPush(Context context) {
    Intent result = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
    context.sendBroadcast(result.putExtra("command", "unregister").putExtra("result_code", 0L));
  }
}
