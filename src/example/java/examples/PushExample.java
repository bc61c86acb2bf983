/*
 * Drives the push library inside Robolectric as a device of the chosen manufacturer, playing each
 * vendor's side by hand. After registration, the callback records the first vendor type that
 * succeeded and the last successful token in one-element arrays, and every later step branches on
 * that vendor. Each vendor action is followed by settle(), which runs the main looper so that
 * answers posted there are delivered before anything is printed. If registration yields no
 * successful vendor, the run stops after printing the results.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.draretra.lib.push.IPushCallback;
import com.draretra.lib.push.PushKit;
import com.draretra.lib.push.PushManager;
import com.draretra.lib.push.PushResult;
import com.draretra.lib.push.core.ILog;
import com.draretra.lib.push.fcm.FcmPush;
import com.draretra.lib.push.fcm.HTFirebaseMessagingService;
import com.draretra.lib.push.hw.HTHmsMessageService;
import com.draretra.lib.push.hw.HWPush;
import com.draretra.lib.push.mi.MiPush;
import com.draretra.lib.push.oppo.OppoPush;
import com.draretra.lib.push.vivo.VivoPush;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The push library on a device that the arguments set: registers and prints the tokens; then, doing
 * the vendor cloud's part, delivers a message (U3) and a refreshed token (U2) to the vendor's
 * receiver or service, and uses the library's settings (U4).
 * Usage: PushExample MANUFACTURER AREA_CODE [PACKAGE …] [--message KEY=VALUE,…] — packages
 * installed on the device, e.g. com.google.android.gms for Play services, com.heytap.mcs for
 * HeyTap push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
  public static void main(String[] args) {
    Host.run(PushExample.class, args);
  }

  @Test
  public void run() throws Exception {
    String[] args = Host.args();
    Application app = RuntimeEnvironment.getApplication();
    // Manufacturer and brand are both set to the first argument; args[1] is passed to register as
    // the area code.
    ShadowBuild.setManufacturer(args[0]);
    ShadowBuild.setBrand(args[0]);
    Map<String, String> extras = new LinkedHashMap<>();
    for (int i = 2; i < args.length; i++) {
      if (args[i].equals("--message") && i + 1 < args.length) {
        for (String pair : args[++i].split(",")) {
          // Each pair is split at its first '=', so "title=Hi,body=a=b" gives title → Hi and body
          // → a=b; a pair without '=' makes substring throw.
          extras.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        continue;
      }
      PackageInfo info = new PackageInfo();
      info.packageName = args[i];
      // The installed package becomes visible to PackageManager queries for the rest of the run.
      shadowOf(app.getPackageManager()).installPackage(info);
    }
    System.out.println("device: " + args[0] + ", area " + args[1]);

    // U4: the library logs through the app's logger
    PushKit.Companion.setLogger(new ILog() {
      public void v(String tag, String msg) { System.out.println("log: " + tag + " " + msg); }
      // Every level and overload funnels into v, so all library logs print on one "log:" line
      // each.
      public void i(String tag, String msg) { v(tag, msg); }
      public void d(String tag, String msg) { v(tag, msg); }
      public void w(String tag, String msg) { v(tag, msg); }
      public void w(String tag, Throwable tr) { v(tag, String.valueOf(tr)); }
      public void w(String tag, String msg, Throwable tr) { v(tag, msg + " " + tr); }
      public void e(String tag, String msg) { v(tag, msg); }
      public void e(String tag, Throwable tr) { v(tag, String.valueOf(tr)); }
      public void e(String tag, String msg, Throwable tr) { v(tag, msg + " " + tr); }
    });
    long[] lastUpdate = {0};
    int[] vendor = {-1};
    String[] lastToken = {null};
    PushKit.Companion.register(app, args[1], new IPushCallback() {
      @Override
      public void onUpdated(List<PushResult> all, List<PushResult> successful) {
        lastUpdate[0] = System.currentTimeMillis();
        StringBuilder line = new StringBuilder("onUpdated:");
        for (PushResult result : all) {
          // vendor keeps the type of the first successful result ever reported, while lastToken
          // takes every later success: for [type 5 failed, type 3 token A, type 1 token B] with
          // vendor at -1, vendor becomes 3 and lastToken B.
          vendor[0] = result.isSuccess() && vendor[0] < 0 ? result.getType() : vendor[0];
          lastToken[0] = result.isSuccess() ? result.getToken() : lastToken[0];
          line.append(" [type ").append(result.getType()).append(result.isSuccess() ? " token " + result.getToken()
              : " failed " + result.getCode() + " " + result.getReason()).append(']');
        }
        System.out.println(line);
      }

      @Override
      public void onModuleConfig() {
        System.out.println("onModuleConfig");
      }

      @Override
      public void onGeTuiWatchCallBack(Bundle bundle) {
      }
    });
    // With an update due, settle waits for at least one onUpdated after this point (up to five
    // seconds).
    settle(lastUpdate, true);
    if (vendor[0] < 0) {
      return;
    }

    // U3: a message arrives, as the vendor delivers it (Xiaomi's receiver, else Firebase's service)
    List<Map<String, String>> received = new ArrayList<>();
    Observer<Map<String, String>> observer = received::add;
    PushManager.Companion.getInstance().registerOnlineMessageLive(observer);
    Bundle bundle = new Bundle();
    if (vendor[0] == MiPush.TYPE) {
      MiPushMessage message = new MiPushMessage();
      message.setExtra(extras);
      // setPackage limits the broadcast to the app's own receivers, and the same message goes into
      // the bundle for inflatePushDataFromBundle.
      app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED).setPackage(app.getPackageName())
          .putExtra("key_message", message));
      bundle.putSerializable("key_message", message);
    } else {
      // Every vendor other than Xiaomi gets its message through the Firebase service, called
      // directly on a freshly created instance.
      Robolectric.buildService(HTFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(extras));
      extras.forEach(bundle::putString);
    }
    // No update is due after a message, so this only lets the main thread run until 300 ms pass
    // without an update.
    settle(lastUpdate, false);
    PushManager.Companion.getInstance().unRegisterOnlineMessageLive(observer);
    System.out.println("message: online-message observer got " + received + ", inflatePushDataFromBundle "
        + PushKit.Companion.inflatePushDataFromBundle((byte) vendor[0], bundle));

    // U2: the vendor refreshes its token
    String fresh = "refreshed-" + System.currentTimeMillis();
    if (vendor[0] == MiPush.TYPE) {
      app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
          .putExtra("command", "register").putStringArrayListExtra("command_arguments", new ArrayList<>(List.of(fresh))));
    } else if (vendor[0] == VivoPush.TYPE) {
      app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.getPackageName()).putExtra("reg_id", fresh));
    } else if (vendor[0] == FcmPush.TYPE) {
      Robolectric.buildService(HTFirebaseMessagingService.class).create().get().onNewToken(fresh);
    } else if (vendor[0] == HWPush.TYPE) {
      Robolectric.buildService(HTHmsMessageService.class).create().get().onNewToken(fresh);
    } else {
      System.out.println("refresh: this vendor pushes no refreshed token");
    }
    // An onUpdated is awaited after every vendor's refresh except OppoPush's, which takes the else
    // branch and sends nothing.
    settle(lastUpdate, vendor[0] != OppoPush.TYPE);

    // U4: settings, stored preferences, unregistering
    PushKit.Companion.setAutoInitEnable(false);
    System.out.println("auto init: Firebase " + FirebaseMessaging.getInstance().isAutoInitEnabled());
    // The last successful token is written into the library's preferences so that the prints
    // before and after clearSp show what it removes.
    PushKit.Companion.getSp(app).edit().putString("token", lastToken[0]).commit();
    System.out.println("preferences: " + PushKit.Companion.getSp(app).getAll());
    PushKit.Companion.clearSp(app);
    System.out.println("preferences after clearSp: " + PushKit.Companion.getSp(app).getAll());
    PushKit.Companion.unRegister(app);
    System.out.println("unRegister: callback " + PushManager.Companion.getInstance().getPushCallback());
  }

  /**
   * Runs the main thread, through which the vendors answer, until their answers settle (after an
   * update, when one is due).
   */
  private static void settle(long[] lastUpdate, boolean updateDue) throws InterruptedException {
    long start = System.currentTimeMillis();
    // The loop stops at the five-second cap, or once any due update has arrived and 300 ms have
    // passed since the later of that update and the start: with start 1000 and an update at 1150
    // it runs until 1450.
    while (System.currentTimeMillis() < start + 5000 && (updateDue && lastUpdate[0] < start
        || System.currentTimeMillis() - Math.max(lastUpdate[0], start) < 300)) {
      // idle() runs every task already queued on the main looper, and the sleep gives other
      // threads time to post more.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
