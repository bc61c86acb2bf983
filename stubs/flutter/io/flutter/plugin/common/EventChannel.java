/*
 * Stand-in for the Flutter engine: a named event stream over a BinaryMessenger. The Dart side
 * starts it with a "listen" call (and ends it with "cancel") sent on the channel; each event comes
 * back to the Dart side's handler of that channel as a message.
 */
package io.flutter.plugin.common;

public final class EventChannel {
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = (MethodCall) message;
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, event -> messenger.send(name, StandardMessageCodec.check(event), null));
      } else {
        handler.onCancel(call.arguments);
      }
      if (reply != null) {
        reply.success(null);
      }
    });
  }
}
