/*
 * Manages a single connection to the Play Install Referrer service for any number of listeners.
 * addListener opens the connection once, and the setup callback reads the referrer details into a
 * map and passes it to every registered listener. A dropped service connection is reopened while
 * the helper is enabled and not released. release clears the listeners and ends the connection.
 */
package io.selvedex.sdk.core;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the install referrer from the Play Store's referrer service through the Play Install
 * Referrer library and hands it to the listeners.
 */
public class InstallReferrerHelper {

    public interface Listener {
        void onReferrerReceived(HashMap<String, Object> referrer, InstallReferrerHelper helper);
    }

    /**
     * Copy-on-write, so the callback can iterate while another thread adds a listener without a
     * ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null when the library is absent; isAvailable reports that.
     */
    private InstallReferrerClient client;
    // When enabled, a lost connection to the referrer service is opened again.
    private volatile boolean enabled = true;
    /**
     * True from the first addListener until release. It prevents a second startConnection and
     * tells the disconnect handler whether to reconnect. It is read and written under this
     * object's lock in addListener and release.
     */
    private boolean connecting;

    public InstallReferrerHelper(Context context, AppComponents components) {
        try {
            client = InstallReferrerClient.newBuilder(context).build();
        } catch (Throwable t) {
            // the install referrer library is not in the app
            AbxLog.w("InstallReferrer library is not available", t, true);
        }
    }

    public boolean isAvailable() {
        return client != null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The first listener opens the connection; every listener gets the referrer once it is read.
     */
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
        if (!connecting) {
            connecting = true;
            connect();
        }
    }

    public synchronized void release() {
        listeners.clear();
        connecting = false;
        // endConnection is called only on a ready client, so a release during setup, or without
        // the library, skips it.
        if (client != null && client.isReady()) {
            client.endConnection();
        }
    }

    private void connect() {
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // A setup that is not OK is only logged, and no referrer is delivered.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    AbxLog.w("InstallReferrer setup failed: " + responseCode, true);
                    return;
                }
                try {
                    ReferrerDetails details = client.getInstallReferrer();
                    HashMap<String, Object> referrer = new HashMap<>();
                    // The map uses the service's field names; both timestamps are in seconds.
                    referrer.put("install_referrer", details.getInstallReferrer());
                    referrer.put("referrer_click_timestamp_seconds", details.getReferrerClickTimestampSeconds());
                    referrer.put("install_begin_timestamp_seconds", details.getInstallBeginTimestampSeconds());
                    referrer.put("google_play_instant", details.getGooglePlayInstantParam());
                    // Every listener gets the same map instance, together with this helper.
                    for (Listener listener : listeners) {
                        listener.onReferrerReceived(referrer, InstallReferrerHelper.this);
                    }
                } catch (Exception e) {
                    // A failing read is logged, and nothing is delivered.
                    AbxLog.e("getInstallReferrer error: ", e, true);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // connecting is false after release, which stops reconnection once the helper has
                // been released.
                if (enabled && connecting) {
                    connect();
                }
            }
        });
    }
}
