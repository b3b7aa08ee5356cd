// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Flutter's binding also declares result and permission listener methods.
 */
public interface ActivityPluginBinding {
  @NonNull
  Activity getActivity();
}
