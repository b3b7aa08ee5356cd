// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;

  public FlutterEngine(@NonNull Context context) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
  }

  @NonNull
  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  /** As Flutter's registry: a plugin is attached to the engine, then to the activity if one is attached. */
  @NonNull
  public PluginRegistry getPlugins() {
    return plugin -> {
      plugins.add(plugin);
      plugin.onAttachedToEngine(pluginBinding);
      if (plugin instanceof ActivityAware && activityBinding != null) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    };
  }

  /** Called before the host configures the engine, so plugins added later attach to this activity. */
  public void attachToActivity(@NonNull Activity activity) {
    activityBinding = () -> activity;
  }

  /** Detaches every plugin from the activity, then from the engine. */
  public void destroy() {
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
    for (FlutterPlugin plugin : plugins) {
      plugin.onDetachedFromEngine(pluginBinding);
    }
  }
}
