/*
 * Stand-in for the Flutter engine: no Dart VM runs here. The engine holds its plug-ins and the
 * messenger between the platform side (getDartExecutor, what plug-ins use) and the Dart side
 * (getDart, what plays the Dart program: the app example and the tests).
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterEngine {
  private final Side platform = new Side();
  private final Side dart = new Side();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    platform.other = dart;
    dart.other = platform;
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), platform));
  }

  public BinaryMessenger getDartExecutor() {
    return platform;
  }

  public BinaryMessenger getDart() {
    return dart;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  /** Detaches every plug-in. */
  public void destroy() {
    // Only plug-ins are detached here; Flutter's destroy also releases the native engine and its
    // Dart executor.
    plugins.removeAll();
  }

  public static final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> attached = new ArrayList<>();

    PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
      this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
      // A second plug-in of the same class is attached again here; Flutter's registry logs a
      // warning and skips it.
      attached.add(plugin);
      plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
      for (FlutterPlugin plugin : attached) {
        plugin.onDetachedFromEngine(binding);
      }
      attached.clear();
    }
  }

  private static final class Side implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private Side other;

    @Override
    public void send(String channel, Object message, MethodChannel.Result reply) {
      BinaryMessageHandler handler = other.handlers.get(channel);
      if (handler != null) {
        handler.onMessage(message, reply);
      } else if (reply != null) {
        reply.notImplemented();
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }
  }
}
