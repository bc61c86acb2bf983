package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.draretra.lib.push.IPushCallback;
import com.draretra.lib.push.PushKit;
import com.draretra.lib.push.PushResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The push library on a device that the arguments set: registers and prints the tokens.
 * Usage: PushExample MANUFACTURER AREA_CODE [PACKAGE …] — packages installed on the device, e.g.
 * com.google.android.gms for Play services, com.heytap.mcs for HeyTap push.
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
    ShadowBuild.setManufacturer(args[0]);
    ShadowBuild.setBrand(args[0]);
    for (int i = 2; i < args.length; i++) {
      PackageInfo info = new PackageInfo();
      info.packageName = args[i];
      shadowOf(app.getPackageManager()).installPackage(info);
    }
    System.out.println("device: " + args[0] + ", area " + args[1]);

    long[] lastUpdate = {0};
    PushKit.Companion.register(app, args[1], new IPushCallback() {
      @Override
      public void onUpdated(List<PushResult> all, List<PushResult> successful) {
        lastUpdate[0] = System.currentTimeMillis();
        StringBuilder line = new StringBuilder("onUpdated:");
        for (PushResult result : all) {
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
    // the vendors answer through the main thread: run it until their answers settle
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end && (lastUpdate[0] == 0 || System.currentTimeMillis() - lastUpdate[0] < 300)) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
