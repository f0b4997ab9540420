/*
 * Robolectric tests that drive the app's doctor and staff screens against a KolibriServer started
 * for each test, then check both what the screens show and what the server's store holds. Each
 * test begins from the same seed: a doctor, one staff member created with the doctor as owner, one
 * unassigned patient of the doctor and a free-staff count of 1. setUp must finish seeding before
 * any screen opens, and tearDown stops the server. The helpers read and write server.store while
 * holding the server's monitor. Screens are reached by logging in through ActivityLogin and
 * clicking on from there.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.Map;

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

import kolibri.server.KolibriServer;

/**
 * The staff jobs, each from the app's start: a doctor lists, adds, views, edits and deletes his
 * staff members and assigns them patients; a staff member changes his own profile.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest {
    /**
     * Started anew in every setUp and stopped in tearDown, so no test sees another's records.
     */
    private KolibriServer server;
    /**
     * nurse is added with doctor as its last argument, which is how she appears in the doctor's
     * staff list.
     */
    private KolibriServer.Account doctor, nurse;
    /**
     * The store id of the seeded patient, taken from the record that insert returns.
     */
    private int patient;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        synchronized (server) {
            doctor = server.addUser("doc@example.com", "secret1", 3, "Doc Tor", null);
            nurse = server.addUser("nurse@example.com", "secret2", 4, "Nurse Joy", doctor);
            // responsible_staff starts as JSONObject.NULL, which responsible() turns into the
            // string "null".
            patient = server.store.insert("patient", new JSONObject().put("full_name", "Pat One").put("sex", "male")
                    .put("age", "4").put("responsible_staff", JSONObject.NULL).put("_user_id", doctor.id)).getInt("_id");
            // This count drives the first number of the list's quota line: 1 shows "Staff: 1 | 2",
            // and after one add it is 0 and shows "Staff: 0 | 2".
            user().put("free_staff_left", 1);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Returns the store's record for the doctor; its callers hold the server's monitor.
     */
    private JSONObject user() {
        return server.store.get("user", doctor.id);
    }

    /** A copy of a document as the server holds it now. */
    private JSONObject doc(String resource, int id) throws Exception {
        synchronized (server) {
            // Parsing the text gives a separate object, so the caller can read it outside the lock
            // while the server goes on changing its own record.
            return new JSONObject(server.store.get(resource, id).toString());
        }
    }

    private JSONObject staff(int id) throws Exception {
        return doc("medical_staff", id);
    }

    /** Logs the doctor in and opens the staff list from his main menu. */
    private Activity staffList() throws Exception {
        Activity menu = Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "doc@example.com", "secret1");
        menu.findViewById(R.id.staffList).performClick();
        return Host.nextScreen(5000);
    }

    /** Opens the seeded staff member's screen from the staff list. */
    private Activity nurseScreen() throws Exception {
        // The seeded nurse is the doctor's only staff member, so the first row is hers.
        RecyclerView list = staffList().findViewById(R.id.staffList);
        list.getChildAt(0).findViewById(R.id.itemLayout).performClick();
        return Host.nextScreen(5000);
    }

    /**
     * Depth-first search returning the first TextView whose text starts with the given prefix, or
     * null. A prefix is enough for a label such as "Pat One, Age: 4", which may carry more text
     * after it, and since CheckBox is a TextView the box itself is returned.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sets the text directly, with no key events, so any text watchers see one change.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void waitForToast(int text) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // the clock runs too, for the messages the screens send delayed
        Host.waitFor("the toast " + expected, () -> {
            // Each poll moves the main looper's clock on by 20 ms and then compares the newest
            // toast with the expected text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return expected.equals(ShadowToast.getTextOfLatestToast());
        }, 10000);
    }

    @Test
    public void doctorSeesHisStaffAndQuota() throws Exception {
        Activity list = staffList();
        String screen = Host.screen(list);
        assertTrue(screen, screen.contains("Nurse Joy") && screen.contains("nurse@example.com") && screen.contains("Phone: -"));
        // The quota line follows free_staff_left from setUp; the price is whatever the server
        // reports.
        assertTrue(screen, screen.contains("Staff: 1 | 2") && screen.contains("Price per staff member: 10.0 USD"));
        assertTrue(list.findViewById(R.id.addStaff).isEnabled());
        RecyclerView staff = list.findViewById(R.id.staffList);
        ((android.widget.SearchView) list.findViewById(R.id.search)).setQuery("zzz", false);
        // setQuery with false filters without submitting; "zzz" matches no one, so the adapter
        // empties.
        Host.waitFor("an empty search", () -> staff.getAdapter().getItemCount() == 0, 5000);
        ((android.widget.SearchView) list.findViewById(R.id.search)).setQuery("JOY", false);
        // "JOY" finds "Nurse Joy", so the filter ignores case.
        Host.waitFor("the search by name", () -> staff.getAdapter().getItemCount() == 1, 5000);
    }

    @Test
    public void doctorAddsAStaffMember() throws Exception {
        staffList().findViewById(R.id.addStaff).performClick();
        Activity add = Host.nextScreen(5000);
        type(add, R.id.editTextName, "Mike Male");
        type(add, R.id.emailEditText, " Mike@Example.com ");
        type(add, R.id.phoneNumberEditText, "555");
        ((Spinner) add.findViewById(R.id.genderSpinner)).setSelection(1);
        add.findViewById(R.id.saveFab).performClick();
        Activity list = Host.nextScreen(15000);
        // The test expects the new record to take the id right after the nurse's.
        JSONObject mike = staff(nurse.id + 1);
        assertEquals("mike@example.com", mike.getString("login_email"));
        assertEquals("male", mike.getString("sex"));
        assertEquals(doctor.id, mike.getInt("_user_id"));
        // Adding used up the one free place: 1 becomes 0.
        assertEquals(0, doc("user", doctor.id).getInt("free_staff_left"));
        String screen = Host.screen(list);
        assertTrue(screen, screen.contains("Mike Male") && screen.contains("Phone: 555") && screen.contains("Staff: 0 | 2"));
    }

    @Test
    public void addingIsRefusedForABadEmailAnEmptyQuotaAndNoServer() throws Exception {
        staffList().findViewById(R.id.addStaff).performClick();
        Activity add = Host.nextScreen(5000);
        // "mike@x" has no dot after the @, and the refusal toast is checked at once, without
        // waiting.
        type(add, R.id.emailEditText, "mike@x");
        add.findViewById(R.id.saveFab).performClick();
        assertTrue(ShadowToast.showedToast(add.getString(R.string.email_incorrect)));
        synchronized (server) {
            // With no free places left, the next save must be refused with the low-balance toast.
            user().put("free_staff_left", 0);
        }
        type(add, R.id.emailEditText, "mike@example.com");
        add.findViewById(R.id.saveFab).performClick();
        waitForToast(R.string.balance_low_nofree_add_staff_toast);
        // With the server stopped, the third save gets the general error toast.
        server.stop();
        add.findViewById(R.id.saveFab).performClick();
        waitForToast(R.string.error_toast);
        // Still only the seeded nurse: none of the three refused saves created a record, and the
        // add screen stays open.
        assertEquals(1, server.store.count("medical_staff", s -> true));
        assertFalse(add.isFinishing());
    }

    /**
     * Returns the patient's responsible_staff as text: the staff id, such as "2" for id 2, or
     * "null" when unassigned.
     */
    private String responsible() {
        synchronized (server) {
            return String.valueOf(server.store.get("patient", patient).opt("responsible_staff"));
        }
    }

    /** Whether the staff screen has the server's answer to its last change: the patient's current ETag, which its next change sends. */
    private boolean answered(Activity staff) {
        synchronized (server) {
            // Compares the store's ETag with the one in the adapter's showList entry for the
            // patient. Waiting for both the server value and this match keeps the next click from
            // going out before the screen has taken in the reply.
            return server.store.get("patient", patient).optString("_etag")
                    .equals(((Map<?, ?>) ((ActivityStaff) staff).mAdapter.showList.get(patient).get("data")).get("_etag"));
        }
    }

    @Test
    public void doctorAssignsAndUnassignsAPatient() throws Exception {
        Activity staff = nurseScreen();
        String screen = Host.screen(staff);
        assertTrue(screen, screen.contains("Full name: Nurse Joy\nEmail: nurse@example.com\nPhone: -"));
        // The patient's row is a CheckBox labelled with name and age.
        CheckBox box = (CheckBox) find(staff.findViewById(R.id.patientList), "Pat One, Age: 4");
        box.performClick();
        // Checking assigns the patient to the nurse: responsible_staff becomes her id.
        Host.waitFor("the assignment", () -> String.valueOf(nurse.id).equals(responsible()) && answered(staff), 10000);
        box.performClick();
        // Unchecking sets responsible_staff back to null.
        Host.waitFor("the unassignment", () -> "null".equals(responsible()) && answered(staff), 10000);
        box.performClick();
        Host.waitFor("the second assignment", () -> String.valueOf(nurse.id).equals(responsible()) && answered(staff), 10000);
        // a change made elsewhere meanwhile: the server refuses the old ETag and the box goes back
        synchronized (server) {
            server.store.update(server.store.get("patient", patient), new JSONObject().put("full_name", "Pat Uno"));
        }
        box.performClick();
        // The refused unassignment leaves the box checked, and the server still names the nurse.
        Host.waitFor("the refused unassignment undone", box::isChecked, 10000);
        assertEquals(String.valueOf(nurse.id), responsible());
        staff.onBackPressed();
        assertTrue(Host.nextScreen(5000) instanceof ActivityStaffList);
        // After leaving the screen, the patients kept by LoadPatients still show the nurse, so the
        // refused change did not reach that cache either.
        Map<?, ?> cached = (Map<?, ?>) ((Map<?, ?>) ActivityStaff.LoadPatients(staff).get(patient)).get("data");
        assertEquals(String.valueOf(nurse.id), String.valueOf(cached.get("responsible_staff")));
    }

    @Test
    public void staffScreenMenuOpensTheSiteAndLogsOut() throws Exception {
        Activity staff = nurseScreen();
        shadowOf(staff).clickMenuItem(R.id.toSite);
        // The site entry opens the server's doctor patient-list page in another activity.
        assertEquals(server.url() + "/main/doctor/patients/list", shadowOf(staff).getNextStartedActivity().getDataString());
        shadowOf(staff).clickMenuItem(R.id.action_logout);
        assertTrue(Host.nextScreen(5000) instanceof ActivityLogin);
        // Logging out returns to the login screen and leaves no token in the "l" preferences.
        assertEquals("", staff.getSharedPreferences("l", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test
    public void doctorDeletesAStaffMember() throws Exception {
        Activity staff = nurseScreen();
        shadowOf(staff).clickMenuItem(R.id.action_delete_staff);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity list = Host.nextScreen(10000);
        // Deleting marks the record _deleted rather than removing it, and the list no longer shows
        // it.
        assertTrue(staff(nurse.id).getBoolean("_deleted"));
        assertFalse(Host.screen(list), Host.screen(list).contains("Nurse Joy"));
    }

    @Test
    public void doctorEditsAStaffMember() throws Exception {
        shadowOf(nurseScreen()).clickMenuItem(R.id.action_edit_staff);
        Activity edit = Host.nextScreen(5000);
        // The edit screen opens filled with the staff member's current values.
        assertEquals("nurse@example.com", ((EditText) edit.findViewById(R.id.emailEditText)).getText().toString());
        type(edit, R.id.editTextName, "");
        edit.findViewById(R.id.saveFab).performClick();
        // An empty name is refused at once with the incorrect-input toast, and nothing is sent.
        assertEquals(edit.getString(R.string.incorrect_input), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editTextName, "Nurse Jane");
        type(edit, R.id.phoneNumberEditText, "777");
        ((Spinner) edit.findViewById(R.id.genderSpinner)).setSelection(0);
        edit.findViewById(R.id.saveFab).performClick();
        Activity staff = Host.nextScreen(10000);
        JSONObject jane = staff(nurse.id);
        assertEquals("Nurse Jane", jane.getString("full_name"));
        assertEquals("777", jane.getString("phone"));
        assertEquals("female", jane.getString("sex"));
        assertTrue(Host.screen(staff), Host.screen(staff).contains("Full name: Nurse Jane\nEmail: nurse@example.com\nPhone: 777"));
        // the screen the edit returns to holds the edited record's ETag: its delete goes through
        shadowOf(staff).clickMenuItem(R.id.action_delete_staff);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.nextScreen(10000);
        assertTrue(staff(nurse.id).getBoolean("_deleted"));
    }

    /** Logs the staff member in and opens his profile from the patient list's menu. */
    private Activity ownProfile() throws Exception {
        // Logged in as staff, the landing screen offers the profile in its menu.
        Activity patients = Host.logIn(Robolectric.buildActivity(ActivityLogin.class).setup().get(), "nurse@example.com", "secret2");
        shadowOf(patients).clickMenuItem(R.id.profile_settings);
        return Host.nextScreen(5000);
    }

    @Test
    public void staffMemberChangesHisOwnProfile() throws Exception {
        Activity profile = ownProfile();
        assertEquals("nurse@example.com", ((EditText) profile.findViewById(R.id.editTextEmail)).getText().toString());
        type(profile, R.id.phoneEditText, "123");
        // Choosing mg is saved as test_units "mg" by the same interface button as the phone.
        profile.findViewById(R.id.togglemg).performClick();
        profile.findViewById(R.id.buttonInterface).performClick();
        waitForToast(R.string.SUCCESS);
        assertEquals("123", staff(nurse.id).getString("phone"));
        assertEquals("mg", staff(nurse.id).getString("test_units"));
        type(profile, R.id.currentPasswordEditText, "secret2");
        type(profile, R.id.newPasswordEditText, "secret3");
        profile.findViewById(R.id.buttonChangePassword).performClick();
        waitForToast(R.string.PASS_CHANGE_SUCCESS);
        // The password change reaches the server's account object itself.
        assertEquals("secret3", nurse.password);
        type(profile, R.id.editTextEmail, "joy@example.com");
        type(profile, R.id.editTextPassword, "secret3");
        profile.findViewById(R.id.buttonChangeEmail).performClick();
        waitForToast(R.string.PENDING_EMAIL);
        assertEquals("joy@example.com", staff(nurse.id).getString("pending_email"));
        SharedPreferences l = RuntimeEnvironment.getApplication().getSharedPreferences("l", Context.MODE_PRIVATE);
        String etag = staff(nurse.id).getString("_etag");
        // After the email request the screen reloads the profile and stores its ETag as
        // "staff_etag"; the wait ends once that equals the server's current ETag.
        Host.waitFor("the reloaded profile", () -> etag.equals(l.getString("staff_etag", "")), 10000);
        // opened again, the screen shows what the reload stored
        Activity again = Robolectric.buildActivity(ActivityStaffProfile.class).setup().get();
        assertEquals("nurse@example.com", ((EditText) again.findViewById(R.id.editTextEmail)).getText().toString());
        assertEquals("123", ((EditText) again.findViewById(R.id.phoneEditText)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.togglemg)).isChecked());
    }

    @Test
    public void staffProfileRefusesABadEmailAndAWrongPassword() throws Exception {
        Activity profile = ownProfile();
        // "joy@" is refused on the screen before the password is checked.
        type(profile, R.id.editTextEmail, "joy@");
        type(profile, R.id.editTextPassword, "secret2");
        profile.findViewById(R.id.buttonChangeEmail).performClick();
        assertTrue(ShadowToast.showedToast(profile.getString(R.string.email_incorrect)));
        type(profile, R.id.editTextEmail, "joy@example.com");
        type(profile, R.id.editTextPassword, "wrong");
        profile.findViewById(R.id.buttonChangeEmail).performClick();
        // A wrong password is answered with its own toast and leaves no pending_email on the
        // record.
        waitForToast(R.string.WRONG_PASSWORD);
        assertFalse(staff(nurse.id).has("pending_email"));
    }
}
