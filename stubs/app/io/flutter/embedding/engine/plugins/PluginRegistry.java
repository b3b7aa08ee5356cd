// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

public interface PluginRegistry {
  void add(@NonNull FlutterPlugin plugin);
}
