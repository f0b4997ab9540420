package com.solrolix.kolibri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;


import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import kolibri.server.KolibriServer;

/**
 * What the device gives the app and Robolectric does not, for the start and the tests: the
 * stand-in server on 127.0.0.1 with its certificate trusted, HttpURLConnection sending PATCH as
 * Android's does, the domain setting pointed at the server, and a main looper that runs while a
 * test waits for the app's own threads.
 */
public final class Host {
    private Host() {
    }

    /** Starts the stand-in server and points the app's domain setting at it, as ActivitySettings does. */
    public static KolibriServer startServer() throws Exception {
        KolibriServer server = new KolibriServer(0);
        server.start();
        KolibriServer.trustInThisJvm();
        allowPatch();
        Context app = RuntimeEnvironment.getApplication();
        KolibriApp.setDomain(server.url(), app);
        return server;
    }

    /** Adds an endpoint that is tried before the server's own (route() adds it after them); its null passes the request on. */
    @SuppressWarnings("unchecked")
    public static void routeFirst(KolibriServer server, String method, String path, KolibriServer.Handler handler) throws Exception {
        Field routes = KolibriServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        synchronized (server) {
            ((List<Object[]>) routes.get(server)).add(0, new Object[]{method, Pattern.compile(path), handler});
        }
    }

    /** FileProvider keeps its folders once per process, as on a device; here each test has its own files folder. */
    public static void forgetFileProviderFolders() throws Exception {
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** Android's HttpURLConnection sends PATCH; the JDK's refuses it unless it is in its list. */
    static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Object base = unsafe.staticFieldBase(field);
        long offset = unsafe.staticFieldOffset(field);
        String[] methods = (String[]) unsafe.getObject(base, offset);
        if (!Arrays.asList(methods).contains("PATCH")) {
            String[] more = Arrays.copyOf(methods, methods.length + 1);
            more[methods.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        }
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials into the login screen, presses sign in and returns the screen it opens. */
    public static Activity logIn(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return nextScreen(20000);
    }

    /** Opens the next screen of the app that was started, as the system would; fails after the given time. */
    @SuppressWarnings("unchecked")
    public static Activity nextScreen(long millis) throws Exception {
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.solrolix.kolibri.")) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        }, millis);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** The visible texts, fields and buttons of a screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (view instanceof Checkable) shown = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + shown;
            if (!shown.isEmpty() || view instanceof EditText) out.append("  ").append(kind).append(": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
