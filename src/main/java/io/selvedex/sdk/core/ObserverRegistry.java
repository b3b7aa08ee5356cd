/*
 * Keeps a list of observers for one kind of value, and notify hands each value to every observer
 * in turn on the calling thread; the static registries are shared across the SDK.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.DeferredDeeplinkData;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers of one kind of value; the code that produces the value notifies them.
 */
public class ObserverRegistry<T> {

    /** notified after the first-open call to the server */
    public static final ObserverRegistry<DeferredDeeplinkData> DEFERRED_DEEPLINK = new ObserverRegistry<>();
    /** notified by the DEEPLINK message with the activity's data URI */
    public static final ObserverRegistry<String> DEEPLINK = new ObserverRegistry<>();
    public static final ObserverRegistry<HashMap<String, Object>> IN_APP_MESSAGE_CLICK = new ObserverRegistry<>();
    public static final ObserverRegistry<Result<Empty>> IN_APP_MESSAGE_AUTO_FETCH = new ObserverRegistry<>();
    /** notified with the OS notification state when an activity resumes */
    public static final ObserverRegistry<Boolean> PUSH_ENABLE = new ObserverRegistry<>();

    /**
     * Copy-on-write list: notify walks a snapshot, so observers added or removed during a
     * notification take effect from the next one. An exception from an observer ends that
     * notification, and the observers after it do not get the value.
     */
    public final List<IObserver<T>> observers = new CopyOnWriteArrayList<>();

    public void notify(T data) {
        for (IObserver<T> observer : observers) {
            observer.update(data);
        }
    }
}
