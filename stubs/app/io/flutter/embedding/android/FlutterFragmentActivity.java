// Plain stand-in for the Flutter engine (io.flutter.*, served by no registry): only what this app calls,
// in Flutter's order: onCreate adds the host fragment (commit() is asynchronous); the fragment is attached
// in FragmentActivity.onStart, and there creates the engine, attaches it to the activity and calls
// configureFlutterEngine.
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
  public static final int FRAGMENT_CONTAINER_ID = 609893468;
  private static final String TAG_FLUTTER_FRAGMENT = "flutter_fragment";
  private HostFragment flutterFragment;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout container = new FrameLayout(this);
    container.setId(FRAGMENT_CONTAINER_ID);
    container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(container);
    FragmentManager fragmentManager = getSupportFragmentManager();
    flutterFragment = (HostFragment) fragmentManager.findFragmentByTag(TAG_FLUTTER_FRAGMENT);
    if (flutterFragment == null) {
      flutterFragment = new HostFragment();
      fragmentManager.beginTransaction().add(FRAGMENT_CONTAINER_ID, flutterFragment, TAG_FLUTTER_FRAGMENT).commit();
    }
  }

  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {}

  /** Public here (protected in Flutter) so that tests and the start can reach the Dart side. */
  public FlutterEngine getFlutterEngine() {
    return flutterFragment.engine;
  }

  public static class HostFragment extends Fragment {
    FlutterEngine engine;

    @Override
    public void onAttach(@NonNull Context context) {
      super.onAttach(context);
      FlutterFragmentActivity host = (FlutterFragmentActivity) requireActivity();
      engine = new FlutterEngine(host);
      engine.attachToActivity(host);
      host.configureFlutterEngine(engine);
    }

    @Override
    public void onDetach() {
      super.onDetach();
      engine.destroy();
    }
  }
}
