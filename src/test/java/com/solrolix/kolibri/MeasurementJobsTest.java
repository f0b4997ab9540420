/*
 * Runs measurement flows end to end under Robolectric, with the KolibriDevice shadows standing in
 * for the Bluetooth link and the microphone's room. Each test bonds a device with
 * KolibriDevice.bond and sets its frame rate, noise, frame gaps or silences, logs in through
 * ActivityLogin and presses the buttons of ActivityTest. Outcomes are read from the server store's
 * measurements under the server's lock, from needtosend.dt through BluetoothModule.needToSendRead,
 * and from toasts and the next screen given by Host.nextScreen. await moves the main looper's
 * clock forward while the app's own threads run in real time. tearDown leaves an open test, waits
 * for the app's test threads to end and restores the statics that tests change.
 */
package com.solrolix.kolibri;

import static kolibri.server.Store.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import kolibri.device.KolibriDevice;
import kolibri.server.KolibriServer;
import kolibri.server.Store;

/**
 * The measurement jobs, from the app's start: Ann (type 2) logs in, presses the test
 * button of her main menu and a test button of the test screen; the ECG comes from the device
 * stand-in (KolibriDevice, streaming faster than a device unless a test paces it), the result from
 * the stand-in server (MeasurementRoutes). The lead-in of a recording (BluetoothModule.offsetSeconds,
 * also the period of the signal-quality figure) is cut to one second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KolibriDevice.Link.class, KolibriDevice.Room.class})
public class MeasurementJobsTest {
    // The patient account's credentials; the doctor account below uses the same password.
    private static final String EMAIL = "ann@kolibri.test", PASSWORD = "secret1";
    private final Application app = RuntimeEnvironment.getApplication();
    private KolibriServer server;
    private KolibriServer.Account ann;
    // The id of the patient account's own patient record, read from the user's _self_patient; her
    // recordings are queued under this id.
    private int self;
    /** The test screen of the test, left in tearDown as a user leaves it. */
    private ActivityTest screen;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // Both permissions are granted up front so the app's permission checks pass without
        // prompts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        // A static shared by every test; tearDown sets it back to 12.
        BluetoothModule.offsetSeconds = 1;
        synchronized (server) {
            // the doctor first: patient 1 (his own) stands for "no patient id" in Test.ServerThread
            server.addUser("doc@kolibri.test", PASSWORD, 3, "Doc Tor", null);
            ann = server.addUser(EMAIL, PASSWORD, 2, "Ann", null);
            self = server.store.get("user", ann.id).getInt("_self_patient");
            // A filled profile, so the patient's login reaches the main menu with its test button
            // rather than the medical card.
            server.store.update(server.store.get("patient", self), json("birth_day", "1980-05-17", "sex", "female", "weight", 70.0,
                    "weight_unit", "kg", "height", 170.0, "height_unit", "cm", "blood_type", 2, "rh_factor", 1, "race", 0,
                    "diabetes", 0, "smoking", false, "drugs", false, "phone", "555-0100"));
        }
    }

    @After
    public void tearDown() throws Exception {
        // A test still running is left the way a user would: back, then the positive button of the
        // confirm dialog.
        if (screen != null && screen.test != null) {
            screen.onBackPressed();
            screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // the app's test and stop threads post to the screen's handler until they end: that happens in this test
        int[] quiet = {0};
        // The condition must hold on 10 consecutive polls, the counter going back to 0 on any
        // miss, so a stack snapshot taken while a thread is briefly elsewhere cannot end the wait
        // early.
        await("the test stopped and its threads ended", () -> {
            quiet[0] = (screen == null || screen.test == null) && !testThreadsAlive() ? quiet[0] + 1 : 0;
            return quiet[0] == 10;
        }, 30000);
        // Statics shared by every test are restored before the next one starts.
        BluetoothModule.offsetSeconds = 12;
        KolibriDevice.Room.amplitude = 0;
        server.stop();
    }

    /** Whether a thread of the app runs a test (Test.ServerThread, its progress thread) or stops one (ActivityTest.stopTest's thread, Test.stopTest). */
    private static boolean testThreadsAlive() {
        // Looks through every frame of every live thread: any frame of Test$ServerThread or of a
        // nested class inside it, or any app-package frame whose method name contains stopTest,
        // counts.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith("com.solrolix.kolibri.Test$ServerThread")
                        || f.getClassName().startsWith("com.solrolix.kolibri.") && f.getMethodName().contains("stopTest"));
    }

    /** Runs the main looper, its clock going with the time, until the condition holds. */
    private static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // The limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // idleFor advances the looper's clock by 50 ms and runs tasks that fall due, so the
            // app's delayed timers fire; the 20 ms sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static Activity logIn(String email) throws Exception {
        return Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), email, PASSWORD);
    }

    /** Ann's test screen, opened from her main menu, with the test button pressed; EnterGlucose is the setting. */
    private ActivityTest start(int button, boolean enterGlucose) throws Exception {
        Activity menu = logIn(EMAIL);
        // Written before the test button is pressed, so the test screen sees the value the test
        // chose.
        app.getSharedPreferences("l", 0).edit().putBoolean("EnterGlucose", enterGlucose).commit();
        menu.findViewById(R.id.test).performClick();
        screen = (ActivityTest) Host.nextScreen(5000);
        // The button is R.id.express or R.id.full, the two kinds of test.
        screen.findViewById(button).performClick();
        return screen;
    }

    private int measurements() {
        synchronized (server) {
            return server.store.count("measurements", m -> true);
        }
    }

    /** The newest measurement on the server, once there is one. */
    private JSONObject measurement() throws Exception {
        await("the measurement", () -> measurements() > 0, 120000);
        synchronized (server) {
            // The newest measurement is taken as the one whose id is one below nextId; rebuilding
            // it from toString gives a copy that can be read after the lock is released.
            return new JSONObject(server.store.get("measurements", server.store.nextId("measurements") - 1).toString());
        }
    }

    private static String parameter(JSONObject measurement, String name) throws Exception {
        JSONArray parameters = measurement.getJSONArray("user_parameter");
        for (int i = 0; i < parameters.length(); i++) {
            // Looks the parameter up by name and returns its value as text; an absent name gives
            // null.
            if (parameters.getJSONObject(i).getString("name").equals(name)) return parameters.getJSONObject(i).getString("value");
        }
        return null;
    }

    /** The recordings of the patient waiting in needtosend.dt. */
    private Map<?, ?> queued(int patient) {
        Map<?, ?> all = BluetoothModule.needToSendRead(app);
        // needtosend.dt is nested by user_type, then the user_id string, then the patient id,
        // giving that patient's recordings.
        Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) all.get(app.getSharedPreferences("l", 0).getInt("user_type", 0)))
                .get(app.getSharedPreferences("l", 0).getString("user_id", ""));
        return (Map<?, ?>) user.get(patient);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void expressMeasurementIsUploadedAndItsResultOpens() throws Exception {
        // 500 frames a second streams the recording faster than a device would.
        KolibriDevice.bond("Kolibri2-0001").framesPerSecond = 500;
        // the upload's connection closes without an answer, as when the network is lost (twice: the JDK's
        // HttpURLConnection sends a POST once more by itself); the app sends the upload again
        AtomicInteger dropped = new AtomicInteger();
        Host.routeFirst(server, "POST", "/api/measurements/upload", (r, m) -> {
            // The first two calls throw and end the connection; the third is let through, which is
            // why dropped ends at 3.
            if (dropped.incrementAndGet() > 2) return null;
            throw new IOException("connection lost");
        });
        ActivityTest screen = start(R.id.express, false);
        String remaining = app.getString(R.string.time_remaining), quality = app.getString(R.string.noise_signal_cv);
        // While recording, the progress passes 20 and the timer and signal-quality texts carry
        // their labels.
        await("progress, timer and signal quality", () -> screen.circularProgressBar1.progress > 20
                && screen.timer_test.getText().toString().startsWith(remaining) && screen.noise.getText().toString().startsWith(quality), 30000);
        ActivityResult result = (ActivityResult) Host.nextScreen(60000);
        JSONObject m = measurement();
        assertEquals(3, dropped.get());
        assertTrue(m.getBoolean("succeeded"));
        // The express test's useful-signal figure; the full test below expects 360 beats.
        assertEquals("144 beats", m.getString("sourcesignal_usefulpercentage_extra"));
        assertEquals("72", m.getJSONObject("measurements_parameters").getJSONObject("0").getJSONObject("Heart rhythm").getJSONObject("1").getString("value"));
        // The result screen shows the test number, 1 for the first measurement.
        assertEquals(app.getString(R.string.TEST_NUMBER) + "1", result._id.getText().toString());
        // After a successful upload nothing is left queued for the patient's record.
        assertTrue(queued(self).isEmpty());
    }

    @Test
    public void fullMeasurementCarriesTheGlucoseAndPressureEntered() throws Exception {
        KolibriDevice.bond("Kolibri2-0001");
        ActivityTest screen = start(R.id.full, true);
        await("the glucose and pressure dialog", () -> screen.glk != null && screen.dialog.isShowing(), 60000);
        // "." is not a number: the positive button gives the incorrect_input toast and the dialog
        // stays open.
        screen.glk.setText(".");
        screen.sBP.setText("125");
        screen.dBP.setText("82");
        screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.incorrect_input)));
        assertTrue(screen.dialog.isShowing());
        // With a valid glucose the same dialog now closes and the recording is sent.
        screen.glk.setText("5.6");
        screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject m = measurement();
        assertEquals("360 beats", m.getString("sourcesignal_usefulpercentage_extra"));
        assertEquals(5.6, m.getDouble("custom_glucose"), 0.001);
        // The systolic value arrives as custom_pressure, the diastolic one in patient_data as dBP.
        assertEquals(125, m.getInt("custom_pressure"));
        assertEquals(82, m.getJSONObject("patient_data").getInt("dBP"));
        assertTrue(Host.nextScreen(30000) instanceof ActivityResult);
    }

    @Test
    public void glucoseAndPressureAreSkippedAndNotAskedAgain() throws Exception {
        KolibriDevice.bond("Kolibri2-0001");
        ActivityTest screen = start(R.id.express, true);
        await("the glucose and pressure dialog", () -> screen.glk != null && screen.dialog.isShowing(), 60000);
        // Ticking doNotEnter before declining turns the question off for later tests.
        screen.doNotEnter.performClick();
        screen.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JSONObject m = measurement();
        assertTrue(m.isNull("custom_glucose") && m.isNull("custom_pressure"));
        // The skip writes EnterGlucose false into the "l" preferences.
        assertFalse(app.getSharedPreferences("l", 0).getBoolean("EnterGlucose", true));
    }

    /** A loose electrode: spikes of 10 mV in the ECG, streamed at 250 frames a second through a 20-minute test
     *  (Klbr "minutes", 2.5 minutes then), so that many poor figures come after the first minute, when they
     *  count: four in a row stop the test, and a good one between them starts the count again. */
    @Test
    public void badSignalStopsTheMeasurement() throws Exception {
        KolibriDevice device = KolibriDevice.bond("Kolibri2-0001");
        device.noiseSpike = 10;
        device.framesPerSecond = 250;
        app.getSharedPreferences("Klbr", 0).edit().putBoolean("minutes", true).commit();
        ActivityTest screen = start(R.id.full, false);
        // Going back to the main menu, not to a result screen, shows the test was stopped.
        assertEquals(ActivityMainMenu.class, Host.nextScreen(240000).getClass());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.signal_quality_low)));
        // The count of poor figures went past the threshold the screen keeps.
        assertTrue(screen.badCv > screen.badCvThreshold);
        // A stopped test sends nothing to the server.
        assertEquals(0, measurements());
    }

    @Test
    public void loudRoomIsReportedAndUploaded() throws Exception {
        KolibriDevice.bond("Kolibri2-0001").framesPerSecond = 400;
        // A loud room on the microphone's side, reset to 0 in tearDown.
        KolibriDevice.Room.amplitude = 20000;
        start(R.id.express, false);
        JSONObject m = measurement();
        // The toast text is a literal, not a string resource.
        assertTrue(ShadowToast.showedToast("High acoustic noise detected"));
        assertTrue(Integer.parseInt(parameter(m, "acoustic_noise")) > 80);
    }

    @Test
    public void lostFramesAreAskedForAgain() throws Exception {
        // This device name lacks the "2" of the other tests' devices.
        KolibriDevice device = KolibriDevice.bond("Kolibri-0001");
        device.framesPerSecond = 1000;
        // Five frames from frame 3000 on are never sent.
        device.skipFrom = 3000;
        device.skipCount = 5;
        start(R.id.express, false);
        JSONObject m = measurement();
        // The device recorded command 0x16 among those the app sent.
        assertTrue(device.commands.contains(0x16));
        assertTrue(m.getBoolean("succeeded"));
        // The gap is filled, so the figure matches the express test with no losses.
        assertEquals("144 beats", m.getString("sourcesignal_usefulpercentage_extra"));
    }

    @Test
    public void lostLinkIsReconnected() throws Exception {
        KolibriDevice device = KolibriDevice.bond("Kolibri2-0001");
        device.framesPerSecond = 250;
        // The device goes silent at frame 1000 for 6000 ms.
        device.silentAt = 1000;
        device.silentMillis = 6000;
        start(R.id.express, false);
        JSONObject m = measurement();
        // Command 0x02 reached the device more than once, so the link was set up again.
        assertTrue(device.commands.stream().filter(c -> c == 0x02).count() > 1);
        assertTrue(m.getBoolean("succeeded"));
        // only the frames on their way when the link went are lost
        assertTrue(Integer.parseInt(parameter(m, "lost_packets")) <= 5);
    }

    /** The phone's Bluetooth is switched off during the recording: no socket can be made again. */
    @Test
    public void bluetoothSwitchedOffStopsTheTestOnce() throws Exception {
        KolibriDevice.bond("Kolibri2-0001").framesPerSecond = 250;
        ActivityTest screen = start(R.id.express, false);
        // The adapter is switched off only after the recording has begun.
        await("the recording", () -> screen.circularProgressBar1.progress > 5, 30000);
        // The toast count is taken so that exactly one new toast can be checked afterwards.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(Host.nextScreen(60000) instanceof ActivityMainMenu);
        await("the test stopped", () -> screen.test == null, 10000);
        // A real second plus an idle lets any late toast or screen show up before the counts are
        // checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.toast_bt_connection_lost), ShadowToast.getTextOfLatestToast());
        // No further screen was started after the return to the main menu.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, measurements());
    }

    @Test
    public void offlinePatientsMeasurementStaysQueued() throws Exception {
        KolibriDevice.bond("Kolibri2-0001");
        // The doctor account logs in, so its patient list and the offline patient below apply.
        Activity menu = logIn("doc@kolibri.test");
        LinkedHashMap<String, String> card = new LinkedHashMap<>();
        String[] fields = {"_id", "-1", "age", "54", "full_name", "Carl Offline", "birth_day", "1970-02-03", "sex", "male", "drugs", "false", "smoking", "false",
                "blood_type", "1", "rh_factor", "1", "race", "0", "diabetes", "0", "note", "", "phone", "", "height_unit", "cm",
                "weight_unit", "kg", "weight", "80", "height", "180"};
        // The array holds field name and value in turns, so i steps by 2.
        for (int i = 0; i < fields.length; i += 2) card.put(fields[i], fields[i + 1]);
        // The patient is stored only in the app's offline base, with id -1, and is unknown to the
        // server.
        ActivityMedicalCard.saveOfflinePatientsBase(app, new LinkedHashMap(Map.of(-1, new LinkedHashMap<>(Map.of("data", card)))));
        menu.findViewById(R.id.patientList).performClick();
        RecyclerView rows = ((ActivityPatientList) Host.nextScreen(5000)).patientsList;
        // Measuring and laying out the list creates its view holders, so row 0 can be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 600);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemLayout).performClick();
        ((ActivityPatient) Host.nextScreen(5000)).button_test.performClick();
        screen = (ActivityTest) Host.nextScreen(5000);
        screen.express.performClick();
        await("the offline dialog", () -> dialog() != null && app.getString(R.string.offline_test_message)
                .equals(String.valueOf(shadowOf(dialog()).getMessage())), 60000);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.nextScreen(10000) instanceof ActivityPatient);
        // Entry 1 of patient -1's queue holds the names of the recording's files.
        Map<?, ?> test = (Map<?, ?>) queued(-1).get(1);
        // The saved ECG file is exactly 3750 × 256 = 960000 bytes.
        assertTrue(new File(app.getFilesDir(), (String) test.get("ecgfile")).length() == 3750 * 256);
        assertTrue(new File(app.getFilesDir(), (String) test.get("pdatafile")).exists());
        // The recording stays on the phone; nothing reaches the server.
        assertEquals(0, measurements());
    }

    /** The API checks log in with the app's built-in account, which the stand-in server does not have. */
    @Test
    public void validationModeSavesItsReport() throws Exception {
        // The device reports its electrodes as off, which the validation report checks.
        KolibriDevice.bond("Kolibri2-0001").electrodesOff = true;
        Robolectric.buildActivity(ActivityLogin.class).setup().get().findViewById(R.id.settings).performClick();
        ActivitySettings settings = (ActivitySettings) Host.nextScreen(5000);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("ver".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // Eleven taps on the "ver" entry open the test screen in validation mode.
                for (int tap = 0; tap < 11; tap++) list.performItemClick(null, i, 0);
            }
        }
        ActivityTest screen = (ActivityTest) Host.nextScreen(5000);
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // The report is saved to this content address, so its bytes are captured in the stream.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Files.getContentUri("external") + "/1"), report);
        screen.apiverify.performClick();
        // The log gets the failed login line once the API checks are done.
        await("the failed login", () -> screen.validationLog.toString().contains("CLD LOGIN ---- [FAILED]"), 60000);
        screen.onBackPressed();
        // Leaving the screen through the confirm dialog writes the report.
        screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the report", () -> report.size() > 0, 20000);
        // The three device checks pass in this order, and the report ends with the failed login.
        assertTrue(report.toString().contains("BT DEVICE_INFO ---- [PASSED]\nBT ELECTRODE_DISCONNECTED ---- [PASSED]\nBT ECG ---- [PASSED]"));
        assertTrue(report.toString().endsWith("CLD LOGIN ---- [FAILED]"));
        assertTrue(Host.nextScreen(10000) instanceof ActivityLogin);
    }

    @Test
    public void withoutABondedDeviceThePairingSettingsOpen() throws Exception {
        ActivityTest screen = start(R.id.express, false);
        await("the pairing request", () -> ShadowToast.showedToast(app.getString(R.string.please_pair_bluetooth_toast)), 10000);
        // With no bonded device the test screen asks for pairing and opens the system's Bluetooth
        // settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** An express measurement during which Ann's document of the resource changes on the server; it stays queued. */
    private ActivityTest refused(String resource, Object... changes) throws Exception {
        KolibriDevice.bond("Kolibri2-0001");
        ActivityTest screen = start(R.id.express, false);
        synchronized (server) {
            // The patient account's document is found by its _user_id, and json turns the changes
            // into key and value pairs.
            server.store.update(server.store.all(resource).stream().filter(d -> d.optInt("_user_id") == ann.id).findFirst().get(), json(changes));
        }
        // The wait ends either when the test has ended or when the expired-plan dialog is up.
        await("the refusal", () -> screen.test == null || dialog() != null && dialog().isShowing()
                && app.getString(R.string.message_sub_expired).equals(String.valueOf(shadowOf(dialog()).getMessage())), 60000);
        // Either way, the recording stays queued: one entry under the patient's own record.
        assertEquals(1, queued(self).size());
        return screen;
    }

    @Test
    public void blockedAccountIsRefused() throws Exception {
        refused("user", "block", true);
        // A blocked account gets its toast and goes back to the main menu.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.blocked_account_message)));
        assertTrue(Host.nextScreen(10000) instanceof ActivityMainMenu);
        assertEquals(0, measurements());
    }

    @Test
    public void expiredPlanOffersThePlans() throws Exception {
        // 400 × 86400000 ms is 400 days; the L keeps the product, 34,560,000,000, from overflowing
        // an int.
        refused("user_tarification_plan", "activation_date", Store.date(System.currentTimeMillis() - 400 * 86400000L));
        // Declining the plans offer goes back to the main menu.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.nextScreen(10000) instanceof ActivityMainMenu);
        assertEquals(0, measurements());
    }

    @Test
    public void noTestsLeftStopsBeforeTheUpload() throws Exception {
        refused("user", "free_tests_left", 0);
        // With no free tests left, the balance toast appears and nothing is uploaded.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.balance_low_nofree_tests_toast)));
        assertEquals(0, measurements());
    }
}
