/*
 * Stand-in for Huawei HMS push (not served): the service that HMS calls with messages and new
 * tokens.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {
  public void onMessageDelivered(String msgId, Exception exception) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  public void onNewToken(String token) {
  }

  public void onNewToken(String token, Bundle bundle) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
