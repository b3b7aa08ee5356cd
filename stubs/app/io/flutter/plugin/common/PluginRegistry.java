// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls.
// The v1 embedding's registrar, used only by a plugin's companion registerWith.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface Registrar {
    BinaryMessenger messenger();
  }
}
