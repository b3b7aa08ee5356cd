// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
// The v1 embedding's registrar, used only by a plugin's companion registerWith.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
  /**
   * Flutter's Registrar declares many more methods, such as textures() and
   * addActivityResultListener.
   */
  interface Registrar {
    BinaryMessenger messenger();

    Context context();

    /** The foreground activity, or null when the plugin is registered without one. */
    Activity activity();
  }
}
