package com.solrolix.kolibri;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import kolibri.server.KolibriServer;

/**
 * The app's start, as the README gives it (not one of the tests): under Robolectric, KolibriApp
 * then the launcher ActivityLogin, with the stand-in server on 127.0.0.1 and the domain setting
 * pointed at it. It prints what the screen shows. With -Dkolibri.user=email:password:type it
 * seeds that account on the server; with -Dkolibri.login=email:password it logs in and prints
 * the screen the app opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        KolibriServer server = Host.startServer();
        String user = System.getProperty("kolibri.user", "");
        if (!user.isEmpty()) {
            String[] u = user.split(":");
            server.addUser(u[0], u[1], Integer.parseInt(u[2]), u[0].substring(0, u[0].indexOf('@')), null);
        }
        System.out.println("Stand-in server on " + server.url());
        Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        System.out.println(Host.screen(login));
        String credentials = System.getProperty("kolibri.login", "");
        if (!credentials.isEmpty()) {
            Activity next = Host.logIn(login, credentials.split(":")[0], credentials.split(":")[1]);
            System.out.println(Host.screen(next));
        }
        server.stop();
    }
}
