package com.calnerio.scadaalarm.app;

import android.Manifest;

import org.robolectric.Shadows;

/**
 * The app's Application with the manifest permissions granted first: Robolectric grants none,
 * and the Parse SDK checks them.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
        super.onCreate();
    }
}
