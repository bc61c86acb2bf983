/*
 * Abstract foreground service base that reports its lifecycle to RxLifecycle observers as
 * ActivityEvent values. onCreate registers a minimum-importance notification channel, promotes the
 * service to the foreground with a blank notification on that channel, then emits CREATE.
 * onStartCommand emits START on each start request, and onDestroy emits DESTROY before teardown.
 * The channel is created before startForeground because the notification refers to it by id.
 */
package com.draretra.base.frame.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.trello.rxlifecycle3.LifecycleProvider;
import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.subjects.BehaviorSubject;

public abstract class BaseService extends Service implements LifecycleProvider<ActivityEvent> {
  /**
   * BehaviorSubject replays the latest event to observers that subscribe later.
   */
  public final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

  public final void createServiceChannel() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context
        .NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel("HT_PUSH_CHANEL_ID_SERVICE",
        "后台服务", NotificationManager.IMPORTANCE_MIN);
    notificationManager.createNotificationChannel(channel);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createServiceChannel();
    startForeground(65552, new Notification.Builder(getApplicationContext(),
        "HT_PUSH_CHANEL_ID_SERVICE").build());
    lifecycleSubject.onNext(ActivityEvent.CREATE);
  }

  @Override
  public void onDestroy() {
    lifecycleSubject.onNext(ActivityEvent.DESTROY);
    super.onDestroy();
    stopForeground(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lifecycleSubject.onNext(ActivityEvent.START);
    return super.onStartCommand(intent, flags, startId);
  }

}
