package io.selvedex.sdk.push;

import android.content.Context;
import android.os.Bundle;

/** A context with the saved state it was created with. */
public class ContextBundleBase {
    public final Context context;
    public final Bundle savedInstanceState;

    public ContextBundleBase(Context context, Bundle savedInstanceState) {
        this.context = context;
        this.savedInstanceState = savedInstanceState;
    }
}
