/*
 * Holds the SDK's shared parts as public fields. initialize creates them all in one pass and wires
 * each one to the parts it needs.
 */
package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.api.NetworkClient;
import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.disabled.SdkMarker;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.network.NetworkSession;
import io.selvedex.sdk.pushevents.PushEventManager;
import io.selvedex.sdk.pushevents.PushEventStore;
import io.selvedex.sdk.repository.DataRegistry;

public class AppComponentsImpl implements AppComponents {

    public Context context;
    public PushManager pushManager;
    public DataRegistry dataRegistry;
    public PropertyLimits propertyLimits;
    public LogSink logSink;
    /** a NetworkSession, so also an SdkConfigImpl */
    public SdkConfig sdkConfig;
    public ForegroundState foregroundState;
    public SessionTracker sessionTracker;
    public PushEventManager pushEventManager;
    public SdkMarker eventDispatcher;
    public EventUploadSettings uploadSettings;
    public NetworkClient networkClient;

    /**
     * Builds every part. The registry reads the SharedPreferences of the push manager's current
     * context.
     */
    public void initialize(Context context, final PushManager pushManager, final SdkMarker controller) {
        this.context = context;
        this.pushManager = pushManager;
        this.eventDispatcher = controller;
        this.dataRegistry = new DataRegistry(pushManager);
        this.propertyLimits = new PropertyLimits();
        this.logSink = new DefaultLogSink();
        // Receives this while later fields, such as foregroundState and networkClient, are still
        // null, so its constructor can use only the parts built above.
        this.sdkConfig = new NetworkSession(this);
        this.foregroundState = new ForegroundState();
        // The controller must also be an EventController and, below, an EventDispatcherImpl;
        // otherwise these casts throw ClassCastException.
        this.sessionTracker = new SessionTracker((EventController) controller);
        // The event store is backed by the registry built above, which is why dataRegistry must be
        // created first.
        this.pushEventManager = new PushEventManager(pushManager, new PushEventStore(dataRegistry));
        // Each timer tick flushes the dispatcher's queued events.
        this.uploadSettings = new EventUploadSettings(() -> ((EventDispatcherImpl) controller).flush());
        this.networkClient = new NetworkClient();
        io.selvedex.sdk.inappmessage.InAppMessageManager.SingletonHolder.INSTANCE.init(new io.selvedex.sdk.ui.inappmessage.InAppMessageContext(context), controller);
    }

    /**
     * Valid only after initialize has run; before that, pushEventManager is null.
     */
    public PushEventStore getEventRecordStore() {
        return pushEventManager.store;
    }

    public NetworkClient networkClient() {
        return networkClient;
    }
}
