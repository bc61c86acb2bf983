/*
 * Stand-in for Firebase Cloud Messaging (a cloud service, not served): the registration token is
 * computed from the Firebase app id, the sender id and the package; without Play services the
 * token task fails with SERVICE_NOT_AVAILABLE.
 */
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;

  private final FirebaseApp app;
  private boolean autoInitEnabled = true;

  private FirebaseMessaging(FirebaseApp app) {
    this.app = app;
  }

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging(FirebaseApp.getInstance());
    }
    return instance;
  }

  public Task<String> getToken() {
    Context context = app.getApplicationContext();
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0) {
      return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }
    String seed = "fcm:" + app.getApplicationId() + ":" + app.getSenderId() + ":" + context.getPackageName();
    return new Task<>(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)) + ":APA91", null);
  }

  public boolean isAutoInitEnabled() {
    return autoInitEnabled;
  }

  public void setAutoInitEnabled(boolean enable) {
    autoInitEnabled = enable;
  }
}
