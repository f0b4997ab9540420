package com.solrolix.kolibri;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The application under Robolectric (robolectric.properties): KolibriApp as the device runs it,
 * plus what the device gives a process and Robolectric does not. A device has a default
 * uncaught-exception handler before the app starts (ACRA.init needs one), and runs onCreate once
 * per process, while Robolectric runs it once per test in the same class loader: the two Base64
 * fields that onCreate decodes in place get back the values they had when the class loaded. A
 * device creates the manifest's content providers before onCreate (Picasso's gives Picasso.get()
 * its context); Robolectric creates them only when one is asked for. A device's system trust store
 * stays readable when the app puts SpongyCastle first (OkHttp, in Picasso, reads it); the JDK's
 * PKCS12 cacerts file is read by the JDK's own provider.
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
        System.setProperty("javax.net.ssl.trustStoreProvider", "SUN");
        try {
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
