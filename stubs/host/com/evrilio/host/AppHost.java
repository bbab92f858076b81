/*
 * Stand-in for the device that installs and starts the app (Robolectric is the Android host
 * here): it gives the app its signing certificate, installs the Play Store's billing service with
 * a small catalogue, and starts AppActivity as the launcher would.
 */
package com.evrilio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.provider.Settings;

import com.android.vending.billing.PlayStoreBillingService;
import com.evrilio.apx2048.AppActivity;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {
    /** The app's signing certificate, as the package manager reports it. */
    public static final String CERTIFICATE_HEX = "308201e530820150a00302010202044a6d2b5c";
    /** The device's ANDROID_ID, which every Android device has and Robolectric leaves unset. */
    public static final String ANDROID_ID = "9774d56d682e549c";

    public final PlayStoreBillingService store;
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;

    private AppHost(PlayStoreBillingService store, ActivityController<AppActivity> controller) {
        this.store = store;
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppHost start() throws JSONException {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[]{new Signature(CERTIFICATE_HEX)};
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        PlayStoreBillingService store = PlayStoreBillingService.install(application);
        store.addProduct("gem_100", "$0.99", "100 Gems", "A pouch of 100 gems", "USD");
        store.addProduct("gem_500", "$3.99", "500 Gems", "A chest of 500 gems", "USD");
        return new AppHost(store, Robolectric.buildActivity(AppActivity.class).setup());
    }
}
