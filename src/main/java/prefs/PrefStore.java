/*
 * Reads the app's default SharedPreferences through the application context, each getter with a
 * fixed default. A key stored under another type makes the getter throw ClassCastException, as
 * getInt does on a string value.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The values the native app kept in the default SharedPreferences; a missing key gives null / false / 0. */
public class PrefStore {
  private final SharedPreferences prefs;

  public PrefStore(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  public String getString(String key) {
    return prefs.getString(key, null);
  }

  public boolean getBoolean(String key) {
    return prefs.getBoolean(key, false);
  }

  public int getInt(String key) {
    return prefs.getInt(key, 0);
  }
}
