/*
 * Drives the app's screens under Robolectric, starting each job from ActivityLogin against a
 * KolibriServer created for every test, and checks the screens, shared preferences, the app's
 * files and the server's Store. setUp adds the doctor account and Anna's record; the doctor's own
 * card shows as the list's second row. Helpers chain login, list, patient screen and card screen,
 * and each step waits through Host.nextScreen or Host.waitFor, since replies come back
 * asynchronously. Every read or write of server.store is done while holding the server's monitor.
 */
package com.solrolix.kolibri;

import static kolibri.server.Store.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import kolibri.server.KolibriServer;
import kolibri.server.Store;

/**
 * The patient jobs: the patient list, adding, viewing, testing, editing and deleting a
 * patient, the ICD-10 look-up, a remote patient's card and a patient's own profile, each run from
 * the login screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {
    /**
     * The Robolectric application, used for strings, shared preferences, the files directory and
     * started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private KolibriServer server;
    private KolibriServer.Account doctor;
    /**
     * Anna's record as the store holds it; tests read its fields after client actions, and those
     * reads see server-side changes to weight, _etag and _deleted.
     */
    private JSONObject anna;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, stopped in tearDown, so no records carry over between tests.
        server = Host.startServer();
        // The account almost every test logs in with; its id ties Anna and other records to it.
        doctor = server.addUser("doc@example.com", "secret1", 3, "Doc Tor", null);
        synchronized (server) {
            // custom_diseases is stored as a JSON string, not an array, holding one disease entry.
            anna = server.store.insert("patient", card("Anna Berg", "female").put("note", "").put("_user_id", doctor.id)
                    .put("custom_diseases", "[{\"code\":\"I10\",\"description\":\"Essential (primary) hypertension\"}]"));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void listShowsPatientsAndAccount() throws Exception {
        ActivityPatientList list = patientList();
        // Two rows: Anna and the doctor's own card.
        assertEquals(2, list.patientListAdapter.getItemCount());
        TextView first = row(list, 0).findViewById(R.id.patientName);
        // Anna is born in 1980, so any age from 40 to 49 passes the check on the first digit.
        assertTrue(first.getText().toString(), first.getText().toString().startsWith("Anna Berg, " + app.getString(R.string.AGE) + ": 4"));
        // the doctor's own card is empty: shown red
        assertEquals(Color.RED, ((TextView) row(list, 1).findViewById(R.id.patientName)).getCurrentTextColor());
        // The counters come from the account that addUser created; no tests or bonuses have been
        // used.
        assertTrue(Host.screen(list).contains(app.getString(R.string.TESTS) + " 10 | 10 " + app.getString(R.string.BONUSES) + " 0"));
        // Loading the list writes the patients.data cache, which other helpers also wait for.
        assertTrue(new File(app.getFilesDir(), "patients.data").exists());
    }

    @Test
    public void expiredPlanDialog() throws Exception {
        synchronized (server) {
            JSONObject plan = server.store.all("user_tarification_plan").iterator().next();
            // 400 days back, in milliseconds; the L suffix makes the product long, since 400 ×
            // 86400000 = 34,560,000,000 would overflow an int.
            server.store.update(plan, json("activation_date", Store.date(System.currentTimeMillis() - 400 * 86400000L)));
        }
        ActivityPatientList list = patientList();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog on screen must be the one the list keeps in its dialog field.
        assertTrue(dialog == list.dialog && dialog.isShowing());
        assertEquals(app.getString(R.string.sub_expired_message), shadowOf((AlertDialog) dialog).getMessage().toString());
        // The neutral button of the expired-plan dialog leads back to the login screen.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Host.nextScreen(5000) instanceof ActivityLogin);
    }

    @Test
    public void staffSearchesPatients() throws Exception {
        server.addUser("staff@example.com", "secret2", 4, "Sta Ff", doctor);
        // A staff login lands directly on the patient list, so the returned screen is cast without
        // opening the menu.
        ActivityPatientList list = (ActivityPatientList) login("staff@example.com", "secret2");
        loaded(list);
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar1)).getMenu().findItem(R.id.appSearchBar).getActionView();
        // The query is in upper case while the name is "Anna Berg", so the filter must ignore case
        // to leave exactly one row; false only types the query without submitting it.
        search.setQuery("BERG", false);
        Host.waitFor("the filter", () -> list.patientListAdapter.getItemCount() == 1, 5000);
        assertEquals(View.GONE, list.textPanel.getVisibility());
    }

    @Test
    public void opensCompletePatient() throws Exception {
        ActivityPatient patient = annaScreen();
        // Opening a patient stores its id as pat_id in the "l" preferences.
        assertEquals(anna.getInt("_id"), app.getSharedPreferences("l", 0).getInt("pat_id", 0));
        assertEquals("Anna Berg", ((TextView) patient.findViewById(R.id.patientName)).getText().toString());
    }

    @Test
    public void opensIncompletePatientCard() throws Exception {
        ActivityPatientList list = patientList();
        // Row 1 is the doctor's own card, which is empty, so the medical card opens instead of the
        // patient screen.
        row(list, 1).findViewById(R.id.itemLayout).performClick();
        Activity card = Host.nextScreen(5000);
        assertTrue(card instanceof ActivityMedicalCard);
        assertTrue(((ActivityMedicalCard) card).emptycard);
        assertEquals(app.getString(R.string.med_card_incomplete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsPatient() throws Exception {
        ActivityAddPatient add = addScreen();
        fill(add, "Carl Dahl");
        add.saveFab.performClick();
        // Saving returns to the list only after the server has answered; the timeout is long
        // because the save and the list reload both go over the network.
        assertTrue(Host.nextScreen(20000) instanceof ActivityPatientList);
        synchronized (server) {
            // The new record takes the id right after Anna's, the last one inserted before it.
            JSONObject carl = server.store.get("patient", anna.getInt("_id") + 1);
            assertEquals("Carl Dahl", carl.getString("full_name"));
            assertEquals(82.0, carl.getDouble("weight"), 0);
            assertEquals("male", carl.getString("sex"));
            // After the creation the server's count of free patient places reads 4.
            assertEquals(4, server.store.get("user", doctor.id).getInt("free_patients_left"));
        }
    }

    @Test
    public void addPatientRefused() throws Exception {
        ActivityAddPatient add = addScreen();
        // An empty name is refused by the screen itself with the incorrect-input toast.
        fill(add, "");
        add.saveFab.performClick();
        assertEquals(app.getString(R.string.incorrect_input), ShadowToast.getTextOfLatestToast());
        // no free place and a balance below the plan's price: 402
        synchronized (server) {
            server.store.update(server.store.get("user", doctor.id), json("free_patients_left", 0));
        }
        // A lone dot is not a number, so the weight check refuses it too.
        add.weighteditText.setText(".");
        add.saveFab.performClick();
        assertEquals(app.getString(R.string.incorrect_input), ShadowToast.getTextOfLatestToast());
        add.weighteditText.setText("82");
        add.editTextName.setText("Carl Dahl");
        // Now the input is valid, so the request reaches the server, which refuses it for lack of
        // places and balance, and the matching toast is awaited.
        add.saveFab.performClick();
        toast(R.string.balance_low_add_patient_toast);
        synchronized (server) {
            // Still only Anna and the doctor's own card.
            assertEquals(2, server.store.count("patient", p -> true));
        }
    }

    @Test
    public void addPatientOffline() throws Exception {
        ActivityAddPatient add = addScreen();
        fill(add, "Carl Dahl");
        // Port 1 on the local host has no listener, so the create request fails and the screen
        // falls back to saving the patient offline.
        KolibriApp.setDomain("https://127.0.0.1:1", app); // nothing listens there
        add.saveFab.performClick();
        toast(R.string.error_toast);
        assertEquals(app.getString(R.string.offline_patient_create_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        LinkedHashMap offline = ActivityMedicalCard.LoadOfflinePatients(app);
        // The offline store keys the card by Integer.MIN_VALUE and keeps its fields in a nested
        // data map.
        assertEquals("Carl Dahl", ((Map) ((Map) offline.get(Integer.MIN_VALUE)).get("data")).get("full_name"));
        // The domain is restored before the dialog is confirmed so that the list download which
        // follows reaches the server.
        KolibriApp.setDomain(server.url(), app);
        press(DialogInterface.BUTTON_POSITIVE);
        // the list keeps it after the download; its screen offers the sync instead of results
        ActivityPatientList list = loaded((ActivityPatientList) Host.nextScreen(5000));
        assertNull("the list opens once", shadowOf(app).getNextStartedActivity());
        // Anna, the doctor's own card and the offline patient, which survives the download.
        assertEquals(3, list.patientListAdapter.getItemCount());
        // Row 0 is then the offline patient, whose results button offers the sync screen.
        row(list, 0).findViewById(R.id.itemLayout).performClick();
        ActivityPatient patient = (ActivityPatient) Host.nextScreen(5000);
        assertEquals(app.getString(R.string.buton_sync), patient.button_results.getText().toString());
        patient.button_results.performClick();
        started(ActivitySendTests.class);
    }

    @Test
    public void listOpensWithoutACachedList() throws Exception {
        Activity menu = login("doc@example.com", "secret1");
        // The cache is removed after login, so opening the list must download the patients again;
        // loaded waits for the file to reappear.
        new File(app.getFilesDir(), "patients.data").delete();
        menu.findViewById(R.id.patientList).performClick();
        loaded((ActivityPatientList) Host.nextScreen(5000));
    }

    @Test
    public void viewsPatient() throws Exception {
        String shown = Host.screen(annaScreen());
        // Weight and phone come from the card helper's fields.
        assertTrue(shown, shown.contains(app.getString(R.string.WEIGHT) + " 70.0, kg"));
        assertTrue(shown, shown.contains("I10\nEssential (primary) hypertension"));
        assertTrue(shown, shown.contains("555-0100"));
    }

    @Test
    public void diseasesAreShownOnceAfterTheScreenIsResumedAndNoneWithout() throws Exception {
        synchronized (server) {
            server.store.update(anna, json("custom_diseases", "[{\"code\":\"I10\",\"description\":\"Essential (primary) hypertension\"},"
                    + "{\"code\":\"E11.9\",\"description\":\"Type 2 diabetes mellitus\"}]"));
        }
        ActivityPatient patient = annaScreen();
        // Two pause-resume cycles would show a duplicate list if resuming appended the diseases
        // again instead of rebuilding the text.
        for (int i = 0; i < 2; i++) {
            patient.onPause();
            patient.onResume();
        }
        // The expected text puts E11.9 before I10, the reverse of the order in the stored string.
        assertEquals(app.getString(R.string.PATIENT_DISEASES) + ":\n\nE11.9\nType 2 diabetes mellitus\n\nI10\nEssential (primary) hypertension\n",
                patient.notesDiseases.getText().toString());
        synchronized (server) {
            server.store.update(anna, json("custom_diseases", "[]"));
        }
        // An empty JSON array shows the none string after the heading, on a fresh patient screen.
        assertEquals(app.getString(R.string.PATIENT_DISEASES) + ":\n" + app.getString(R.string.none), annaScreen().notesDiseases.getText().toString());
    }

    @Test
    public void startsTest() throws Exception {
        annaScreen().button_test.performClick();
        assertEquals(anna.getInt("_id"), started(ActivityTest.class).getIntExtra("pat_id", 0));
        // The sex of the patient is stored as "pol" in the "Klbr" preferences when the test
        // starts.
        assertEquals("female", app.getSharedPreferences("Klbr", 0).getString("pol", ""));
    }

    @Test
    public void startTestGates() throws Exception {
        synchronized (server) {
            server.store.update(server.store.get("user", doctor.id), json("block", true));
        }
        // A blocked account is stopped with a toast before any test screen starts.
        annaScreen().button_test.performClick();
        assertEquals(app.getString(R.string.blocked_account_message), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            server.store.update(server.store.get("user", doctor.id), json("block", false));
            JSONObject plan = server.store.all("user_tarification_plan").iterator().next();
            server.store.update(plan, json("activation_date", Store.date(System.currentTimeMillis() - 400 * 86400000L)));
        }
        // With the block lifted but the plan expired, the start is stopped with the expired-plan
        // dialog instead.
        annaScreen().button_test.performClick();
        assertEquals(app.getString(R.string.sub_expired_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void rechecksBalance() throws Exception {
        synchronized (server) {
            server.store.update(server.store.get("user", doctor.id), json("free_tests_left", 0));
        }
        // tap idles the main looper so the balance dialog is already showing when it is read.
        tap(annaScreen().button_test);
        assertEquals(app.getString(R.string.balance_low_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        synchronized (server) {
            // The balance is raised on the server while the dialog is open; the neutral button
            // must ask again to see it.
            server.store.update(server.store.get("user", doctor.id), json("balance", "5.00"));
        }
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent test = started(ActivityTest.class);
        // The test that starts after the recheck has no pat_id extra.
        assertFalse(test.hasExtra("pat_id"));
        assertEquals("5.00", app.getSharedPreferences("l", 0).getString("balance", ""));
    }

    @Test
    public void entersNewWeight() throws Exception {
        synchronized (server) {
            // The stamp is set on the object directly, not through the store's update, so the
            // record's etag stays as it was; the old date makes the screen ask for a new weight
            // first.
            anna.put("_updated", Store.date(System.currentTimeMillis() - 7 * 86400000L)); // a week ago, as the server writes it
        }
        annaScreen().button_test.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextWeight)).setText("72");
        press(DialogInterface.BUTTON_POSITIVE);
        started(ActivityPatient.class);
        // The weight is saved in the phone's cache as the string "72.0".
        Map data = (Map) ((Map) ActivityMedicalCard.LoadPatients(app).get(anna.getInt("_id"))).get("data");
        assertEquals("72.0", data.get("weight"));
        // the server's record gets it; the phone keeps the record's new etag for the next edit
        Host.waitFor("the weight on the server and its etag on the phone", () -> {
            synchronized (server) {
                return anna.optDouble("weight") == 72.0 && anna.optString("_etag").equals(
                        ((Map) ((Map) ActivityMedicalCard.LoadPatients(app).get(anna.optInt("_id"))).get("data")).get("_etag"));
            }
        }, 10000);
    }

    /** Results of a patient whose tests were uploaded from another phone (none kept on this one). */
    @Test
    public void opensResultsFromThePatientsArchive() throws Exception {
        synchronized (server) {
            // Two measurements for Anna, numbered 1 and 2, written straight to the server's store.
            for (int num = 1; num <= 2; num++) {
                server.store.insert("measurements", json("num", num, "_patient_id", anna.getInt("_id"), "_user_id", doctor.id,
                        "timestamp", "2024-05-0" + num + " 10:00:00", "timezone", "+0000", "succeeded", true, "viewed", false,
                        "status_text", JSONObject.NULL, "executor", "Doc Tor", "count_of_diseases", 0, "count_of_findings", 0,
                        "sourcesignal_usefulpercentage_value", 96.5, "sourcesignal_noisestd_value", 8.2));
            }
        }
        ActivityPatient patient = annaScreen();
        tap(patient.button_results);
        // Waits for the wait dialog and for message 3 queued on the patient screen's handler.
        Host.waitFor("the wait dialog and the archive's message", () -> ShadowDialog.getLatestDialog() != null && patient.handler.hasMessages(3), 5000);
        // Advancing the main looper's clock by 200 ms lets the queued message run and open the
        // archive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ActivityTestArchive archive = (ActivityTestArchive) Host.nextScreen(5000);
        android.widget.ListView tests = archive.findViewById(R.id.historyList);
        // Both measurements must be listed before the first row is clicked.
        Host.waitFor("both tests", () -> tests.getAdapter() != null && tests.getAdapter().getCount() == 2, 10000);
        tests.getAdapter().getView(0, null, tests).performClick();
        assertTrue(Host.nextScreen(10000) instanceof ActivityResult);
    }

    /** Deletes the patient of the list's first row and returns the list the screen goes back to. */
    private ActivityPatientList delete(ActivityPatientList list) throws Exception {
        // Row 0 is the patient to delete; Anna in the first call, the offline card in the second.
        row(list, 0).findViewById(R.id.itemLayout).performClick();
        shadowOf(Host.nextScreen(5000)).clickMenuItem(R.id.action_delete_patient);
        press(DialogInterface.BUTTON_POSITIVE);
        ActivityPatientList back = (ActivityPatientList) Host.nextScreen(10000);
        // The list counts as reloaded once the swipe refresh has stopped and only the doctor's own
        // card remains.
        Host.waitFor("the list", () -> !back.mySwipeRefreshLayout.isRefreshing() && back.patientListAdapter.getItemCount() == 1, 10000);
        return back;
    }

    @Test
    public void deletesPatientOnlineAndOffline() throws Exception {
        delete(patientList());
        synchronized (server) {
            // The server marks the record deleted rather than removing it.
            assertTrue(anna.optBoolean("_deleted"));
        }
        // The phone's cache no longer holds Anna.
        assertFalse(ActivityMedicalCard.LoadPatients(app).containsKey(anna.getInt("_id")));

        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        // Flat name-value pairs, copied two at a time into the data map; all values are strings,
        // as the offline store keeps them.
        String[] fields = {"_id", "-1", "age", "56", "full_name", "Carl Offline", "birth_day", "1970-02-03", "sex", "male", "drugs", "false", "smoking", "false",
                "blood_type", "1", "rh_factor", "1", "race", "0", "diabetes", "0", "note", "", "phone", "", "height_unit", "cm",
                "weight_unit", "kg", "weight", "80", "height", "180"};
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        // The offline card is stored under key -1, matching its _id, so it appears in the list's
        // first row.
        ActivityMedicalCard.saveOfflinePatientsBase(app, new LinkedHashMap(Map.of(-1, new LinkedHashMap<>(Map.of("data", data)))));
        delete(patientList());
        // Deleting the offline row empties the offline store.
        assertTrue(ActivityMedicalCard.LoadOfflinePatients(app).isEmpty());
    }

    @Test
    public void editsMedicalCard() throws Exception {
        ActivityMedicalCard card = cardScreen();
        card.weighteditText.setText("75");
        card.saveFab.performClick();
        assertTrue(Host.nextScreen(20000) instanceof ActivityPatient);
        synchronized (server) {
            // Anna's record on the server now holds the new weight.
            assertEquals(75.0, anna.getDouble("weight"), 0);
        }
    }

    @Test
    public void cardSaveEndsWhenTheListReloadFails() throws Exception {
        ActivityMedicalCard card = cardScreen();
        // Only the list download after the save fails with 503; the save itself still goes
        // through.
        server.route("GET", "/api/patient/?", (r, m) -> KolibriServer.error(503, "down"));
        card.weighteditText.setText("75");
        card.saveFab.performClick();
        toast(R.string.error_toast);
        // The progress dialog must close even though the reload failed, and the weight is saved
        // regardless.
        assertFalse(card.dialog.isShowing());
        synchronized (server) {
            assertEquals(75.0, anna.getDouble("weight"), 0);
        }
    }

    @Test
    public void editConflictIsRefused() throws Exception {
        ActivityMedicalCard card = cardScreen();
        synchronized (server) {
            // The record changes on the server after the card was loaded, so the card saves an
            // outdated copy; the server refuses it and the weight stays 70.
            server.store.update(anna, json("phone", "555-0199"));
        }
        card.weighteditText.setText("75");
        card.saveFab.performClick();
        toast(R.string.error_toast);
        synchronized (server) {
            assertEquals(70.0, anna.getDouble("weight"), 0);
        }
    }

    @Test
    public void looksUpDiseases() throws Exception {
        ActivityMedicalCard card = cardScreen();
        card.editDiseases.performClick();
        // One character is below the search's minimum length and gives a toast without any
        // request.
        card.searchEditText.setText("d");
        card.search.performClick();
        assertEquals(app.getString(R.string.diseases_search_minimum_length), ShadowToast.getTextOfLatestToast());
        card.searchEditText.setText("diabetes");
        card.search.performClick();
        // "diabetes" matches two entries.
        Host.waitFor("the results", () -> card.search_results.getAdapter().getItemCount() == 2, 10000);
        // The RecyclerView is measured and laid out by hand so that it binds view holders for its
        // rows.
        card.search_results.measure(0, 0);
        card.search_results.layout(0, 0, 320, 400);
        // The second result's add button adds E11.9, which appears in the notes and in the
        // server's record.
        card.search_results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_remove).performClick();
        Host.waitFor("the new disease", () -> card.notesDiseases.getText().toString().contains("E11.9"), 10000);
        synchronized (server) {
            assertTrue(anna.getString("custom_diseases").contains("\"E11.9\""));
        }
    }

    @Test
    public void notesRemotePatient() throws Exception {
        KolibriServer.Account patient = server.addUser("pat@example.com", "secret2", 2, "Pat Ient", null);
        synchronized (server) {
            // The patient's own card gets complete fields so that it can be shown.
            server.store.update(server.store.get("patient", server.store.get("user", patient.id).getInt("_self_patient")), card("Pat Ient", "male"));
            // An approved link from the doctor to this patient makes them appear in the doctor's
            // remote list.
            server.store.insert("remote_patient", json("approved", true, "_user_id", doctor.id, "_patient_user_id", patient.id));
        }
        Activity menu = login("doc@example.com", "secret1");
        menu.findViewById(R.id.remotePatientList).performClick();
        ActivityRemoteList remoteList = (ActivityRemoteList) Host.nextScreen(5000);
        android.widget.ListView rows = remoteList.findViewById(R.id.remoteList);
        Host.waitFor("the remote patients", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 10000);
        rows.getAdapter().getView(0, null, rows).performClick();
        shadowOf(Host.nextScreen(5000)).clickMenuItem(R.id.action_edit_patient);
        ActivityMedicalCard card = (ActivityMedicalCard) Host.nextScreen(5000);
        // The doctor may not edit a remote patient's name; only the note is saved.
        assertFalse(card.editTextName.isEnabled());
        card.notes.setText("Call back");
        card.saveFab.performClick();
        assertTrue(Host.nextScreen(20000) instanceof ActivityRemote);
        synchronized (server) {
            // The note goes to the link record, the first remote_patient inserted, with id 1.
            assertEquals("Call back", server.store.get("remote_patient", 1).getString("patient_note"));
        }
    }

    @Test
    public void patientFillsOwnProfile() throws Exception {
        KolibriServer.Account patient = server.addUser("pat@example.com", "secret2", 2, "Pat Ient", null);
        // A patient account with an empty profile lands straight on its own medical card.
        ActivityMedicalCard card = (ActivityMedicalCard) login("pat@example.com", "secret2");
        assertEquals(app.getString(R.string.empty_profile_toast), ShadowToast.getTextOfLatestToast());
        card.editTextName.setText("Pat Ient-Smith");
        pickBirthDate(card.dateofbirth);
        card.findViewById(R.id.togglefemale).performClick();
        // Centimetres alone leave the weight unit unset, so the first save is refused.
        card.findViewById(R.id.togglecm).performClick();
        card.weighteditText.setText("60");
        card.heightEditText.setText("165");
        card.saveFab.performClick(); // no weight unit
        assertEquals(app.getString(R.string.incorrect_input), ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.togglekg).performClick();
        card.saveFab.performClick();
        // Once saved, the profile leads to the main menu, and the server updates both the user's
        // name and its own patient record.
        assertTrue(Host.nextScreen(20000) instanceof ActivityMainMenu);
        synchronized (server) {
            JSONObject user = server.store.get("user", patient.id);
            assertEquals("Pat Ient-Smith", user.getString("full_name"));
            assertEquals("female", server.store.get("patient", user.getInt("_self_patient")).getString("sex"));
        }
    }

    @Test
    public void menus() throws Exception {
        server.addUser("staff@example.com", "secret2", 4, "Sta Ff", doctor);
        ActivityPatientList list = (ActivityPatientList) login("staff@example.com", "secret2");
        loaded(list);
        shadowOf(list).clickMenuItem(R.id.profile_settings);
        started(ActivityStaffProfile.class);
        shadowOf(list).clickMenuItem(R.id.toSite);
        // The staff list's site link points to the doctor's self-patient page on the server.
        assertEquals(server.url() + "/main/doctor/self-patients/list", shadowOf(app).getNextStartedActivity().getDataString());
        row(list, 0).findViewById(R.id.itemLayout).performClick();
        ActivityPatient patient = (ActivityPatient) Host.nextScreen(5000);
        shadowOf(patient).clickMenuItem(R.id.toSite);
        // From a patient screen the site link is the server's root URL.
        assertEquals(server.url(), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(patient).clickMenuItem(R.id.action_logout);
        assertTrue(Host.nextScreen(5000) instanceof ActivityLogin);
        // Logging out clears the stored token.
        assertEquals("", app.getSharedPreferences("l", 0).getString("token", ""));
    }

    // ---- helpers

    private static JSONObject card(String name, String sex) throws Exception {
        // A complete card shared by Anna and the remote patient; tests depend on its weight 70,
        // phone 555-0100 and sex.
        return json("full_name", name, "birth_day", "1980-05-17", "sex", sex, "weight", 70.0, "weight_unit", "kg", "height", 170.0,
                "height_unit", "cm", "blood_type", 2, "rh_factor", 1, "race", 0, "diabetes", 0, "smoking", false, "drugs", false,
                "phone", "555-0100");
    }

    private static Activity login(String email, String password) throws Exception {
        // Each login starts on a newly built ActivityLogin and returns the screen shown after
        // login.
        return Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), email, password);
    }

    private ActivityPatientList patientList() throws Exception {
        login("doc@example.com", "secret1").findViewById(R.id.patientList).performClick();
        return loaded((ActivityPatientList) Host.nextScreen(5000));
    }

    private ActivityPatientList loaded(ActivityPatientList list) throws Exception {
        // The list is ready once its cache file exists, the refresh has ended and more than one
        // row is shown, meaning at least the doctor's own card plus one patient.
        Host.waitFor("the patients", () -> new File(app.getFilesDir(), "patients.data").exists()
                && !list.mySwipeRefreshLayout.isRefreshing() && list.patientListAdapter.getItemCount() > 1, 10000);
        return list;
    }

    private static View row(ActivityPatientList list, int position) {
        RecyclerView rows = list.patientsList;
        // Without measure and layout the RecyclerView has no bound view holders and
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private ActivityPatient annaScreen() throws Exception {
        // Anna is always row 0 of the doctor's list.
        row(patientList(), 0).findViewById(R.id.itemLayout).performClick();
        return (ActivityPatient) Host.nextScreen(5000);
    }

    private ActivityMedicalCard cardScreen() throws Exception {
        shadowOf(annaScreen()).clickMenuItem(R.id.action_edit_patient);
        return (ActivityMedicalCard) Host.nextScreen(5000);
    }

    private ActivityAddPatient addScreen() throws Exception {
        patientList().findViewById(R.id.addPatient).performClick();
        return (ActivityAddPatient) Host.nextScreen(5000);
    }

    /** A new patient's card: the name, the date of birth the picker offers, male, kg (and so cm), 82 kg, 181 cm. */
    private static void fill(ActivityAddPatient add, String name) {
        add.editTextName.setText(name);
        pickBirthDate(add.dateofbirth);
        // Choosing kg also sets cm, as the comment above notes, so no separate height unit is
        // clicked.
        add.findViewById(R.id.togglemale).performClick();
        add.findViewById(R.id.togglekg).performClick();
        add.weighteditText.setText("82");
        add.heightEditText.setText("181");
    }

    private static void pickBirthDate(View field) {
        // The click opens the date picker dialog; updateDate takes a zero-based month, and the
        // positive button accepts it.
        field.performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePickerView)).updateDate(1990, 4, 17);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        // Idling runs the work the click posted to the main looper before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other screens
        // started before the expected one are dropped while polling.
        Host.waitFor(screen.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private void toast(int text) throws InterruptedException {
        String expected = app.getString(text);
        // Waits up to ten seconds for the latest toast to show the given string, since toasts
        // follow asynchronous replies.
        Host.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
