package com.solrolix.kolibri;

import static kolibri.server.Store.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import net.schmizz.sshj.common.SecurityUtils;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kolibri.server.KolibriServer;
import kolibri.server.Store;
import sun.misc.Unsafe;

/** Results, the test archive and the upload queue, from the app's start: Ann (type 2) logs in, opens the
 *  archive and a test from it, or the upload queue. SFTP goes to an SFTP server on 127.0.0.1 (MINA SSHD). */
@RunWith(RobolectricTestRunner.class)
public class ResultJobsTest {
    private static final String EMAIL = "ann@kolibri.test", PASSWORD = "secret1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private KolibriServer server;
    private KolibriServer.Account ann;
    /**
     * self is Ann's own patient card; id7 is the store id of test #7, which the result tests open.
     */
    private int self, id7;
    /**
     * Set only by sftpServer; tearDown stops it when present.
     */
    private SshServer sftp;
    /**
     * The name service InetAddress had before thaiDomain replaced it, put back in tearDown.
     */
    private Object nameService;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // Downloads in the external storage, as on a device; FileProvider's folders and sshj's provider are
        // made once per process on a device, per test here (KolibriApp.onCreate removes sshj's "BC")
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
        Host.forgetFileProviderFolders();
        SecurityUtils.setSecurityProvider(null);
        synchronized (server) {
            ann = server.addUser(EMAIL, PASSWORD, 2, "Ann", null);
            self = server.store.get("user", ann.id).getInt("_self_patient");
            // Sex and birth day feed the CSV columns and the "Ann, Age:" line of queued tests.
            server.store.update(server.store.get("patient", self), json("sex", "male", "birth_day", "1980-01-01"));
            measurement(6, false);
            // Only #7's id is kept; #6 exists so the archive has a failed test to hide.
            id7 = measurement(7, true).getInt("_id");
        }
    }

    @After
    public void tearDown() throws Exception {
        // SFTP stops first, then the name service is restored, then the main server stops; each
        // step runs only if it was set up.
        if (sftp != null) sftp.stop(true);
        if (nameService != null) nameService(nameService);
        server.stop();
    }

    /** A measurement of Ann's as the server keeps it with its result (see ResultRoutes). */
    private JSONObject measurement(int num, boolean succeeded) throws Exception {
        // A value of 6.1 against a norm of 3.5 to 5.5; the PDF, the CSV and the result row show
        // it.
        JSONObject glucose = json("name", "Glucose", "short_name", "GLU", "value", "6.1", "units", "mmol/L", "norm_min", "3.5",
                "norm_max", "5.5", "reliability", 90, "threshold", 0, "handbook_link", "-");
        JSONObject risk = json("code", "e11", "threshold", 50, "value", "73.9", "name", "Diabetes risk", "handbook_link", "-");
        // The timestamp puts num in the day, so 7 gives "2024-05-07 10:00:00"; a num of 10 or more
        // would make an invalid date.
        return server.store.insert("measurements", json("num", num, "_patient_id", self, "_user_id", ann.owner,
                "timestamp", "2024-05-0" + num + " 10:00:00", "timezone", "+0000", "succeeded", succeeded, "viewed", false,
                "status_text", JSONObject.NULL, "executor", "Ann", "count_of_diseases", 1,
                "count_of_findings", 0, "sourcesignal_usefulpercentage_value", 96.5, "sourcesignal_noisestd_value", 8.2,
                "custom_glucose", 6.1, "custom_pressure", 120, "measurement_diseases", json("diseases", json("0", json("Risks", json("0", risk)))),
                "measurements_parameters", json("0", json("Blood", json("1", glucose))),
                "ecg", new JSONArray().put(json("ecg_array_data", new JSONArray("[512,530,900,480]")))));
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private Activity mainMenu() throws Exception {
        return Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), EMAIL, PASSWORD);
    }

    private ActivityTestArchive archive() throws Exception {
        mainMenu().findViewById(R.id.results).performClick();
        ActivityTestArchive archive = (ActivityTestArchive) Host.nextScreen(10000);
        // The archive loads in the background, so it is returned only once its adapter is set.
        Host.waitFor("the archive", () -> list(archive).getAdapter() != null, 10000);
        return archive;
    }

    private static ListView list(Activity archive) {
        return archive.findViewById(R.id.historyList);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the archive's row of test #7 (the newest) and returns the result screen it opens. */
    private ActivityResult result() throws Exception {
        row(list(archive()), 0).performClick();
        return (ActivityResult) Host.nextScreen(10000);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Gives "" when no dialog is shown, so polling predicates can compare messages before any
        // dialog exists.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the item of the screen's menu (its toolbar's). */
    private static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar1)).getMenu().performIdentifierAction(item, 0);
        // Idles the main looper so work the menu action posted has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void archiveListsTheTestsAndHidesTheFailedOnes() throws Exception {
        ActivityTestArchive archive = archive();
        // Both tests are listed before the filter is applied.
        assertEquals(2, list(archive).getAdapter().getCount());
        menu(archive, R.id.setting_show_failed);
        // The show-failed setting hides the failed test, leaving only #7.
        Host.waitFor("the successful tests", () -> list(archive).getAdapter().getCount() == 1, 10000);
        assertEquals("7", ((TextView) row(list(archive), 0).findViewById(R.id.testNum)).getText().toString());
    }

    @Test
    public void archivedTestOpensItsResultWithItsParameterGroups() throws Exception {
        ActivityResult result = result();
        assertTrue(Host.screen(result).contains(app.getString(R.string.TEST_NUMBER) + "7"));
        ExpandableListAdapter groups = ((android.widget.ExpandableListView) result.findViewById(R.id.exlistView)).getExpandableListAdapter();
        // Two groups, with Blood at index 1.
        assertEquals(2, groups.getGroupCount());
        assertEquals("Blood", groups.getGroup(1));
        View row = groups.getChildView(1, 0, true, null, null);
        assertEquals("GLU", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Value and units are joined by one space.
        assertEquals("6.1 mmol/L", ((TextView) row.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void openedResultIsMarkedViewed() throws Exception {
        result();
        // Opening the result is enough to set viewed on the server; the test waits for it.
        Host.waitFor("the test marked viewed", () -> {
            synchronized (server) {
                return server.store.get("measurements", id7).optBoolean("viewed");
            }
        }, 10000);
    }

    @Test
    public void pdfIsDownloadedFromTheServerAndOpened() throws Exception {
        ActivityResult result = result();
        menu(result, R.id.action_downloadpdf);
        // pdfFile is set once the download has finished.
        Host.waitFor("the PDF", () -> result.pdfFile != null, 10000);
        // Read as ISO-8859-1 so each byte maps to one character; the line checked has its
        // parentheses escaped as PDF string syntax requires.
        String pdf = new String(Files.readAllBytes(result.pdfFile.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(  Glucose: 6.1 mmol/L   \\(3.5 - 5.5\\)) '"));
        // The dialog is shown a moment later, so virtual time is advanced by a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.PDF_IS_DOWNLOADED), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button opens the file with an application/pdf intent.
        assertEquals("application/pdf", shadowOf(result).getNextStartedActivity().getType());
    }

    /** Robolectric has no PdfDocument (startPage throws), so the job ends as PDFCreator starts drawing,
     *  with the ECG fetched; the worker's exception is caught here, not by ACRA, which would end the JVM. */
    @Test
    public void failedPdfDownloadIsTriedAgain() throws Exception {
        ActivityResult result = result();
        // Waits for the viewed mark first, so that update is done before the record is hidden.
        Host.waitFor("the test marked viewed", () -> {
            synchronized (server) {
                return server.store.get("measurements", id7).optBoolean("viewed");
            }
        }, 10000);
        synchronized (server) {
            // Hiding the test makes the next download fail.
            server.store.update(server.store.get("measurements", id7), json("_deleted", true));
        }
        menu(result, R.id.action_downloadpdf);
        Host.waitFor("the error", () -> message(dialog()).equals(app.getString(R.string.WE_HAD_ERROR_IN_OPERATION)), 10000);
        synchronized (server) {
            server.store.update(server.store.get("measurements", id7), json("_deleted", false));
        }
        // Once the test is visible again, the negative button of the error dialog starts the
        // download again, and this time it succeeds.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor("the PDF", () -> result.pdfFile != null, 10000);
    }

    @Test
    public void pdfDrawnOnTheDeviceFetchesTheEcgFirst() throws Exception {
        // Showing results by colour makes the app draw the PDF itself rather than download it.
        app.getSharedPreferences("Klbr", 0).edit().putBoolean("show_results_by_color", true).commit();
        ActivityResult result = result();
        Throwable[] failed = new Throwable[1];
        Thread.UncaughtExceptionHandler acra = Thread.getDefaultUncaughtExceptionHandler();
        // The worker thread's exception is caught here, and the previous handler is restored in
        // the finally block even if the wait times out.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        try {
            menu(result, R.id.action_downloadpdf);
            Host.waitFor("PDFCreator", () -> failed[0] != null, 15000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(acra);
        }
        // The frame just below the top of the stack is startPage, so drawing had begun.
        assertEquals("startPage", failed[0].getStackTrace()[1].getMethodName());
        // The ECG was fetched before drawing started.
        assertEquals("[512,530,900,480]", result.PDF_ECG.toString());
    }

    @Test
    public void pdfIsEmailed() throws Exception {
        ActivityResult result = result();
        menu(result, R.id.action_sendemail);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText("dr.who@clinic.test");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the sent mail", () -> message(dialog()).equals(app.getString(R.string.Email_sent_successfully)), 10000);
        synchronized (server) {
            // The server records the email as outbox row 1, with its recipient and the test's id.
            assertEquals("dr.who@clinic.test", server.store.get("outbox", 1).getString("recipient"));
            assertEquals(id7, server.store.get("outbox", 1).getInt("measurement"));
        }
    }

    @Test
    public void csvIsExportedAndOpened() throws Exception {
        ActivityResult result = result();
        menu(result, R.id.action_downloadcsv);
        // The viewer is started from a background job, so the test waits for the intent.
        Host.waitFor("the CSV viewer", () -> shadowOf(result).peekNextStartedActivity() != null, 5000);
        assertEquals("text/csv", shadowOf(result).getNextStartedActivity().getType());
        // The file is named "<store id>__<num>.csv" in Downloads and holds three rows: headers,
        // values and units.
        String[] rows = Files.readString(new File(downloads(), id7 + "__7.csv").toPath()).split("\n");
        assertEquals(3, rows.length);
        assertTrue(rows[0].startsWith("\"TestInfo\",\"Gender\",") && rows[0].endsWith("\"Blood\",\"Glucose\""));
        // Row 1 carries the executor and the test number, and ends with the glucose value.
        assertTrue(rows[1].contains(",\"Ann\",\"7\",") && rows[1].endsWith("\"\",\"6.1\""));
        assertTrue(rows[2].endsWith("\"mmol/L\""));
    }

    @Test
    public void qrCodeCarriesThePatientsLink() throws Exception {
        ActivityResult result = result();
        menu(result, R.id.action_generateqr);
        assertTrue(dialog().isShowing());
        Bitmap qr = result.qr_for_patient;
        int[] pixels = new int[800 * 800];
        // The bitmap is read as 800 by 800 pixels for ZXing.
        qr.getPixels(pixels, 0, 800, 0, 0, 800, 800);
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(800, 800, pixels)))).getText();
        // The code starts with the app's thai_url, then Ann's patient id and a "{".
        assertTrue(text.startsWith(KolibriApp.thai_url + self + "{"));
    }

    @Test
    public void resultOpensOnTheWebsite() throws Exception {
        ActivityResult result = result();
        menu(result, R.id.action_site);
        // The link is the server URL, then /main/tests/archive/<store id>#<num>.
        assertEquals(server.url() + "/main/tests/archive/" + id7 + "#7", shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void archiveMenuLogsOut() throws Exception {
        menu(archive(), R.id.action_logout);
        assertTrue(Host.nextScreen(5000) instanceof ActivityLogin);
        // Logging out clears the saved token.
        assertEquals("", app.getSharedPreferences("l", 0).getString("token", ""));
    }

    /** Starts the SFTP server (user ann) on 127.0.0.1 over a folder holding kolibri/. */
    private File sftpServer() throws Exception {
        File root = tmp.newFolder("sftp");
        // The app writes under kolibri/, so that folder must exist first.
        new File(root, "kolibri").mkdir();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setKeyPairProvider(KeyPairProvider.wrap(KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair()));
        // Only user ann with Ann's app password is accepted.
        sftp.setPasswordAuthenticator((user, password, session) -> user.equals("ann") && password.equals(PASSWORD));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP paths are resolved inside the temporary folder.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sftp.start();
        return root;
    }

    /** The app's domain setting at KolibriApp.domain_thai, which the SFTP entries ask for, its name resolved
     *  to 127.0.0.1 from a hosts file (jdk.net.hosts.file), so that nothing can leave this machine. */
    private void thaiDomain() throws Exception {
        String host = URI.create(KolibriApp.domain_thai).getHost();
        File hosts = tmp.newFile("hosts");
        // The only entry maps the domain's host to 127.0.0.1.
        Files.writeString(hosts.toPath(), "127.0.0.1 " + host + "\n");
        // InetAddress reads jdk.net.hosts.file once, when it makes its name service: make that service now
        Object service = unsafe().allocateInstance(Class.forName("java.net.InetAddress$HostsFileNameService"));
        // The instance is made without its constructor, so its hostsFile field is set directly.
        unsafe().putObject(service, unsafe().objectFieldOffset(service.getClass().getDeclaredField("hostsFile")), hosts.getPath());
        nameService = nameService(service);
        // Resolution is checked before the app uses the name.
        assertEquals("127.0.0.1", InetAddress.getByName(host).getHostAddress());
        // Switches the app to that domain, which the SFTP entries need.
        KolibriApp.setDomain(KolibriApp.domain_thai, app);
    }

    /** Puts the name service in InetAddress and returns the one it had. */
    private static Object nameService(Object service) throws Exception {
        Field field = InetAddress.class.getDeclaredField("nameService");
        // nameService is a static field, so it is read and written through its static base and
        // offset.
        Object base = unsafe().staticFieldBase(field), old = unsafe().getObject(base, unsafe().staticFieldOffset(field));
        unsafe().putObject(base, unsafe().staticFieldOffset(field), service);
        return old;
    }

    private static Unsafe unsafe() throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        // theUnsafe is private, so reflection opens it.
        field.setAccessible(true);
        return (Unsafe) field.get(null);
    }

    /** Opens the settings from the archive's menu and tests the SFTP settings typed into their dialog. */
    private ActivitySettings testSftpSettings(int port) throws Exception {
        ActivityTestArchive archive = archive();
        // The domain is set after the archive has loaded and before the settings open.
        thaiDomain();
        menu(archive, R.id.action_settings);
        ActivitySettings settings = (ActivitySettings) Host.nextScreen(5000);
        // The SFTP entry must be enabled, or the dialog below could not be opened.
        assertTrue(settings.ftps.isEnabled());
        settings.ftps.performClick(settings.getPreferenceScreen());
        String[] values = {"127.0.0.1", String.valueOf(port), "ann", PASSWORD};
        int[] fields = {R.id.ftp_hostname_et, R.id.ftp_host_port_et, R.id.ftp_username_et, R.id.ftp_password_et};
        // The four fields are filled in order: host, port, user and password.
        for (int i = 0; i < 4; i++) ((EditText) settings.v.findViewById(fields[i])).setText(values[i]);
        // Starts the connection test, which saves the settings only if it succeeds.
        settings.ftp_test.performClick();
        return settings;
    }

    @Test
    public void sftpSettingsAreTestedAndSaved() throws Exception {
        File root = sftpServer();
        ActivitySettings settings = testSftpSettings(sftp.getPort());
        // Saved as host, port, user and password, separated by newlines.
        Host.waitFor("the saved settings", () -> !settings.sprefs.getString("ftps", "").isEmpty(), 15000);
        assertEquals("127.0.0.1\n" + sftp.getPort() + "\nann\n" + PASSWORD, settings.sprefs.getString("ftps", ""));
        // The connection test uploads a file into a folder named after the account's email.
        assertEquals("HELLO SSH!", Files.readString(new File(root, "kolibri/" + EMAIL + "/sshjTestFile.txt").toPath()));
    }

    @Test
    public void sftpSettingsOfAnUnreachableServerAreNotSaved() throws Exception {
        // The connection test runs against port 1, which this test treats as unreachable.
        ActivitySettings settings = testSftpSettings(1);
        Host.waitFor("the error", () -> "Error! Check your settings!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 15000);
        assertEquals("", settings.sprefs.getString("ftps", ""));
    }

    @Test
    public void resultIsUploadedOverSftp() throws Exception {
        File root = sftpServer();
        // Stores the SFTP settings directly, in the format the settings screen saves.
        app.getSharedPreferences("l", 0).edit().putString("ftps", "127.0.0.1\n" + sftp.getPort() + "\nann\n" + PASSWORD).commit();
        // The ECG file the upload sends as the .inp file; four bytes here, so the later upload can
        // be told apart by its length.
        Files.write(new File(app.getFilesDir(), "jsonecg.inp").toPath(), new byte[]{1, 2, 3, 4});
        ActivityResult result = result();
        // Remote names are "<patient>__<store id>__<num>", with .inp and .csv extensions.
        File inp = new File(root, "kolibri/" + self + "__" + id7 + "__7.inp");
        // on its first view the result goes up by itself, then again from the menu
        Host.waitFor("the automatic upload", () -> message(dialog()).equals(app.getString(R.string.file_load_successfully)), 15000);
        assertTrue(inp.exists() && new File(root, "kolibri/" + self + "__" + id7 + "__7.csv").exists());
        // After the domain switch and a rebuilt menu, the upload item must be visible.
        thaiDomain();
        result.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.toolbar.getMenu().findItem(R.id.action_uploadcsv).isVisible());
        // Two new bytes, so a length of 2 below proves the menu upload replaced the file.
        Files.write(new File(app.getFilesDir(), "jsonecg.inp").toPath(), new byte[]{5, 6});
        dialog().dismiss();
        menu(result, R.id.action_uploadcsv);
        Host.waitFor("the upload from the menu", () -> dialog().isShowing(), 15000);
        assertEquals(app.getString(R.string.file_load_successfully), message(dialog()));
        assertEquals(2, inp.length());
    }

    /** Queues a test as the measurement screen does: entry, encrypted data file (BluetoothModule's order), ECG. */
    @SuppressWarnings("unchecked")
    private void queue(int patient, int n, boolean ecg) throws Exception {
        int type = app.getSharedPreferences("l", 0).getInt("user_type", 0);
        String user = app.getSharedPreferences("l", 0).getString("user_id", ""), time = "2024-05-01 10:0" + n + ":00";
        // The queue nests user type, then user id, then patient, then test number; null means
        // nothing is queued yet.
        LinkedHashMap<Object, Object> all = BluetoothModule.needToSendRead(app), tests;
        if (all == null) all = new LinkedHashMap<>();
        tests = (LinkedHashMap<Object, Object>) ((Map<Object, Object>) ((Map<Object, Object>) all.computeIfAbsent(type, k -> new LinkedHashMap<>()))
                .computeIfAbsent(user, k -> new LinkedHashMap<>())).computeIfAbsent(patient, k -> new LinkedHashMap<>());
        // Each file name starts with user id and patient, so user "5", patient 12 and test 1 give
        // "512data1.dt" and "512ecg1.inp"; n must be one digit to fit the time.
        HashMap<String, String> test = new HashMap<>(Map.of("time", time, "pdatafile", user + patient + "data" + n + ".dt",
                "ecgfile", user + patient + "ecg" + n + ".inp"));
        tests.put(n, test);
        BluetoothModule.needToSendSave(all, app);
        File data = new File(app.getFilesDir(), test.get("pdatafile"));
        Files.writeString(data.toPath(), "$44$70$170$male$0$9$12345$101$1$" + time + "$+0300$5.7$120$80$cm$kg$0$5$2$false$false$0$0$0*5");
        // The data file is written in plain text, then passed to cryptoUtils.encryptFile.
        KolibriApp.cryptoUtils.encryptFile(data, app);
        // The ECG file is 4000 zero bytes, written only when ecg is set.
        if (ecg) Files.write(new File(app.getFilesDir(), test.get("ecgfile")).toPath(), new byte[4000]);
    }

    private ActivitySendTests sendTests(Activity mainMenu) throws Exception {
        menu(mainMenu, R.id.upload);
        ActivitySendTests screen = (ActivitySendTests) Host.nextScreen(5000);
        screen.recyclerView.measure(0, 0);
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        screen.recyclerView.layout(0, 0, 1000, 2000);
        return screen;
    }

    private static View row(ActivitySendTests screen, int position, int view) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    /** Ann's queued tests by number. */
    private Map<?, ?> queued() {
        // Ann's entries sit under type 2, then her id as a String, then her patient id.
        return (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) BluetoothModule.needToSendRead(app).get(2)).get(String.valueOf(ann.id))).get(self);
    }

    @Test
    public void queuedTestsAreListed() throws Exception {
        Activity menu = mainMenu();
        queue(self, 1, true);
        queue(self, 2, true);
        // A test for patient 999, who is not Ann's, is not listed.
        queue(999, 1, true);
        ActivitySendTests screen = sendTests(menu);
        assertEquals(2, screen.modelUnsentTestAdapter.getItemCount());
        assertTrue(((TextView) row(screen, 1, R.id.txt_Name)).getText().toString().startsWith("Ann, Age:"));
        // Item 1 is test #2, queued at 10:02.
        assertEquals("2024-05-01 10:02:00", screen.listOfTests.get(1).getTestDateAndTime());
    }

    @Test
    public void allQueuedTestsAreDeleted() throws Exception {
        Activity menu = mainMenu();
        queue(self, 1, true);
        queue(self, 2, true);
        ActivitySendTests screen = sendTests(menu);
        screen.chk_select_all.performClick();
        screen.btn_delete_all.performClick();
        // The screen is closed and opened again, so the count comes from the saved queue.
        screen.finish();
        assertEquals(0, sendTests(menu).modelUnsentTestAdapter.getItemCount());
        assertTrue(queued().isEmpty());
        for (int n = 1; n <= 2; n++) {
            // Deleting also removes the test's ECG and data files.
            assertFalse(new File(app.getFilesDir(), screen.user_id + self + "ecg" + n + ".inp").exists());
            assertFalse(new File(app.getFilesDir(), screen.user_id + self + "data" + n + ".dt").exists());
        }
    }

    @Test
    public void queuedTestIsDeleted() throws Exception {
        Activity menu = mainMenu();
        queue(self, 1, true);
        queue(self, 2, true);
        ActivitySendTests screen = sendTests(menu);
        row(screen, 0, R.id.btn_delete_unit).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting row 0 removes test #1, leaving test #2 in the queue.
        assertEquals(1, screen.modelUnsentTestAdapter.getItemCount());
        assertEquals(Collections.singleton(2), queued().keySet());
    }

    @Test
    public void offlinePatientIsSyncedWithItsTests() throws Exception {
        // A type 3 user, who can keep offline patients.
        server.addUser("bob@kolibri.test", PASSWORD, 3, "Dr Bob", null);
        Activity menu = Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "bob@kolibri.test", PASSWORD);
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        String[] fields = {"full_name", "Carl Offline", "birth_day", "1970-02-03", "sex", "male", "drugs", "false", "smoking", "false",
                "blood_type", "1", "rh_factor", "1", "race", "0", "note", "", "phone", "", "height_unit", "cm", "weight_unit", "kg",
                "weight", "80", "height", "180"};
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        LinkedHashMap<Object, Object> offline = new LinkedHashMap<>(Map.of(-1, new LinkedHashMap<>(Map.of("data", data))));
        // The offline patient is stored under key -1, and its test is queued under the same key.
        ActivityMedicalCard.saveOfflinePatientsBase(app, (LinkedHashMap) offline);
        queue(-1, 1, true);
        ActivitySendTests screen = sendTests(menu);
        // Opening the queue with an offline patient asks to sync it; yes starts the sync.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the synced patient's test", () -> screen.modelUnsentTestAdapter.getItemCount() == 1, 20000);
        int carl;
        synchronized (server) {
            carl = server.store.all("patient").stream().filter(p -> p.optString("full_name").equals("Carl Offline")).findFirst().get().getInt("_id");
        }
        // After the sync the test's files are renamed with the patient's new server id.
        assertTrue(new File(app.getFilesDir(), screen.user_id + carl + "data1.dt").exists());
        // The offline patients store is empty after a successful sync.
        assertTrue(ActivityMedicalCard.LoadOfflinePatients(app).isEmpty());
    }

    /** Uploads Ann's queued test, with her document of the resource changed on the server after her login. */
    private ActivitySendTests upload(boolean ecg, String resource, Object... changes) throws Exception {
        Activity menu = mainMenu();
        queue(self, 1, ecg);
        ActivitySendTests screen = sendTests(menu);
        synchronized (server) {
            // changes are key/value pairs for json; with none, the document stays as it was.
            server.store.update(server.store.all(resource).stream().filter(d -> d.optInt("_user_id") == ann.id).findFirst().get(), json(changes));
        }
        row(screen, 0, R.id.chk_selected).performClick();
        screen.fabMaterial.performClick();
        // The upload dialog must appear and then go away; its disappearance marks the end of the
        // upload.
        Host.waitFor("the upload", () -> screen.dialogUpload != null, 5000);
        Host.waitFor("the end of the upload", () -> screen.dialogUpload == null, 40000);
        return screen;
    }

    @Test
    public void selectedTestIsUploaded() throws Exception {
        ActivitySendTests screen = upload(true, "user");
        assertEquals(0, screen.modelUnsentTestAdapter.getItemCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.test_send_success)));
        assertTrue(queued().isEmpty());
        assertFalse(new File(app.getFilesDir(), screen.user_id + self + "ecg1.inp").exists());
        synchronized (server) {
            // Two tests from setUp plus the one uploaded.
            assertEquals(3, server.store.count("measurements", m -> m.optInt("_patient_id") == self));
        }
    }

    @Test
    public void allQueuedTestsAreSelectedAndUploaded() throws Exception {
        Activity menu = mainMenu();
        for (int n = 1; n <= 3; n++) queue(self, n, true);
        ActivitySendTests screen = sendTests(menu);
        screen.chk_select_all.performClick();
        screen.fabMaterial.performClick();
        Host.waitFor("the upload", () -> screen.dialogUpload != null, 5000);
        Host.waitFor("the end of the upload", () -> screen.dialogUpload == null, 60000);
        assertTrue(queued().isEmpty());
        synchronized (server) {
            // Two from setUp plus the three queued.
            assertEquals(5, server.store.count("measurements", m -> m.optInt("_patient_id") == self));
        }
    }

    @Test
    public void uploadGoesOnPastATestWithoutItsDataFile() throws Exception {
        Activity menu = mainMenu();
        queue(self, 1, true);
        queue(self, 2, true);
        ActivitySendTests screen = sendTests(menu);
        // Test #1 loses its data file before the upload.
        assertTrue(new File(app.getFilesDir(), screen.user_id + self + "data1.dt").delete());
        screen.chk_select_all.performClick();
        screen.fabMaterial.performClick();
        Host.waitFor("the upload", () -> screen.dialogUpload != null, 5000);
        Host.waitFor("the end of the upload", () -> screen.dialogUpload == null, 40000);
        // Test #1 stays queued while test #2 is still uploaded.
        assertEquals(Collections.singleton(1), queued().keySet());
    }

    @Test
    public void uploadWithoutFreeTestsOrBalanceIsRefused() throws Exception {
        // With no free tests and no bonus left, the server refuses and the test stays queued.
        upload(true, "user", "free_tests_left", 0, "bonus_measurement", 0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.balance_low_nofree_tests_toast)));
        assertEquals(1, queued().size());
    }

    @Test
    public void uploadOnAnExpiredPlanOffersThePlans() throws Exception {
        // A plan activated 400 days ago has expired, so the plans are offered and nothing is sent.
        upload(true, "user_tarification_plan", "activation_date", Store.date(System.currentTimeMillis() - 400 * 86400000L));
        assertEquals(app.getString(R.string.message_sub_expired), message(dialog()));
        assertEquals(1, queued().size());
    }

    @Test
    public void uploadOfATestWithoutItsEcgIsRejected() throws Exception {
        // Without an ECG file the server answers 422, which the app shows in a toast.
        upload(false, "user");
        assertTrue(ShadowToast.showedToast("Error 422"));
        assertEquals(1, queued().size());
    }
}
