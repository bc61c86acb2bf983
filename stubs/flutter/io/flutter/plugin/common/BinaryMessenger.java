/*
 * Stand-in for the Flutter engine (not served outside Flutter's own tool chain): the messenger
 * between the platform side and the Dart side of one engine. Messages are the values themselves,
 * checked against the standard codec's types, not encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Receives the messages sent on one channel; the reply goes back to the sender. */
  interface BinaryMessageHandler {
    void onMessage(Object message, MethodChannel.Result reply);
  }

  /** Sends a message to the handler of the channel on the other side; no handler means notImplemented. */
  void send(String channel, Object message, MethodChannel.Result reply);

  void setMessageHandler(String channel, BinaryMessageHandler handler);
}
