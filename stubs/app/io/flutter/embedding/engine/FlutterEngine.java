// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
  private static final String TAG = "FlutterEngine";
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;

  public FlutterEngine(@NonNull Context context) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
  }

  @NonNull
  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  /** As Flutter's registry: a plugin class only once; attached to the engine, then to the activity if one is attached. */
  @NonNull
  public PluginRegistry getPlugins() {
    return plugin -> {
      if (plugins.containsKey(plugin.getClass())) {
        Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine");
        return;
      }
      plugins.put(plugin.getClass(), plugin);
      plugin.onAttachedToEngine(pluginBinding);
      if (plugin instanceof ActivityAware && activityBinding != null) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    };
  }

  public void attachToActivity(@NonNull Activity activity) {
    activityBinding = () -> activity;
    for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  public void detachFromActivity() {
    if (activityBinding == null) {
      return;
    }
    for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
    activityBinding = null;
  }

  public void destroy() {
    detachFromActivity();
    for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
      plugin.onDetachedFromEngine(pluginBinding);
    }
    plugins.clear();
  }
}
