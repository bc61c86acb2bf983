/*
 * Stand-in for Xiaomi MiPush (not served): the receiver that MiPush broadcasts to. A broadcast
 * with action com.xiaomi.mipush.RECEIVE_MESSAGE carries either a command result (extras "command",
 * "command_arguments", "result_code", "reason") or a pass-through message ("key_message"); one with
 * com.xiaomi.mipush.MESSAGE_ARRIVED carries an arrived notification ("key_message").
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class PushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
  public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

  @Override
  public void onReceive(Context context, Intent intent) {
    MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
    if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction()) && message != null) {
      onNotificationMessageArrived(context, message);
    } else if (message != null) {
      onReceivePassThroughMessage(context, message);
    } else if (intent.hasExtra("command")) {
      ArrayList<String> arguments = intent.getStringArrayListExtra("command_arguments");
      MiPushCommandMessage result = new MiPushCommandMessage(intent.getStringExtra("command"),
          arguments == null ? new ArrayList<>() : arguments, intent.getLongExtra("result_code", 0),
          intent.getStringExtra("reason"));
      onCommandResult(context, result);
      if ("register".equals(result.getCommand())) {
        onReceiveRegisterResult(context, result);
      }
    }
  }

  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
  }

  public void onCommandResult(Context context, MiPushCommandMessage message) {
  }

  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
  }
}
