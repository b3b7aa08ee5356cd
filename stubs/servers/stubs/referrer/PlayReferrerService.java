/*
 * Stand-in for the Play Store's install-referrer service (package com.android.vending), the device
 * service the Play Install Referrer library binds to. It answers the library's
 * IGetInstallReferrerService call with the referrer given to install().
 */
package stubs.referrer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

public final class PlayReferrerService extends Binder {
    static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final String referrer;
    private final long installedAtSeconds = System.currentTimeMillis() / 1000;
    public volatile String askedBy;

    private PlayReferrerService(String referrer) {
        this.referrer = referrer;
    }

    /** Installs the Play Store package with this service in the running Robolectric device. */
    public static PlayReferrerService install(String referrer) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = COMPONENT.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        PlayReferrerService service = new PlayReferrerService(referrer);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(COMPONENT), COMPONENT, service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != FIRST_CALL_TRANSACTION) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        askedBy = request.getString("package_name");
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        // The click time is always sixty seconds before this object was built, unlike the Play
        // Store, which reports when the referrer link was actually clicked.
        answer.putLong("referrer_click_timestamp_seconds", installedAtSeconds - 60);
        answer.putLong("install_begin_timestamp_seconds", installedAtSeconds);
        // Always false here, whereas the Play Store reports whether the app was launched as an
        // instant app.
        answer.putBoolean("google_play_instant", false);
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
