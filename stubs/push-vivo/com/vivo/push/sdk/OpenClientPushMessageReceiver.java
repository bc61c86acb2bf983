/*
 * Stand-in for vivo push (a cloud service, not served): the receiver that vivo push broadcasts to
 * (action com.vivo.pushclient.action.RECEIVE); a broadcast with the extra "reg_id" reports a new
 * reg id.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.hasExtra("reg_id")) {
      onReceiveRegId(context, intent.getStringExtra("reg_id"));
    }
  }

  public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
  }

  public void onReceiveRegId(Context context, String regId) {
  }
}
