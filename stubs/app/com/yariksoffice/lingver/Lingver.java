/*
 * Stand-in for the Lingver library (com.yariksoffice:lingver), which no registry here serves.
 * It really sets the app's locale: the default Locale and the configuration of the resources of
 * the application and of the context it is given. The chosen language is kept in its own
 * preferences file, and init applies the kept one (the given locale only when none is kept).
 */
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Lingver {
    private static Lingver instance;

    private final Application application;

    private Lingver(Application application) {
        this.application = application;
    }

    public static Lingver init(Application application, Locale defaultLocale) {
        instance = new Lingver(application);
        String kept = instance.preferences().getString("language", null);
        instance.apply(application, kept == null ? defaultLocale : new Locale(kept));
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) throw new IllegalStateException("Lingver.init() was not called");
        return instance;
    }

    public void setLocale(Context context, String language) {
        preferences().edit().putString("language", language).commit();
        apply(context, new Locale(language));
    }

    private SharedPreferences preferences() {
        return application.getSharedPreferences("lingver", Context.MODE_PRIVATE);
    }

    private void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        update(application.getResources(), locale);
        if (context.getResources() != application.getResources()) update(context.getResources(), locale);
    }

    private static void update(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
