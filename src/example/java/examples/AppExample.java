package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draretra.hellowords.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app: starts MainActivity under the Android host and plays the Dart side. Reads lines
 * "method {json arguments}" from standard input, sends each on the ht_translation channel and
 * prints the reply, every event of ht_translation_event and every call the platform makes to Dart.
 * At the end of the input it waits for the replies still due, then finishes the activity.
 * Arguments: "--mic FILE.wav" feeds the WAV as the microphone, "--file FILE.wav" makes the WAV
 * readable as an audio file (for stt's audioPath); both as the host's part (Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  private static final long REPLY_WAIT_MS = 60_000;

  public static void main(String[] args) {
    Host.run(AppExample.class, args);
  }

  @Test
  public void run() throws Exception {
    String[] args = Host.args();
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--mic")) {
        Device.microphone(Device.Wav.read(new java.io.File(args[i + 1])));
      } else if (args[i].equals("--file")) {
        Device.audioFile(args[i + 1]);
      }
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    BinaryMessenger dart = controller.get().getFlutterEngine().getDart();
    MethodChannel channel = new MethodChannel(dart, "ht_translation");
    channel.setMethodCallHandler((call, result) -> {
      System.out.println("<- " + call.method + " " + json(call.arguments));
      result.success(null);
    });
    dart.setMessageHandler("ht_translation_event", (event, reply) -> System.out.println("event " + json(event)));
    dart.send("ht_translation_event", new MethodCall("listen", null), null);

    LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          lines.add(line);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      lines.add("\u0000");
    });
    reader.setDaemon(true);
    reader.start();

    AtomicInteger pending = new AtomicInteger();
    long endOfInput = 0;
    while (endOfInput == 0 || (pending.get() > 0 && System.currentTimeMillis() - endOfInput < REPLY_WAIT_MS)) {
      shadowOf(Looper.getMainLooper()).idle();
      String line = lines.poll(10, TimeUnit.MILLISECONDS);
      if (line == null || line.isBlank()) {
        continue;
      }
      if (line.equals("\u0000")) {
        endOfInput = System.currentTimeMillis();
        continue;
      }
      int space = line.indexOf(' ');
      String method = space < 0 ? line.trim() : line.substring(0, space);
      Object arguments = space < 0 ? null : value(new JSONObject(line.substring(space + 1)));
      pending.incrementAndGet();
      System.out.println("-> " + method + " " + json(arguments));
      channel.invokeMethod(method, arguments, new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          System.out.println(method + " = " + json(result));
          pending.decrementAndGet();
        }

        @Override
        public void error(String code, String message, Object details) {
          System.out.println(method + " error " + code + " " + message);
          pending.decrementAndGet();
        }

        @Override
        public void notImplemented() {
          System.out.println(method + " not implemented");
          pending.decrementAndGet();
        }
      });
    }
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A JSON value as the codec's types: Map, List, String, Integer or Long, Double, Boolean, null. */
  private static Object value(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, value(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(value(((JSONArray) json).get(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }

  private static String json(Object value) {
    return value instanceof String ? (String) value : String.valueOf(JSONObject.wrap(value));
  }
}
