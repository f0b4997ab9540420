/*
 * Robolectric tests that seed one account on a local KolibriServer, log in through ActivityLogin
 * and drive the menus, settings and profile screens that follow, checking both what the app shows
 * or stores in its preferences and what the server's store ends up holding. A fresh server is
 * started before each test and stopped after it, and the account field is set by seed, so seed
 * must run before doc, update or logIn. Every direct read or write of the server's store holds the
 * server's lock, so it cannot interleave with requests the server is handling for the app at the
 * same moment.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static kolibri.server.Store.json;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kolibri.server.KolibriServer;
import kolibri.server.Store;

/**
 * The main menus, the system settings and profile screens and logging out, each run
 * from the login screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The Robolectric application, used here for preferences, toasts, string resources and the
     * queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private KolibriServer server;
    /**
     * Null until seed runs; doc compares every document against its id.
     */
    private KolibriServer.Account account;

    /**
     * Host.startServer also points the app's domain at the new server, so this has to run before
     * any screen is built.
     */
    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    /**
     * JUnit runs this after a failing test as well, so the server never outlives its test.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Seeds an account of the type whose self patient has a filled-in card (male, 70 kg). */
    private void seed(int type) throws Exception {
        synchronized (server) {
            // Type 2 is used by the patient tests and 3 by the doctor tests; account.password is
            // read later to see whether the server changed it.
            account = server.addUser("ann@kolibri.test", "secret1", type, "Ann Lee", null);
            // doc("user") matches on account.id, which the previous line sets, so the order cannot
            // be swapped; the male and 70 written here come back as the pol and ves preferences in
            // the first test.
            server.store.update(server.store.get("patient", doc("user").getInt("_self_patient")), json("sex", "male", "weight", "70"));
        }
    }

    /** The account's document of the resource (its first). */
    private JSONObject doc(String resource) {
        synchronized (server) {
            // Returns the first matching document in the store's order; a document without
            // _user_id reads as 0 through optInt.
            for (JSONObject d : server.store.all(resource)) if (d.optInt("_user_id") == account.id) return d;
            // Callers such as update pass this null straight on to the store.
            return null;
        }
    }

    private void update(String resource, JSONObject changes) throws Exception {
        synchronized (server) {
            server.store.update(doc(resource), changes);
        }
    }

    private Activity logIn() throws Exception {
        // setup() takes the login screen through create, start and resume before the credentials
        // are typed; the result is the next app screen, waited for up to 20 seconds.
        return Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "ann@kolibri.test", "secret1");
    }

    /** Chooses the menu item and opens the screen it starts. */
    private static Activity open(Activity menu, int item) throws Exception {
        // The click only queues an intent; nextScreen finds it and builds that activity, waiting
        // up to 5 seconds.
        shadowOf(menu).clickMenuItem(item);
        return Host.nextScreen(5000);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private void waitForToast(int text) throws Exception {
        // Runs the main looper while polling, for up to 20 seconds, and compares only the most
        // recent toast.
        Host.waitFor(app.getString(text), () -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE; the tests read the app's preference files "Klbr" and "l".
        return app.getSharedPreferences(name, 0);
    }

    /** Clicks each button or menu item and checks what it starts: a screen of the app, or a page of the server (ACTION_VIEW, the host's browser). */
    private void assertOpens(Activity screen, Object... idsAndTargets) {
        // Arguments come in pairs: a view or menu id, then either an activity class or a path that
        // is appended to server.url(), where "" stands for the server's root address.
        for (int i = 0; i < idsAndTargets.length; i += 2) {
            // Without this, getNextStartedActivity could return an intent left over from logging
            // in or from the previous pair.
            shadowOf(app).clearNextStartedActivities();
            View button = screen.findViewById((int) idsAndTargets[i]);
            // An id that is not in the view tree is taken to be a menu item.
            if (button != null) button.performClick();
            else shadowOf(screen).clickMenuItem((int) idsAndTargets[i]);
            // When the click starts nothing this is null, and the next line fails with a
            // NullPointerException.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (idsAndTargets[i + 1] instanceof Class) {
                assertEquals(((Class<?>) idsAndTargets[i + 1]).getName(), started.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                // For example, the pair R.id.subsc, "/main/plans/" expects server.url() +
                // "/main/plans/" as the data.
                assertEquals(server.url() + idsAndTargets[i + 1], started.getDataString());
            }
        }
    }

    @Test
    public void patientMenuStartsATestWithTheCardCopied() throws Exception {
        seed(2);
        update("user", json("balance", "10.00"));
        update("system_settings", json("currency", "EUR"));
        Activity menu = logIn();

        String shown = Host.screen(menu);
        // The screen dump is passed as the message, so a failure prints everything the menu
        // showed.
        assertTrue(shown, shown.contains("Balance: 9.2 EUR") && shown.contains("Price per test: 0.92 EUR")
                && shown.contains("Tests: 10 | 10") && shown.contains("Basic (365"));
        assertOpens(menu, R.id.test, ActivityTest.class);
        // Opening a test must copy the card seeded in seed into Klbr under pol (sex) and ves
        // (weight).
        assertEquals("male", prefs("Klbr").getString("pol", ""));
        assertEquals("70", prefs("Klbr").getString("ves", ""));
    }

    @Test
    public void lowBalanceOpensTheReplenishmentPage() throws Exception {
        seed(2);
        // With no free tests left, clicking test shows an AlertDialog instead of starting a test.
        update("user", json("free_tests_left", 0));
        Activity menu = logIn();

        menu.findViewById(R.id.test).performClick();
        // Cleared after the first click, so the only intent counted is the one started by the
        // dialog's negative button.
        shadowOf(app).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(server.url() + "/main/balance/replenishment", started.getDataString());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void patientMenuItemsOpenTheirScreensAndPages() throws Exception {
        seed(2);
        // Activation 362 days before now; the menu must then say that 3 days are left.
        update("user_tarification_plan", json("activation_date", Store.date(System.currentTimeMillis() - 362 * 86400000L)));
        prefs("Klbr").edit().putInt("ecgCounter", 2).commit();
        Activity menu = logIn();
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(Host.screen(menu).contains("(3 days left)"));
        // Both notifications must already be posted by the time the menu is up; 4162 must be gone
        // again after the item clicks below.
        assertNotNull(notices.getNotification(4161));
        assertNotNull(notices.getNotification(4162));

        assertOpens(menu, R.id.medicalcard, ActivityMedicalCard.class, R.id.action_remote, ActivityQr.class,
                R.id.system_settings, ActivitySystemSettingsUser.class, R.id.action_settings, ActivitySettings.class,
                R.id.subsc, "/main/plans/", R.id.toSite, "", R.id.upload, ActivitySendTests.class,
                R.id.reconnect, ActivityLogin.class, R.id.results, ActivityTestArchive.class);
        // The default of true makes a missing key fail, so the flag must really have been written
        // as false.
        assertFalse(prefs("l").getBoolean("remoteflag", true));
        assertNull(notices.getNotification(4162));
    }

    @Test
    public void doctorMenuShowsTheAccountAndOpensItsScreens() throws Exception {
        seed(3);
        Activity menu = logIn();

        String shown = Host.screen(menu);
        // The doctor menu shows the account's name and counters instead of the patient's balance
        // and test count.
        assertTrue(shown, shown.contains("Ann Lee") && shown.contains("Staff: 2 | 2") && shown.contains("Patients: 0 | 5")
                && shown.contains("Price per patient: 5.0 USD"));
        assertOpens(menu, R.id.patientList, ActivityPatientList.class, R.id.remotePatientList, ActivityRemoteList.class,
                R.id.staffList, ActivityStaffList.class, R.id.subsc, "/main/plans/", R.id.toSite, "",
                R.id.system_settings, ActivitySystemSettings.class, R.id.profile_settings, ActivityProifileSettings.class,
                R.id.action_settings, ActivitySettings.class, R.id.upload, ActivitySendTests.class, R.id.reconnect, ActivityLogin.class);
    }

    @Test
    public void logOutClearsTheAccountAndReturnsToLogin() throws Exception {
        seed(3);
        Activity menu = logIn();
        // Logging in must have written user.data to the files folder; the Spanish language is set
        // before logging out so it can be checked afterwards.
        assertTrue(new File(app.getFilesDir(), "user.data").exists());
        prefs("Klbr").edit().putString("lang", "es").commit();

        Activity next = open(menu, R.id.action_logout);

        assertTrue(next instanceof ActivityLogin);
        // Logging out must leave the files folder empty and the token in "l" blank, yet keep the
        // domain and lang entries in Klbr, both checked in one string.
        assertEquals(0, app.getFilesDir().list().length);
        assertEquals("", prefs("l").getString("token", ""));
        assertEquals(server.url() + " es", prefs("Klbr").getString("domain", "") + " " + prefs("Klbr").getString("lang", ""));
    }

    /** Changes the login email, then the password, in one visit of the account settings; each wait dialog closes. */
    private void changeEmailThenPassword(Activity settings) throws Exception {
        // Typed in mixed case; the server is expected to store it lowercased, as checked further
        // down.
        type(settings, R.id.editTextEmail, "Ann.New@kolibri.test");
        type(settings, R.id.editTextPassword, "secret1");
        settings.findViewById(R.id.buttonChangeEmail).performClick();
        waitForToast(R.string.PENDING_EMAIL);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(settings, R.id.newPasswordEditText, "newpass1");
        // The current password is still secret1 because the email change does not touch the
        // password.
        type(settings, R.id.currentPasswordEditText, "secret1");
        settings.findViewById(R.id.buttonChangePassword).performClick();
        waitForToast(R.string.PASS_CHANGE_SUCCESS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The new address is only pending on the server, not yet the login email.
        assertEquals("ann.new@kolibri.test", doc("user").getString("pending_email"));
        assertEquals("newpass1", account.password);
    }

    @Test
    public void patientChangesTheLoginEmailThenThePassword() throws Exception {
        seed(2);
        changeEmailThenPassword(open(logIn(), R.id.system_settings));
        File userData = new File(app.getFilesDir(), "user.data");
        // The refreshed user data is written asynchronously, so the test decrypts the file
        // repeatedly until the new email appears or 10 seconds pass.
        Host.waitFor("user.data refreshed", () -> KolibriApp.cryptoUtils.decryptStringFromFileData(userData, app)
                .contains("ann.new@kolibri.test"), 10000);
    }

    @Test
    public void doctorChangesTheLoginEmailThenThePassword() throws Exception {
        seed(3);
        changeEmailThenPassword(open(logIn(), R.id.system_settings));
    }

    @Test
    public void patientSavesTheInterfaceSettings() throws Exception {
        seed(2);
        Activity settings = open(logIn(), R.id.system_settings);

        ((Spinner) settings.findViewById(R.id.currencySpinner)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.languageSpinner)).setSelection(1);
        // Currency position 2 and language position 1 are expected to save as CNY and es, and the
        // toggle as mg.
        settings.findViewById(R.id.togglemg).performClick();
        settings.findViewById(R.id.buttonInterface).performClick();

        waitForToast(R.string.SUCCESS);
        // The preferences in "l" are read back only after the save, so the success toast alone
        // does not prove they are there yet.
        Host.waitFor("the settings read back", () -> prefs("l").getString("currency", "").equals("CNY"), 10000);
        JSONObject saved = doc("system_settings");
        assertEquals("CNY es mg", saved.getString("currency") + " " + saved.getString("language") + " " + saved.getString("test_units"));
        assertEquals("mg", prefs("l").getString("test_units", ""));
    }

    @Test
    public void doctorEditsTheProfile() throws Exception {
        seed(3);
        Activity profile = open(logIn(), R.id.profile_settings);
        // a save the server refuses (a stale etag) ends with the error and can be made again
        AtomicBoolean stale = new AtomicBoolean(true);
        // The handler answers 412 on its first call only, because getAndSet flips the flag; from
        // then on it returns null and the request passes on.
        server.route("PATCH", "/api/additional_information/\\d+/?", (r, m) -> stale.getAndSet(false) ? KolibriServer.error(412, "stale") : null);
        profile.findViewById(R.id.saveFab).performClick();
        waitForToast(R.string.error_toast);
        // After the refused save the button must be enabled again so the same save can be
        // repeated.
        assertTrue(profile.findViewById(R.id.saveFab).isEnabled());

        type(profile, R.id.clinicNameEditText, "North Clinic");
        type(profile, R.id.specializationEditText, "Cardiology");
        type(profile, R.id.editTextName, "Dr Ann Lee");
        // The seeded card was male, so the patient document's sex reading female shows the toggle
        // was sent.
        profile.findViewById(R.id.togglefemale).performClick();
        profile.findViewById(R.id.saveFab).performClick();

        // The profile screen finishes itself once the save is done.
        Host.waitFor("the profile saved", profile::isFinishing, 20000);
        JSONObject info = doc("additional_information");
        assertEquals("North Clinic Cardiology", info.getString("clinic_name") + " " + info.getString("doctor_specialization"));
        assertEquals("Dr Ann Lee", doc("user").getString("full_name"));
        assertEquals("female", doc("patient").getString("sex"));
        // The new name must reach the server's user document and the stored full_name in "l"
        // alike.
        assertEquals("Dr Ann Lee", prefs("l").getString("full_name", ""));
    }

    @Test
    public void passwordChangeRefusesAShortOrWrongPassword() throws Exception {
        seed(2);
        Activity settings = open(logIn(), R.id.system_settings);

        type(settings, R.id.newPasswordEditText, "abcd");
        type(settings, R.id.currentPasswordEditText, "secret1");
        settings.findViewById(R.id.buttonChangePassword).performClick();
        // A four-letter password is refused on the device at once, with no server call, so the
        // toast is checked straight away.
        assertEquals(app.getString(R.string.PASSWORD), ShadowToast.getTextOfLatestToast());

        type(settings, R.id.newPasswordEditText, "newpass1");
        type(settings, R.id.currentPasswordEditText, "wrong12");
        settings.findViewById(R.id.buttonChangePassword).performClick();
        // The wrong current password reaches the server and comes back as an error, leaving the
        // stored password unchanged.
        waitForToast(R.string.WRONG_PASSWORD);
        assertEquals("secret1", account.password);
    }

    @Test
    public void emailOfAnotherAccountIsRefused() throws Exception {
        seed(2);
        synchronized (server) {
            // A second account owns the address that Ann then tries to take.
            server.addUser("bob@kolibri.test", "secret2", 2, "Bob", null);
        }
        Activity settings = open(logIn(), R.id.system_settings);

        type(settings, R.id.editTextEmail, "bob@kolibri.test");
        type(settings, R.id.editTextPassword, "secret1");
        settings.findViewById(R.id.buttonChangeEmail).performClick();

        waitForToast(R.string.error_toast);
        assertFalse(doc("user").has("pending_email"));
    }

    @Test
    public void settingsOpenWithoutAStoredCountry() throws Exception {
        seed(2);
        Activity menu = logIn();
        // The key is removed after logging in, so the settings screen opens without a stored
        // country.
        app.getSharedPreferences("l", 0).edit().remove("country").commit();
        assertTrue(open(menu, R.id.system_settings) instanceof ActivitySystemSettingsUser);
    }

    @Test
    public void settingsReportAServerOutOfReach() throws Exception {
        seed(3);
        Activity settings = open(logIn(), R.id.system_settings);
        // Stopped after the screen is open, so only the save request finds no server; stopServer
        // stops it once more after the test.
        server.stop();

        settings.findViewById(R.id.buttonInterface).performClick();

        waitForToast(R.string.error_toast);
    }
}
