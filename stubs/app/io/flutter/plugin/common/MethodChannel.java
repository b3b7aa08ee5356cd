// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  /** Native to Dart; the arguments must be values the standard codec carries. */
  public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
    // Flutter encodes the call with the channel's codec into one ByteBuffer before sending; here
    // the method and arguments go to the messenger unencoded.
    messenger.send(name, method, arguments);
  }

  public interface MethodCallHandler {
    void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
  }

  public interface Result {
    void success(@Nullable Object result);

    void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    void notImplemented();
  }
}
