/*
 * Holds no state; a subclass that needs the context or bundle has to store them itself.
 */
package io.selvedex.sdk.push;

import android.content.Context;
import android.os.Bundle;

/** Base of the facade's ContextBundle; the context and saved state it is given are not kept. */
public class ContextBundleBase {
    public ContextBundleBase(Context context, Bundle savedInstanceState) {
    }
}
