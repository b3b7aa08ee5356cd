/*
 * Single process-wide coordinator deciding whether and where an in-app message may appear. show
 * checks the hidden-for-today list and parks the message when no activity is known. It then picks
 * the modal or full-screen handler by type, claims the busy flag and posts the handler's show to
 * the UI thread. Three atomic flags guard against overlap: isBusy while preparing, isShown while
 * visible and isClosing while a close is in flight. init must run before show or close, because
 * the handlers are created there.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.disabled.SdkMarker;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.CloseReason;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.ui.inappmessage.InAppMessageContext;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide owner of the in-app message on screen: the current activity, the message waiting
 * for one, and the handler that shows and closes it. One message is shown at a time.
 */
public class InAppMessageManager {

    public static final class SingletonHolder {
        /**
         * Holder idiom: the instance is created on first access to SingletonHolder, and class
         * initialization makes that thread-safe.
         */
        public static final InAppMessageManager INSTANCE = new InAppMessageManager();
    }

    /** Set while a message is being prepared; cleared once it is shown, dropped or closed. */
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    /**
     * Set through setShown; show refuses while it is true, and close acts only when it is true.
     */
    public final AtomicBoolean isShown = new AtomicBoolean(false);
    /**
     * close returns early while this is true, and this class only ever sets it, so it has to be
     * reset elsewhere before another close can run.
     */
    public final AtomicBoolean isClosing = new AtomicBoolean(false);

    /** A message that arrived while no activity was resumed; shown on the next resume. */
    public WeakReference<DfnInAppMessage> pendingMessage;

    /**
     * Weak, so the manager does not keep a finished activity alive; it starts empty, so get
     * returns null until setActivity is called.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private InAppMessageModalHandler modalHandler;
    private InAppMessageRenderer fullScreenHandler;
    /**
     * Volatile because show writes it on the caller's thread and close may read it from another
     * thread.
     */
    private volatile InAppMessageBase currentHandler;

    public void init(InAppMessageContext context, SdkMarker sdkMarker) {
        this.modalHandler = new InAppMessageModalHandler(context, sdkMarker);
        this.fullScreenHandler = new InAppMessageRenderer(context, sdkMarker);
    }

    public void setActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setShown(boolean shown) {
        isShown.set(shown);
    }

    /**
     * completion may be null; it runs synchronously with the outcome of the checks, before the
     * posted UI-thread show has run.
     */
    public void show(DfnInAppMessage message, Completion<Result<Empty>> completion, boolean isCarried) {
        Result<Empty> result = showMessage(message, isCarried);
        if (completion != null) {
            completion.handle(result);
        }
    }

    private Result<Empty> showMessage(final DfnInAppMessage message, final boolean isCarried) {
        // Reads the hidden list through the modal handler's context; both handlers were given the
        // same context in init.
        if (modalHandler.context.isHiddenToday(message.getCampaignId())) {
            return io.selvedex.sdk.domain.model.Error.of("in-app message is hidden for today: " + message.getCampaignId());
        }
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            // The message is held weakly and reported as a success even though nothing is shown
            // yet; a newer pending message replaces it.
            pendingMessage = new WeakReference<>(message);
            return Success.of(Empty.INSTANCE);
        }
        final InAppMessageBase handler;
        if ("modal".equals(message.getType())) {
            handler = modalHandler;
        } else if ("full_screen".equals(message.getType())) {
            handler = fullScreenHandler;
        } else {
            return io.selvedex.sdk.domain.model.Error.of("unsupported in-app message type: " + message.getType());
        }
        // isShown is checked first, then compareAndSet claims isBusy, so two concurrent callers
        // cannot both pass; the one that loses gets an Error.
        if (isShown.get() || !isBusy.compareAndSet(false, true)) {
            return io.selvedex.sdk.domain.model.Error.of("another in-app message is on screen");
        }
        // Set before posting, so close later reads the handler that owns this message.
        currentHandler = handler;
        // Views are inflated and attached on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                handler.show(activity, message, isCarried);
            } catch (Exception e) {
                AbxLog.e("InAppMessageManager show: ", e, true);
                isBusy.set(false);
            }
        });
        return Success.of(Empty.INSTANCE);
    }

    /**
     * Closes the message on screen. The activity is read at once, because onPause clears it right
     * after this call. With nothing shown only the busy flag is released.
     */
    public void close(final CloseReason reason) {
        final Activity activity = getCurrentActivity();
        final InAppMessageBase handler = currentHandler;
        // A missing activity also counts as nothing to close, e.g. once onPause has cleared it.
        if (!isShown.get() || activity == null) {
            isBusy.set(false);
            return;
        }
        // compareAndSet lets only the first of concurrent close calls post onClose.
        if (!isClosing.compareAndSet(false, true)) {
            return;
        }
        // Uses the handler read on entry, so a handler set by a later show cannot redirect this
        // close.
        activity.runOnUiThread(() -> handler.onClose(activity, reason));
    }
}
