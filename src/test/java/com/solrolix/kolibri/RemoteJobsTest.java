/*
 * Drives the app's remote-patient screens under Robolectric against a fresh in-process
 * KolibriServer per test, checking both the widgets and toasts on screen and the rows left in the
 * server's store. Each test reaches its screen the way a user would: it logs in through
 * ActivityLogin and taps onward through private helpers that build on one another, so
 * remoteMeasurement goes through remotePatient, which goes through remoteList. Fixtures are
 * written straight into server.store inside synchronized(server) blocks, the same lock taken when
 * the tests read the store back. The scan helper plays the camera scanner by building
 * QrCodeActivity and handing its result back, and call plays the other party over the server's
 * HTTP API.
 */
package com.solrolix.kolibri;

import static kolibri.server.Store.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import kolibri.server.KolibriServer;

/** The remote-patient jobs: the doctor's list and card of a remote patient, the QR and email links, and activation. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    /**
     * Started in setUp and stopped in tearDown, so each test sees an empty store apart from the
     * two accounts added there.
     */
    private KolibriServer server;
    private KolibriServer.Account doctor;
    private KolibriServer.Account patient;
    /**
     * Set only by patientQr, so that a test can reopen the remote screen from the same main menu
     * after the QR screen has finished.
     */
    private Activity menu;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // The doctor is added with user type 3 and the patient with type 2; the patient's account
        // points at its own patient card through _self_patient.
        doctor = server.addUser("doc@example.com", "secret1", 3, "Doc Tor", null);
        patient = server.addUser("pat@example.com", "secret2", 2, "Pat Ient", null);
        synchronized (server) {
            // the card the patient filled in at the first login
            JSONObject self = server.store.get("patient", server.store.get("user", patient.id).getInt("_self_patient"));
            // Fills in the patient's card. The phone 555-0100 is what
            // doctorSeesRemotePatientCardAndHistory looks for on the doctor's screen.
            server.store.update(self, json("birth_day", "1980-05-17", "sex", "male", "weight", 80, "weight_unit", "kg", "height", 180,
                    "height_unit", "cm", "blood_type", 2, "rh_factor", 1, "race", 0, "diabetes", 0, "smoking", false, "drugs", false,
                    "phone", "555-0100", "custom_diseases", "[]"));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void doctorListsRemotePatients() throws Exception {
        // A second patient whose link stays unapproved, so the list holds one approved and one
        // pending row.
        KolibriServer.Account other = server.addUser("pending@example.com", "secret3", 2, "Pen Ding", null);
        link(patient, true);
        link(other, false);
        ActivityRemoteList list = remoteList();
        ListView rows = list.findViewById(R.id.remoteList);
        // Both links are listed, whatever their approval.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Remote patients", ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar1)).getTitle());
        String first = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.patientName)).getText().toString();
        // Row 0 is the approved patient, whose name is followed by more text after the comma.
        assertTrue(first, first.startsWith("Pat Ient, "));
        // Tapping the pending row shows a toast instead of opening the patient's card.
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals(app.getString(R.string.remote_didnt_approved_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doctorSeesRemotePatientCardAndHistory() throws Exception {
        ActivityRemote remote = remotePatient();
        assertTrue(Host.screen(remote).contains("555-0100"));
        ListView history = remote.findViewById(R.id.historyList);
        // remotePatient inserted two measurements, so the history has two rows.
        assertEquals(2, history.getAdapter().getCount());
        TextView status = history.getAdapter().getView(0, null, history).findViewById(R.id.status);
        // Row 0 is test #2, the only one stored with succeeded false; row 1 is test #1, as
        // remoteMeasurement relies on, so the history lists the newest test first.
        assertEquals(app.getString(R.string.FAILED), status.getText().toString());
    }

    @Test
    public void doctorOpensOneMeasurement() throws Exception {
        ActivityResult result = remoteMeasurement();
        // The result screen receives pat_id 1 in its intent.
        assertEquals(1, result.getIntent().getIntExtra("pat_id", 0));
        // Opening a remote test stores the patient's own card id in the "l" preferences under
        // selfpatient and sets remoteflag there.
        assertEquals(server.store.get("user", patient.id).getInt("_self_patient"), app.getSharedPreferences("l", 0).getInt("selfpatient", 0));
        assertTrue(app.getSharedPreferences("l", 0).getBoolean("remoteflag", false));
        assertTrue(Host.screen(result).contains(app.getString(R.string.TEST_NUMBER) + "1"));
        // The stored 97.5 appears as 97%, so the fraction is dropped rather than rounded up.
        assertTrue(Host.screen(result).contains(app.getString(R.string.SIGNAL_QUALITY) + " 97%"));
    }

    @Test
    public void doctorSetsTheStatusOnLeavingTheMeasurement() throws Exception {
        // Leaving the result asks for a status in a dialog before returning to the patient's
        // screen.
        remoteMeasurement().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) ask.findViewById(R.id.spinner_test_status)).setSelection(2);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.nextScreen(5000) instanceof ActivityRemote);
        // The status reaches the server after the screen has already changed, so the test polls
        // the store; spinner position 2 ends up as status_text 3.
        Host.waitFor("the status", () -> {
            synchronized (server) {
                return server.store.get("measurements", 1).optInt("status_text") == 3;
            }
        }, 10000);
        synchronized (server) {
            // Viewing the test also marks it remote_viewed.
            assertTrue(server.store.get("measurements", 1).getBoolean("remote_viewed"));
        }
    }

    @Test
    public void doctorRemovesRemotePatient() throws Exception {
        ActivityRemote remote = remotePatient();
        shadowOf(remote).clickMenuItem(R.id.action_delete_patient);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.nextScreen(10000) instanceof ActivityRemoteList);
        synchronized (server) {
            // The link is kept with a _deleted flag, not removed; it is id 1 as the only
            // remote_patient row.
            assertTrue(server.store.get("remote_patient", 1).getBoolean("_deleted"));
        }
    }

    @Test
    public void doctorScansPatientQrCode() throws Exception {
        synchronized (server) {
            // A code the patient issued; scanning it links the doctor to that patient.
            server.store.insert("remote_code", json("code", "K7QX2M", "_user_id", patient.id));
        }
        ActivityQr qr = doctorQr();
        scan(qr, "K7QX2M");
        // The QR screen finishes once the link is made.
        Host.waitFor("the link", qr::isFinishing, 10000);
        assertEquals(app.getString(R.string.qr_used_sucess), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            // A link made from a scanned code is approved at once, unlike an emailed invitation.
            assertTrue(server.store.get("remote_patient", 1).getBoolean("approved"));
        }
    }

    @Test
    public void doctorInvitesPatientByEmail() throws Exception {
        ActivityQr qr = doctorQr();
        ((EditText) qr.findViewById(R.id.emailEditText)).setText(" Pat@Example.com ");
        qr.findViewById(R.id.requestEmail).performClick();
        Host.waitFor("the request", qr::isFinishing, 10000);
        assertEquals(app.getString(R.string.qr_request_send_sucess), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            JSONObject link = server.store.get("remote_patient", 1);
            assertEquals(patient.id, link.getInt("_patient_user_id"));
            // An emailed invitation waits for the patient's approval.
            assertFalse(link.getBoolean("approved"));
        }
    }

    @Test
    public void doctorErrors() throws Exception {
        // The link already exists and is approved, so scanning the valid code later counts as
        // already sent.
        link(patient, true);
        synchronized (server) {
            server.store.insert("remote_code", json("code", "K7QX2M", "_user_id", patient.id));
        }
        ActivityQr qr = doctorQr();
        // An unknown code gives the generic error toast.
        scan(qr, "NOSUCH");
        waitForToast(R.string.error_toast);
        scan(qr, "K7QX2M");
        waitForToast(R.string.qr_request_already_sent);
        EditText email = qr.findViewById(R.id.emailEditText);
        email.setText("pat@example");
        qr.findViewById(R.id.requestEmail).performClick();
        // No wait is needed here, so a malformed address is rejected on the device before any
        // request is sent.
        assertEquals(app.getString(R.string.email_incorrect), ShadowToast.getTextOfLatestToast());
        email.setText("nobody@example.com");
        qr.findViewById(R.id.requestEmail).performClick();
        // A well-formed address with no account behind it is refused by the server.
        waitForToast(R.string.NO_SUCH_USER);
        // After every error the screen stays open for another try.
        assertFalse(qr.isFinishing());
    }

    @Test
    public void patientShowsQrCodeAndGetsTheDoctorsRequest() throws Exception {
        ActivityQr qr = patientQr();
        // The patient asks for a code; the app draws it into the ImageView and writes it to Qr.png
        // in the files directory, which ZXing decodes below.
        qr.findViewById(R.id.generate_qr).performClick();
        ImageView iv = qr.findViewById(R.id.iv);
        Host.waitFor("the QR code", () -> iv.getDrawable() != null, 10000);
        BufferedImage image = ImageIO.read(new File(app.getFilesDir(), "Qr.png"));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // Waits until the patient's app holds exactly one listener on its "user:<id>" event
        // stream, so the approval sent next is pushed to it and not missed.
        Host.waitFor("the event stream", () -> server.listeners("user:" + patient.id) == 1, 10000);

        // Logs in as the doctor over HTTP and approves with the decoded code, as the doctor's own
        // app would.
        String token = new JSONObject(call("POST", "/api/login", null, "{\"username\":\"doc@example.com\",\"password\":\"secret1\"}")).getString("token");
        call("POST", "/api/remote-patient/approve/" + code, token, "{}");

        Host.waitFor("the doctor's request", qr::isFinishing, 10000);
        // The toast and the notification come from the event pushed to the patient's app.
        assertEquals("Doctor Doc Tor has confirmed remote access", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(4161);
        // The notification posted with id 4161 must point at a channel that has been created.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // The remote links saved on the device now carry the doctor's name.
        assertEquals("Doc Tor", ((java.util.Map) ((java.util.Map) ActivityRemoteList.LoadRemote(app).get(1)).get("data")).get("doctor_name"));
    }

    @Test
    public void patientAcceptsThenUnlinksTheDoctor() throws Exception {
        // A pending request from the doctor, which the patient's QR screen offers to accept.
        link(patient, false);
        ActivityQr qr = patientQr();
        assertTrue(Host.screen(qr).contains("Doc Tor"));
        qr.findViewById(R.id.buttonAccept).performClick();
        Host.waitFor("the approval", qr::isFinishing, 10000);
        assertEquals("You gave Doc Tor access to your data", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertTrue(server.store.get("remote_patient", 1).getBoolean("approved"));
        }
        // Reopens the remote screen from the menu kept by patientQr.
        shadowOf(menu).clickMenuItem(R.id.action_remote);
        qr = (ActivityQr) Host.nextScreen(5000);
        // With the link approved, Accept is hidden and only Remove is offered.
        assertEquals(View.GONE, qr.findViewById(R.id.buttonAccept).getVisibility());
        qr.findViewById(R.id.buttonRemove).performClick();
        waitForToast(R.string.qr_unsub_sucess);
        synchronized (server) {
            // Removing by the patient soft-deletes the link, as the doctor's removal does.
            assertTrue(server.store.get("remote_patient", 1).getBoolean("_deleted"));
        }
    }

    @Test
    public void newAccountIsActivatedWithItsCode() throws Exception {
        ActivityQr qr = activationQr();
        // The stored code is ACT-2024, so codes are matched without regard to case.
        scan(qr, "act-2024");
        Activity login = Host.nextScreen(10000);
        // Activation signs the user out to the login screen.
        assertTrue(login instanceof ActivityLogin);
        assertEquals(app.getString(R.string.qr_system_activated), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            JSONObject user = server.store.all("user").stream().filter(u -> u.optString("login_email").equals("new@example.com")).findFirst().get();
            assertTrue(user.getBoolean("activated"));
            // The account takes its user type from the code, and a tariff plan row is created for
            // it.
            assertEquals(2, user.getInt("user_type"));
            assertEquals(1, server.store.count("user_tarification_plan", p -> p.optInt("_user_id") == user.optInt("_id")));
        }
    }

    @Test
    public void typedActivationKeyActivatesTheAccount() throws Exception {
        ActivityQr qr = activationQr();
        // A typed key goes through the same check as a scanned one.
        qr.activationEditText.setText("wrong");
        qr.findViewById(R.id.buttonRequestActivation).performClick();
        waitForToast(R.string.error_toast_qr_activation);
        qr.activationEditText.setText("act-2024");
        qr.findViewById(R.id.buttonRequestActivation).performClick();
        assertTrue(Host.nextScreen(10000) instanceof ActivityLogin);
        assertEquals(app.getString(R.string.qr_system_activated), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertTrue(server.store.all("user").stream().anyMatch(u -> u.optString("login_email").equals("new@example.com") && u.optBoolean("activated")));
        }
        Activity next = Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "new@example.com", "secret4");
        // Logging in again no longer stops at the activation screen.
        assertFalse(next instanceof ActivityQr);
    }

    @Test
    public void activationErrors() throws Exception {
        synchronized (server) {
            // Bound to an existing user, this code counts as already used; the fresh one from
            // activationQr has _user_id 0.
            server.store.insert("activation_code", json("code", "USED-1", "user_type", 2, "plan", 1, "_user_id", patient.id));
        }
        ActivityQr qr = activationQr();
        scan(qr, "wrong");
        waitForToast(R.string.error_toast_qr_activation);
        // Lowercase input still finds USED-1, which is then reported as already used.
        scan(qr, "used-1");
        waitForToast(R.string.qr_request_already_sent);
        assertFalse(qr.isFinishing());
    }

    // ---- the app's way to each screen

    private ActivityRemoteList remoteList() throws Exception {
        // Logs in as the doctor and opens the remote list from the main menu.
        Activity menu = Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "doc@example.com", "secret1");
        menu.findViewById(R.id.remotePatientList).performClick();
        ActivityRemoteList list = (ActivityRemoteList) Host.nextScreen(5000);
        ListView rows = list.findViewById(R.id.remoteList);
        // The list is loaded once the adapter is set and the swipe refresh has stopped, so the row
        // count is final.
        Host.waitFor("the remote patients", () -> rows.getAdapter() != null && !list.mySwipeRefreshLayout.isRefreshing(), 10000);
        return list;
    }

    /**
     * Links the patient, approved, and gives them two tests: #1 succeeded and #2 failed.
     */
    private ActivityRemote remotePatient() throws Exception {
        link(patient, true);
        synchronized (server) {
            int self = server.store.get("user", patient.id).getInt("_self_patient");
            server.store.insert("measurements", json("_patient_id", self, "num", 1, "timestamp", "2024-03-01 10:00:00", "succeeded", true,
                    "sourcesignal_usefulpercentage_value", 97.5, "sourcesignal_noisestd_value", 8.2, "count_of_diseases", 1, "_user_id", patient.id, "status_text", JSONObject.NULL));
            server.store.insert("measurements", json("_patient_id", self, "num", 2, "timestamp", "2024-03-02 10:00:00", "succeeded", false,
                    "sourcesignal_usefulpercentage_value", 40.0, "sourcesignal_noisestd_value", 20.0, "count_of_diseases", 0, "_user_id", patient.id));
        }
        ListView rows = remoteList().findViewById(R.id.remoteList);
        // Row 0 is the patient linked here, the only one in the list.
        rows.getAdapter().getView(0, null, rows).performClick();
        ActivityRemote remote = (ActivityRemote) Host.nextScreen(5000);
        ListView history = remote.findViewById(R.id.historyList);
        // The history loads in the background, so the screen is returned only after its adapter is
        // set.
        Host.waitFor("the history", () -> history.getAdapter() != null, 10000);
        return remote;
    }

    /** Taps the remote patient's test #1 and returns the result screen it opens. */
    private ActivityResult remoteMeasurement() throws Exception {
        // Row 1 is test #1, since the history lists the newest first.
        ListView history = remotePatient().findViewById(R.id.historyList);
        history.getAdapter().getView(1, null, history).performClick();
        return (ActivityResult) Host.nextScreen(10000);
    }

    private ActivityQr doctorQr() throws Exception {
        // The add-patient button on the remote list opens the doctor's QR screen.
        remoteList().findViewById(R.id.addPatient).performClick();
        return (ActivityQr) Host.nextScreen(5000);
    }

    private ActivityQr patientQr() throws Exception {
        // The main menu is kept in the field for later reopening.
        menu = Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "pat@example.com", "secret2");
        shadowOf(menu).clickMenuItem(R.id.action_remote);
        return (ActivityQr) Host.nextScreen(5000);
    }

    private ActivityQr activationQr() throws Exception {
        // User type 0 and no activation, so logging in leads to the activation dialog.
        server.addUser("new@example.com", "secret4", 0, "New Comer", null);
        synchronized (server) {
            // A fresh code whose _user_id of 0 marks it as unused.
            server.store.insert("activation_code", json("code", "ACT-2024", "user_type", 2, "plan", 1, "_user_id", 0));
        }
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("new@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret4");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Login goes to the server and back before the dialog appears, so the wait is generous.
        Host.waitFor("the activation dialog", () -> ShadowDialog.getLatestDialog() != null, 20000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return (ActivityQr) Host.nextScreen(5000);
    }

    // ---- helpers

    private void link(KolibriServer.Account to, boolean approved) throws Exception {
        synchronized (server) {
            // In a fresh store the first link is read back by the tests as remote_patient id 1.
            server.store.insert("remote_patient", json("approved", approved, "_user_id", doctor.id, "_patient_user_id", to.id));
        }
    }

    /** Presses scan, types the code into the scanner stand-in and hands its result back, as the system would. */
    private static void scan(ActivityQr qr, String text) {
        // The app starts the scanner for a result; its intent is taken so the scanner can be built
        // from it.
        qr.findViewById(R.id.button_start_scan).performClick();
        Intent started = shadowOf(qr).getNextStartedActivityForResult().intent;
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, started).setup().get();
        scanner.scannedText.setText(text);
        ((android.view.ViewGroup) scanner.scannedText.getParent()).getChildAt(1).performClick();
        // Hands the scanner's result code and intent back to the QR screen, as on return from the
        // scanner.
        shadowOf(qr).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private void waitForToast(int text) throws InterruptedException {
        String expected = app.getString(text);
        // Polls until the latest toast has the expected text, since errors return from background
        // requests.
        Host.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Clears toasts so a later wait for the same text cannot be satisfied by this one.
        ShadowToast.reset();
    }

    private String call(String method, String path, String token, String body) throws Exception {
        // The Bearer token is sent only when one is given; the login call passes null.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // Every request carries a body, so body must not be null; callers pass JSON, "{}" when
        // nothing is needed.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or more fails the test, with the path as the message.
        assertTrue(path, c.getResponseCode() < 300);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
