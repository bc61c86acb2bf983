/*
 * Stand-in for the Flutter engine: a named channel of method calls over a BinaryMessenger. The
 * same class serves the Dart side, which invokes the platform's methods and receives its calls.
 */
package io.flutter.plugin.common;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback);
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // A handler's RuntimeException reaches the sender here; Flutter catches it and replies error
    // "error".
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
        handler.onMethodCall((MethodCall) message, new Result() {
          @Override
          public void success(Object result) {
            StandardMessageCodec.check(result);
            // Repeated replies pass through here; Flutter throws IllegalStateException on a second
            // one.
            if (reply != null) {
              reply.success(result);
            }
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            StandardMessageCodec.check(errorDetails);
            if (reply != null) {
              reply.error(errorCode, errorMessage, errorDetails);
            }
          }

          @Override
          public void notImplemented() {
            if (reply != null) {
              reply.notImplemented();
            }
          }
        }));
  }
}
