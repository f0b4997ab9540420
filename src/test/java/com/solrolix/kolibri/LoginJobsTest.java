/*
 * Drives the app's login, sign-up, password-reset, storage-permission and settings screens under
 * Robolectric, with a fresh KolibriServer per test. Each test seeds accounts straight into the
 * server's store, types into a screen's fields and clicks its buttons, then follows the started
 * intents through the application shadow and opens the next screen with Robolectric. Outcomes are
 * read from the "l" and "Klbr" shared preferences, from files in the app's files directory and
 * from the server's store, which the tests touch only while holding the server's monitor. Login
 * work runs on background threads, so checks poll with Host.waitFor up to a time limit.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kolibri.server.KolibriServer;

/**
 * The jobs of the login, sign-up, password-reset, permission and settings screens, each
 * run from the launcher ActivityLogin against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * The one password given to every seeded account; the refusal tests type other values and rely
     * on them differing from this one.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Started in setUp and stopped in tearDown; a test may stop it earlier to cut the app off the
     * network.
     */
    private KolibriServer server;
    /**
     * The Robolectric application: its shadow records started intents and granted permissions, and
     * its preferences and files carry state from one screen to the next within a test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Also runs after tests that already stopped the server themselves.
        server.stop();
    }

    private KolibriServer.Account seed(String email, int type) throws Exception {
        KolibriServer.Account doctor = type == 4 ? server.addUser("doctor@example.com", PASSWORD, 3, "Doctor", null) : null;
        return server.addUser(email, PASSWORD, type, "Test User", doctor);
    }

    /**
     * setup() takes the screen through create, start and resume, so whatever ActivityLogin does on
     * creation (the permission request, a stored-login sign-in) has already begun.
     */
    private static ActivityLogin launch() {
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /** The next app screen started (the login also asks the system for a battery exemption). */
    private Intent next() throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable of the method.
        Intent[] next = new Intent[1];
        Host.waitFor("the next screen", () -> {
            Intent intent;
            // getNextStartedActivity removes intents in the order they were started; those without
            // a component are taken off and dropped, so the first intent naming a class wins.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // The assignment inside the condition keeps the intent, and the comparison with
                // null is then always true, which ends the wait.
                if (intent.getComponent() != null) return (next[0] = intent) != null;
            }
            // An empty queue returns false so waitFor polls again, until the 20000 limit makes it
            // fail.
            return false;
        }, 20000);
        return next[0];
    }

    /**
     * Fills a freshly launched login screen, presses sign in and returns the intent of the screen
     * it starts, without opening that screen.
     */
    private Intent logIn(String email, String password) throws Exception {
        ActivityLogin login = launch();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return next();
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE; these tests read "l" for login state (token, user_type, pwd,
        // offline, staff_id) and "Klbr" for settings.
        return app.getSharedPreferences(name, 0);
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        // Compares full class names, so the intent must carry an explicit component, which next()
        // guarantees.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Loads the class named by the intent and builds it with that intent, so the screen receives
     * the intent's extras as if started by the app.
     */
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The cast is unchecked: the caller's declared type decides T, and a mismatch shows up
        // only as a ClassCastException at the call site.
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into the text "null", so equals checks simply fail
        // instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    // ---- log in, per user type ----

    @Test
    public void patientLogsInToMainMenu() throws Exception {
        KolibriServer.Account a = seed("patient@example.com", 2);
        // Store writes take the server's lock because the server's threads read and write the same
        // store; giving the patient record a sex makes the profile non-empty.
        synchronized (server) {
            server.store.update(server.store.get("patient", server.store.get("user", a.id).getInt("_self_patient")), new JSONObject().put("sex", "male"));
        }
        // The email differs in case from the seeded one, and the login still succeeds.
        assertScreen(ActivityMainMenu.class, logIn("Patient@Example.com", PASSWORD));
        assertEquals(2, prefs("l").getInt("user_type", 0));
        assertFalse(prefs("l").getString("token", "").isEmpty());
        // Each of these files must exist after a patient login.
        for (String f : new String[]{"user.data", "patients.data", "userpatient.data", "countries.data", "remoteBase.data"}) {
            assertTrue(f, new File(app.getFilesDir(), f).exists());
        }
        // user.data is stored encrypted; decrypting it through KolibriApp.cryptoUtils gives text
        // holding the account's email.
        assertTrue(KolibriApp.cryptoUtils.decryptStringFromFileData(new File(app.getFilesDir(), "user.data"), app).contains("patient@example.com"));
    }

    @Test
    public void patientWithEmptyProfileLogsInToMedicalCard() throws Exception {
        // Without the profile update of the test above, the same account is sent to the medical
        // card instead.
        seed("patient@example.com", 2);
        Intent card = logIn("patient@example.com", PASSWORD);
        assertScreen(ActivityMedicalCard.class, card);
        // The card is told through the empty_profile extra that it opens for an empty profile.
        assertTrue(card.getBooleanExtra("empty_profile", false));
    }

    @Test
    public void doctorLogsInToDoctorMenu() throws Exception {
        seed("doctor2@example.com", 3);
        assertScreen(ActivityMainMenuDoc.class, logIn("doctor2@example.com", PASSWORD));
        // A doctor login also writes doc.data and staff.data.
        assertTrue(new File(app.getFilesDir(), "doc.data").exists());
        assertTrue(new File(app.getFilesDir(), "staff.data").exists());
    }

    @Test
    public void staffLogsInToPatientList() throws Exception {
        KolibriServer.Account a = seed("staff@example.com", 4);
        assertScreen(ActivityPatientList.class, logIn("staff@example.com", PASSWORD));
        // staff_id holds the staff account's own id, not that of the doctor seed() created beside
        // it.
        assertEquals(a.id, prefs("l").getInt("staff_id", 0));
    }

    @Test
    public void unactivatedUserGetsTheActivationDialog() throws Exception {
        seed("new@example.com", 0);
        ActivityLogin login = launch();
        ((EditText) login.findViewById(R.id.email)).setText("new@example.com");
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The dialog appears only after the server answers, so it is polled for; the
        // SYSTEM_NOT_ACTIVATED toast is already showing by then.
        Host.waitFor("the activation dialog", () -> ShadowDialog.getLatestDialog() != null, 20000);
        assertEquals(login.getString(R.string.SYSTEM_NOT_ACTIVATED), toast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button leads to ActivityQr, which receives the stored token as its token
        // extra.
        Intent qr = next();
        assertScreen(ActivityQr.class, qr);
        // The "-" default makes the check fail if no token was stored, rather than comparing an
        // absent pref with an absent extra.
        assertEquals(prefs("l").getString("token", "-"), qr.getStringExtra("token"));
    }

    /** The threads that run a login chain (UserLoginTaskRunnable). */
    private static Set<Thread> loginThreads() {
        // Takes a snapshot of all live threads and keeps those with a UserLoginTaskRunnable frame
        // on their stack at that moment; a thread is counted only while it is inside that class.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(UserLoginTaskRunnable.class.getName())))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /** The login screen with the credentials typed and sign in pressed, under its controller. */
    private ActivityController<ActivityLogin> signIn(String email) {
        // Unlike logIn, this keeps the controller so the test can take the screen through pause,
        // stop and destroy while the login is still running.
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
        ((EditText) controller.get().findViewById(R.id.email)).setText(email);
        ((EditText) controller.get().findViewById(R.id.password)).setText(PASSWORD);
        controller.get().findViewById(R.id.email_sign_in_button).performClick();
        return controller;
    }

    @Test
    public void unactivatedUserWhoLeavesBeforeThePlanArrivesGetsNoDialog() throws Exception {
        seed("new@example.com", 0);
        AtomicBoolean asked = new AtomicBoolean();
        // Flags that the plan request arrived and holds the answer back by 1500 ms, so the screen
        // can be destroyed while the request is still open.
        server.route("GET", "/api/user_tarification_plan", (r, m) -> {
            asked.set(true);
            Thread.sleep(1500);
            return null;
        });
        // Login threads left by earlier tests in the same JVM are recorded so they do not hold up
        // the wait below.
        Set<Thread> earlier = loginThreads();
        ActivityController<ActivityLogin> login = signIn("new@example.com");
        Host.waitFor("the plan request", asked::get, 20000);
        // The screen goes away while the plan request is still outstanding.
        login.pause().stop().destroy();
        // The wait ends once every login thread still running was already in the snapshot, that
        // is, this test's chain has finished.
        Host.waitFor("the login thread ended", () -> earlier.containsAll(loginThreads()), 20000);
        // The finished chain must not have shown the activation dialog over a destroyed screen.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDataRequestAfterALoginIsNotCalledAWrongPassword() throws Exception {
        seed("doctor2@example.com", 3);
        // Only the additional-information request fails with 500; the login itself succeeds.
        server.route("GET", "/api/additional_information/?", (r, m) -> KolibriServer.error(500, "down"));
        Set<Thread> earlier = loginThreads();
        ActivityController<ActivityLogin> login = signIn("doctor2@example.com");
        Host.waitFor("the error", () -> login.get().mPasswordView.getError() != null, 20000);
        // The password field shows the generic error_toast text, not the incorrect-password one.
        assertEquals(app.getString(R.string.error_toast), login.get().mPasswordView.getError().toString());
        login.pause().stop().destroy();
        // Waiting here keeps this test's login thread from running on into the next test.
        Host.waitFor("the login thread ended", () -> earlier.containsAll(loginThreads()), 20000);
    }

    @Test
    public void wrongInputGetsTheCodesErrors() throws Exception {
        seed("patient@example.com", 2);
        ActivityLogin login = launch();
        EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);
        // With no @ the email is refused on the spot: the toast is checked without waiting, so
        // this check runs within the click.
        email.setText("patient.example.com");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.VALIDATION_EMAIL), toast());
        email.setText("patient@example.com");
        // "abc" is also refused within the click, as an error on the password field.
        password.setText("abc");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.PASSWORD), String.valueOf(password.getError()));
        // A well-formed but wrong password does reach the server, so its refusal is polled for.
        password.setText("wrong-password");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Host.waitFor("the error", () -> login.getString(R.string.error_incorrect_password).equals(toast()), 20000);
        // After the refusal no token is stored and the sign-up button is usable again.
        assertTrue(prefs("l").getString("token", "").isEmpty());
        assertTrue(login.findViewById(R.id.signup).isEnabled());
    }

    @Test
    public void showPasswordShowsIt() {
        ActivityLogin login = launch();
        ((CheckBox) login.findViewById(R.id.passwordCheckBox)).setChecked(true);
        // Checking the box shows the password in plain text; unchecking it masks it again.
        assertTrue(login.mPasswordView.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        ((CheckBox) login.findViewById(R.id.passwordCheckBox)).setChecked(false);
        assertTrue(login.mPasswordView.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    // ---- returning user ----

    /** The stored login with another password typed (the auto-login held off) gets the refusal and opens no screen. */
    private void wrongPasswordIsRefused(int refusal) throws Exception {
        // Holds the stored password so it can be put back right after the screen is created.
        String stored = prefs("l").getString("pwd", "");
        prefs("l").edit().remove("pwd").commit();
        ActivityLogin form = launch();
        // From here on the sign-in click has the stored password to compare the typed one with.
        prefs("l").edit().putString("pwd", stored).commit();
        ((EditText) form.findViewById(R.id.password)).setText("wrong12");
        form.findViewById(R.id.email_sign_in_button).performClick();
        Host.waitFor("the refusal", () -> app.getString(refusal).equals(toast()), 20000);
        // Every intent started so far is drained; action-only intents are allowed, but any intent
        // naming a screen fails the test.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) assertNull(started.getComponent());
    }

    @Test
    public void returningUserLogsInAutomatically() throws Exception {
        seed("doctor2@example.com", 3);
        // The first, typed login stores what the second launch uses to sign in on its own.
        logIn("doctor2@example.com", PASSWORD);
        launch();
        assertScreen(ActivityMainMenuDoc.class, next());
        // With the server reachable, the automatic login is an online one.
        assertFalse(prefs("l").getBoolean("offline", true));
    }

    @Test
    public void returningUserEntersOfflineWithoutServer() throws Exception {
        seed("doctor2@example.com", 3);
        logIn("doctor2@example.com", PASSWORD);
        // With the server gone, connections fail, so both the refusal and the entry below happen
        // offline.
        server.stop();
        // a password other than the stored one does not open the account offline
        wrongPasswordIsRefused(R.string.Check_internet1);

        // The stored password is back in place, so this launch enters offline without typing.
        launch();
        assertScreen(ActivityMainMenuDoc.class, next());
        assertTrue(prefs("l").getBoolean("offline", false));
        // The Check_internet2 toast tells the user the session is offline.
        assertEquals(app.getString(R.string.Check_internet2), toast());
    }

    @Test
    public void returningStaffEntersOfflineWhenTheServerAnswers502() throws Exception {
        seed("staff@example.com", 4);
        logIn("staff@example.com", PASSWORD);
        // routeFirst puts this handler ahead of the normal login route, so every login answers
        // 502; the refusal text here is error_incorrect_password, not the Check_internet1 seen
        // when no server answers.
        Host.routeFirst(server, "POST", "/api/login", (r, m) -> KolibriServer.error(502, "Bad Gateway"));
        // the stored login with a password other than the stored one stays out
        wrongPasswordIsRefused(R.string.error_incorrect_password);

        launch();
        // Even with login answering 502, the stored staff login opens the patient list offline.
        assertScreen(ActivityPatientList.class, next());
        assertTrue(prefs("l").getBoolean("offline", false));
    }

    // ---- sign up, reset ----

    private ActivitySignUp openSignUp() throws Exception {
        // The sign-up button of the login screen starts ActivitySignUp.
        launch().findViewById(R.id.signup).performClick();
        ActivitySignUp signUp = open(next());
        // Idling the main looper lets the GDPR dialog, shown from a posted task, appear before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog gdpr = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting with boxes unchecked only raises the gdpr_toast and leaves the dialog up.
        gdpr.findViewById(R.id.buttonaccept).performClick();
        assertEquals(signUp.getString(R.string.gdpr_toast), toast());
        int[] boxes = {R.id.gdpr1checkBox, R.id.gdpr2checkBox, R.id.gdpr3checkBox, R.id.gdpr4checkBox, R.id.gdpr5checkBox,
                R.id.gdpr6checkBox, R.id.gdpr7checkBox, R.id.gdpr8checkBox, R.id.gdpr9checkBox, R.id.gdpr10checkBox, R.id.gdpr11checkBox};
        // All eleven boxes are ticked before accepting again.
        for (int box : boxes) ((CheckBox) gdpr.findViewById(box)).setChecked(true);
        gdpr.findViewById(R.id.buttonaccept).performClick();
        // Once every box is ticked, accepting closes the dialog.
        assertFalse(gdpr.isShowing());
        return signUp;
    }

    private void signUp(ActivitySignUp signUp, String email) {
        ((EditText) signUp.findViewById(R.id.fullname_form)).setText("New User");
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.password)).setText(PASSWORD);
        signUp.findViewById(R.id.email_sign_up_button).performClick();
    }

    @Test
    public void signUpMakesTheAccount() throws Exception {
        ActivitySignUp signUp = openSignUp();
        signUp(signUp, "new@example.com");
        // A successful sign-up returns to the login screen with the EMAIL_VERIFIVATION toast.
        assertScreen(ActivityLogin.class, next());
        assertEquals(signUp.getString(R.string.EMAIL_VERIFIVATION), toast());
        boolean made = false;
        synchronized (server) {
            // |= keeps made true once any user record has both the email and the full name typed.
            for (JSONObject user : server.store.all("user")) made |= user.getString("login_email").equals("new@example.com") && user.getString("full_name").equals("New User");
        }
        assertTrue(made);
    }

    @Test
    public void signUpWithAUsedEmailIsRefused() throws Exception {
        seed("used@example.com", 2);
        ActivitySignUp signUp = openSignUp();
        signUp(signUp, "used@example.com");
        // An email already in the store gets the EMAIL_USED refusal.
        Host.waitFor("the refusal", () -> signUp.getString(R.string.EMAIL_USED).equals(toast()), 20000);
    }

    private ActivityForgotPassword reset(String email) throws Exception {
        // The forgot link of the login screen starts ActivityForgotPassword.
        launch().findViewById(R.id.forgot).performClick();
        ActivityForgotPassword forgot = open(next());
        ((EditText) forgot.findViewById(R.id.email)).setText(email);
        forgot.findViewById(R.id.reset_password_button).performClick();
        return forgot;
    }

    @Test
    public void resetPasswordSendsTheResetMail() throws Exception {
        KolibriServer.Account a = seed("patient@example.com", 2);
        ActivityForgotPassword forgot = reset("patient@example.com");
        assertScreen(ActivityLogin.class, next());
        assertEquals(forgot.getString(R.string.RESET_SEND), toast());
        // The server set a reset token on the seeded account object when the reset was accepted.
        assertNotNull(a.resetToken);
    }

    @Test
    public void resetPasswordOfAnUnknownUserIsRefused() throws Exception {
        ActivityForgotPassword forgot = reset("nobody@example.com");
        // An email with no account gets NO_SUCH_USER and no reset.
        Host.waitFor("the refusal", () -> forgot.getString(R.string.NO_SUCH_USER).equals(toast()), 20000);
    }

    // ---- storage permission ----

    @Test
    public void deniedStoragePermissionIsAskedAgain() throws Exception {
        ActivityLogin login = launch();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Creating the login screen requests write access to external storage.
        assertEquals(storage[0], shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Reporting a denial sends the app to ActivityPermission.
        login.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        ActivityPermission permission = open(next());
        // With a rationale to show, the request button asks the system again, with request code 0.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        permission.findViewById(R.id.request).performClick();
        assertEquals(0, shadowOf(permission).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        // Once granted, the permission screen returns to login and finishes itself.
        permission.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertScreen(ActivityLogin.class, next());
        assertTrue(permission.isFinishing());

        // refused for good: the tap opens the settings page, and once it is granted there the tap moves on
        shadowOf(app).denyPermissions(storage);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        // A fresh permission screen, built without an intent, to check the second path on its own.
        ActivityPermission again = Robolectric.buildActivity(ActivityPermission.class).setup().get();
        again.findViewById(R.id.request).performClick();
        // In that state the button opens the app's details page in the system settings instead of
        // asking.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(storage);
        // After the grant in settings, the same button moves on to login.
        again.findViewById(R.id.request).performClick();
        assertScreen(ActivityLogin.class, next());
        assertTrue(again.isFinishing());
    }

    // ---- settings ----

    private ActivitySettings openSettings() throws Exception {
        launch().findViewById(R.id.settings).performClick();
        Intent intent = next();
        // Settings opened from the login screen carry stflg 1.
        assertEquals(1, intent.getIntExtra("stflg", 0));
        return open(intent);
    }

    /** Taps the preference with the key in the settings list, as a finger would. */
    private static void tap(ActivitySettings settings, String key) {
        // Clicks go through the list view with a null view, which is how the preference screen
        // receives taps here; positions follow the adapter's items.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // A key that is not in the list fails loudly instead of silently tapping nothing.
        throw new AssertionError("no preference " + key);
    }

    private static void enterDomain(ActivitySettings settings, String domain) {
        // Tapping the domain entry opens its text dialog, which becomes the latest dialog.
        tap(settings, "domain");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.domain.getEditText().setText(domain);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK button posts, such as the logout below.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changingTheDomainLogsOut() throws Exception {
        seed("doctor2@example.com", 3);
        Activity menu = open(logIn("doctor2@example.com", PASSWORD));
        // A language already stored, to check that the logout keeps it.
        prefs("Klbr").edit().putString("lang", "es").commit(); // as the language entry writes it
        shadowOf(menu).clickMenuItem(R.id.action_settings);
        ActivitySettings settings = open(next());
        enterDomain(settings, "https://kolibri.test");
        Intent login = next();
        assertScreen(ActivityLogin.class, login);
        // The new login screen clears the back stack above it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("https://kolibri.test", KolibriApp.domain);
        // The accepted domain is both set on KolibriApp and kept in Klbr under "domain".
        assertEquals("https://kolibri.test", prefs("Klbr").getString("domain", ""));
        assertEquals("es", prefs("Klbr").getString("lang", ""));
        // The logout clears the token and deletes user.data but leaves lang untouched.
        assertEquals("", prefs("l").getString("token", ""));
        assertFalse(new File(app.getFilesDir(), "user.data").exists());
    }

    @Test
    public void anHttpDomainIsRefused() throws Exception {
        ActivitySettings settings = openSettings();
        // An http: address is refused; only https: was accepted in the test above.
        enterDomain(settings, "http://kolibri.test");
        assertEquals(settings.getString(R.string.http_not_allow), toast());
        // The domain stays at the running server's address and the settings screen stays open.
        assertEquals(server.url(), KolibriApp.domain);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void languageIsChosenWithLingverAndKeptAfterARestart() throws Exception {
        ActivitySettings settings = openSettings();
        tap(settings, "lang");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the language list stores "es".
        shadowOf(list).clickOnItem(1);
        list.dismiss(); // ListPreference closes it from a runnable posted on a window Robolectric never attaches
        // Idling lets the locale change posted by the choice take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("es", prefs("Klbr").getString("lang", ""));
        // The choice sets the default locale and the application's configuration, not only the
        // stored value.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(KolibriApp.settingsLocaleFlag);
        KolibriApp.settingsLocaleFlag = false; // a static: the next test's menus would recreate themselves

        // a new start on the same app data: the system's locale, then a new KolibriApp
        Locale.setDefault(Locale.US);
        // The restart is simulated by resetting the default locale and the resources'
        // configuration to US English.
        Configuration system = new Configuration(app.getResources().getConfiguration());
        system.setLocale(Locale.US);
        app.getResources().updateConfiguration(system, null);
        // A new application object on the same base context, so it reads the same preferences.
        TestKolibriApp restarted = new TestKolibriApp();
        restarted.attachBaseContext(app.getBaseContext());
        restarted.onCreate();
        // Its onCreate puts back the stored "es", overriding the US locale set above.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void measurementOptionsAreStored() throws Exception {
        ActivitySettings settings = openSettings();
        // One tap each flips every option once, so each value read below is the state after one
        // tap.
        for (String key : new String[]{"acoustic_noise", "dev", "ecgfiltering", "minutes", "show_results_by_color", "enable_noise_check", "autoSend", "EnterGlucose"}) {
            tap(settings, key);
        }
        SharedPreferences klbr = prefs("Klbr");
        assertFalse(klbr.getBoolean("acoustic_noise", true));
        assertTrue(klbr.getBoolean("dev", false));
        assertFalse(klbr.getBoolean("ecgfiltering", true));
        assertTrue(klbr.getBoolean("minutes", false));
        assertTrue(klbr.getBoolean("show_results_by_color", false));
        assertFalse(klbr.getBoolean("enable_noise_check", true));
        assertFalse(klbr.getBoolean("autoSend", true));
        // EnterGlucose is kept in the "l" preferences, unlike the other options in Klbr.
        assertTrue(prefs("l").getBoolean("EnterGlucose", false));
        assertTrue(settings.minutes.isChecked());
    }

    @Test
    public void deviceCredentialLockCoversTheMenuAfterABreak() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        seed("doctor2@example.com", 3);
        // The doctor's menu is built from the login's intent, with its controller kept so its
        // lifecycle can be cycled below.
        ActivityController<ActivityMainMenuDoc> menu = Robolectric.buildActivity(ActivityMainMenuDoc.class, logIn("doctor2@example.com", PASSWORD)).setup();
        shadowOf(menu.get()).clickMenuItem(R.id.action_settings);
        ActivitySettings settings = open(next());
        tap(settings, "bio_auth");
        assertTrue(prefs("l").getBoolean("bio_auth", false));
        assertEquals(settings.getString(R.string.auth_granted), toast());
        // A timeout of 0 makes any break long enough to lock the menu.
        prefs("Authentication").edit().putInt("bio_auth_timeout", 0).commit();
        menu.pause().stop();
        // A few real milliseconds pass between stop and restart, so the break is longer than the 0
        // timeout.
        Thread.sleep(5);
        menu.restart().start().resume();
        // On return, the screensaver view covers the menu.
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.screensaver).getVisibility());
    }

    @Test
    public void privacyEntryOpensThePrivacyUrl() throws Exception {
        ActivitySettings settings = openSettings();
        tap(settings, "privacy");
        // The privacy entry starts a VIEW intent for KolibriApp.privacyURL.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(KolibriApp.privacyURL, view.getDataString());
    }
}
