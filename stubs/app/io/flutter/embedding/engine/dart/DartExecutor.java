// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls,
// plus a small Dart-side API (callFromDart, sentToDart) through which the start and the tests play Dart's part.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
  private static final String TAG = "DartExecutor";
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private final List<Invocation> sent = new CopyOnWriteArrayList<>();

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Native to Dart: as in Flutter, only from the main thread and only codec values. */
  @Override
  public void send(String channel, String method, Object arguments) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
          + Thread.currentThread().getName());
    }
    sent.add(new Invocation(channel, method, encode(arguments)));
  }

  /** Dart calls a method: the handler runs on the calling thread; the Reply changes when the result comes. */
  public Reply callFromDart(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    MethodCall call = new MethodCall(method, encode(arguments));
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.status = "notImplemented";
      return reply;
    }
    AtomicBoolean submitted = new AtomicBoolean();
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override
      public void success(Object value) {
        Object v = encode(value);
        submit();
        reply.value = v;
        reply.status = "success";
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        submit();
        reply.code = errorCode;
        reply.message = errorMessage;
        reply.status = "error";
      }

      @Override
      public void notImplemented() {
        submit();
        reply.status = "notImplemented";
      }

      private void submit() {
        if (!submitted.compareAndSet(false, true)) {
          throw new IllegalStateException("Reply already submitted");
        }
      }
    };
    try {
      handler.onMethodCall(call, result);
    } catch (RuntimeException e) {
      Log.e(TAG, "Failed to handle method call", e);
      if (!submitted.get()) {
        result.error("error", e.getMessage(), null);
      }
    }
    return reply;
  }

  /** Every native to Dart invokeMethod, in order. */
  public List<Invocation> sentToDart() {
    return sent;
  }

  /** What the standard codec carries, as it reads back: Map to HashMap, List to ArrayList, small integers to Integer. */
  static Object encode(Object v) {
    if (v == null || v instanceof Boolean || v instanceof String || v instanceof Integer || v instanceof Double
        || v instanceof byte[] || v instanceof int[] || v instanceof long[] || v instanceof float[] || v instanceof double[]) {
      return v;
    }
    if (v instanceof Long || v instanceof Short || v instanceof Byte) {
      long l = ((Number) v).longValue();
      return l == (int) l ? (Object) (int) l : (Object) l;
    }
    if (v instanceof Float) {
      return ((Float) v).doubleValue();
    }
    if (v instanceof List) {
      ArrayList<Object> list = new ArrayList<>();
      for (Object o : (List<?>) v) {
        list.add(encode(o));
      }
      return list;
    }
    if (v instanceof Map) {
      HashMap<Object, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        map.put(encode(e.getKey()), encode(e.getValue()));
      }
      return map;
    }
    throw new IllegalArgumentException("Unsupported value: '" + v + "' of type '" + v.getClass() + "'");
  }

  public static final class Reply {
    /** "success" | "error" | "notImplemented" | "pending" */
    public volatile String status = "pending";
    public volatile Object value;
    public volatile String code;
    public volatile String message;
  }

  public static final class Invocation {
    public final String channel;
    public final String method;
    public final Object arguments;

    Invocation(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }
  }
}
