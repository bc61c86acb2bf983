/*
 * Stand-in for Firebase (a cloud service, not served): the default app, made from the app's
 * google-services values (string resources google_app_id and gcm_defaultSenderId).
 */
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp defaultApp;

  private Context context;
  private final String applicationId;
  private final String senderId;

  private FirebaseApp(Context context, String applicationId, String senderId) {
    this.context = context;
    this.applicationId = applicationId;
    this.senderId = senderId;
  }

  /** The default app, on the given app's context; null when the app has no google_app_id. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    String appId = string(context, "google_app_id");
    if (appId == null) {
      return null;
    }
    if (defaultApp == null) {
      defaultApp = new FirebaseApp(context.getApplicationContext(), appId, string(context, "gcm_defaultSenderId"));
    }
    defaultApp.context = context.getApplicationContext();
    return defaultApp;
  }

  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) {
      // the SDK's init provider makes the default app when the app's process starts
      initializeApp(ActivityThread.currentApplication());
    }
    if (defaultApp == null) {
      throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
          + "Make sure to call FirebaseApp.initializeApp(Context) first.");
    }
    return defaultApp;
  }

  public Context getApplicationContext() {
    return context;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getSenderId() {
    return senderId;
  }

  private static String string(Context context, String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    return id == 0 ? null : context.getString(id);
  }
}
