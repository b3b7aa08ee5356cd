// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
// Messages travel as objects, not ByteBuffers: the app code only passes a messenger through.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /**
   * Flutter takes a BinaryMessageHandler here, not a MethodCallHandler.
   */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, String method, Object arguments);
}
