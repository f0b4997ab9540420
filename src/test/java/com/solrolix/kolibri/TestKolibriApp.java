package com.solrolix.kolibri;

import android.content.Context;

/**
 * The application under Robolectric (robolectric.properties): KolibriApp as the device runs it,
 * plus what the device gives a process and Robolectric does not. A device has a default
 * uncaught-exception handler before the app starts (ACRA.init needs one), and runs onCreate once
 * per process, while Robolectric runs it once per test in the same class loader: the two Base64
 * fields that onCreate decodes in place get back the values they had when the class loaded.
 */
public class TestKolibriApp extends KolibriApp {
    private static final String DOMAIN_THAI = KolibriApp.domain_thai;
    private static final String THAI_URL = KolibriApp.thai_url;

    @Override
    public void attachBaseContext(Context base) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        domain_thai = DOMAIN_THAI;
        thai_url = THAI_URL;
        super.onCreate();
    }
}
