/*
 * Handles the user profile reply in one of three ways, chosen by the activity's user_type: 3, 4,
 * or any other value. Each branch reads its fields from the JSON, stores them through edik with
 * one commit, sets activity.sex, and writes the whole reply as plain text to user.data before
 * passing that file to the crypto helper. A JSON error skips the rest of its branch, and
 * flag_response is set on the activity after every branch.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginUserProfileListener implements Response.Listener<JSONObject> {
    public final ActivityLogin activity;

    public ActivityLoginUserProfileListener(ActivityLogin activity) {

        this.activity = activity;
    }

    // Stores the account details in the preferences and keeps an encrypted copy of the response on disk.
    public final void onResponse(JSONObject recivedData) {
        // These locals are filled from the reply; available holds the block flag in the user_type
        // 4 branch.
        boolean available;
        boolean blocked;
        boolean activated;
        recivedData.toString();
        // For user_type 3 the reply is a single object, not an _items list.
        if (this.activity.user_type == 3) {
            try {
                new Timestamp(new Date().getTime()).toString();
                // Every key read in this branch must exist, including ones that are not stored,
                // such as _id and failed_tests; a missing one throws before any put, so nothing is
                // committed or written.
                int internalID = recivedData.getInt("_id");
                int self_patient_id = recivedData.getInt("_self_patient");
                // getBoolean accepts JSON true and false and the strings "true" and "false";
                // anything else, null included, throws.
                if (recivedData.getBoolean("activated")) {
                    activated = true;
                } else {
                    activated = false;
                }
                // A JSON null block counts as false, while a missing block key throws.
                if (!recivedData.get("block").equals((Object) null)) {
                    blocked = recivedData.getBoolean("block");
                } else {
                    blocked = false;
                }
                // balance is read as text, so a numeric 12.5 is kept as "12.5".
                String balance = recivedData.getString("balance");
                int connected_clinics = recivedData.getInt("exist_patient");
                int failed_tests = recivedData.getInt("failed_tests");
                // Nullable counters fall back to 0, but their _left partners use plain getInt and
                // throw on null; for example, free_patients null and free_patients_left 3 store 0
                // and 3.
                int available_clinics = !recivedData.get("free_patients").equals((Object) null) ? recivedData.getInt("free_patients") : 0;
                int available_clinics_left = recivedData.getInt("free_patients_left");
                int available_staff = !recivedData.get("free_staff").equals((Object) null) ? recivedData.getInt("free_staff") : 0;
                int available_staff_left = recivedData.getInt("free_staff_left");
                int available_tests = !recivedData.get("free_tests").equals((Object) null) ? recivedData.getInt("free_tests") : 0;
                int available_tests_left = recivedData.getInt("free_tests_left");
                String name = recivedData.getString("full_name");
                String user_login = recivedData.getString("login_email");
                // unviewed_measurements and exist_staff are read and stored only in this branch.
                int notes = recivedData.getInt("unviewed_measurements");
                int in_the_clinic = recivedData.getInt("exist_staff");
                // getString turns a JSON null into the text "null", which maps to an empty sex;
                // activity.sex is set at once, so it changes even if a later read throws.
                if (!recivedData.getString("sex").equals("null")) {
                    this.activity.sex = recivedData.getString("sex");
                } else {
                    this.activity.sex = "";
                }
                // The three bonus counters have no null fallback, so a JSON null here aborts the
                // branch.
                int bonus_reg = recivedData.getInt("bonus_measurement");
                int bonus_patient = recivedData.getInt("bonus_patient");
                int bonus_staff = recivedData.getInt("bonus_staff");
                int successful_test = recivedData.getInt("successful_test");
                this.activity.edik.putInt("free_staff", available_staff);
                this.activity.edik.putInt("free_staff_left", available_staff_left);
                // user_type is saved from the activity, not from the reply.
                this.activity.edik.putInt("user_type", this.activity.user_type);
                this.activity.edik.putBoolean("activated", activated);
                this.activity.edik.putBoolean("block", blocked);
                this.activity.edik.putString("balance", balance);
                this.activity.edik.putInt("exist_patient", connected_clinics);
                this.activity.edik.putInt("free_patients", available_clinics);
                this.activity.edik.putInt("free_patients_left", available_clinics_left);
                this.activity.edik.putInt("free_tests", available_tests);
                this.activity.edik.putInt("free_tests_left", available_tests_left);
                this.activity.edik.putString("full_name", name);
                this.activity.edik.putInt("successful_test", successful_test);
                this.activity.edik.putInt("unviewed_measurements", notes);
                this.activity.edik.putInt("exist_staff", in_the_clinic);
                this.activity.edik.putInt("bonus_patient", bonus_patient);
                this.activity.edik.putInt("bonus_measurement", bonus_reg);
                this.activity.edik.putInt("bonus_staff", bonus_staff);
                this.activity.edik.putInt("_self_patient", self_patient_id);
                this.activity.edik.commit();
                ActivityLogin activityLogin = this.activity;
                // Makes sure the app's files directory exists before user.data is opened.
                File filePath = new File(activityLogin.context.getFilesDir(), "");
                filePath.mkdir();
                File file = new File(this.activity.context.getFilesDir(), "user.data");
                // Any older user.data is removed before the new copy is written.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    // FileOutputStream creates the file again after the delete above.
                    FileOutputStream fop = new FileOutputStream(file);
                    OutputStreamWriter outWriter =  new OutputStreamWriter(fop);
                    // The full reply is written as plain text in the default charset, unlike
                    // userpatient.data and staff.data, which hold serialized Java objects.
                    outWriter.write(recivedData.toString());
                    outWriter.close();
                    // Encryption runs only after the writer is closed, so the whole text is on
                    // disk first.
                    KolibriApp.cryptoUtils.encryptFile(file, this.activity.context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // On an IOException the file is removed, so no partial copy stays behind.
                    file.delete();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (this.activity.user_type == 4) {
            try {
                // For user_type 4 the profile is the first element of _items; an empty list throws
                // and skips this branch.
                JSONObject jsonob = recivedData.getJSONArray("_items").getJSONObject(0);
                // Every key read below must be present, login_email included although it is not
                // stored; otherwise nothing is committed or written.
                int internalID2 = jsonob.getInt("_id");
                int failed_tests2 = jsonob.getInt("failed_tests");
                int available_clinics2 = !jsonob.get("free_patients").equals((Object) null) ? jsonob.getInt("free_patients") : 0;
                // free_patients and free_tests fall back to 0 on a JSON null; free_tests_left
                // below has no fallback.
                int available_tests2 = !jsonob.get("free_tests").equals((Object) null) ? jsonob.getInt("free_tests") : 0;
                // Here block may be absent or null, and both give false, so this branch accepts
                // replies without it.
                if (!jsonob.has("block") || jsonob.get("block").equals((Object) null)) {
                    available = false;
                } else {
                    available = jsonob.getBoolean("block");
                }
                int bonus_measurement2 = jsonob.getInt("bonus_measurement");
                int bonus_patient2 = jsonob.getInt("bonus_patient");
                int available_tests_left2 = jsonob.getInt("free_tests_left");
                String full_name = jsonob.getString("full_name");
                String user_login2 = jsonob.getString("login_email");
                // The record's _etag is kept as staff_etag, and its _id as staff_id.
                String staff_etag = jsonob.getString("_etag");
                if (!jsonob.getString("sex").equals("null")) {
                    this.activity.sex = jsonob.getString("sex");
                } else {
                    this.activity.sex = "";
                }
                // phone, test_units and language are stored only by this branch; test_units uses
                // the same key as the staff and system settings listeners.
                String phone2 = jsonob.getString("phone");
                String test_units2 = jsonob.getString("test_units");
                String language = jsonob.getString("language");
                int connected_clinics2 = jsonob.getInt("exist_patient");
                int successful_test2 = jsonob.getInt("successful_test");
                this.activity.edik.putBoolean("block", available);
                this.activity.edik.putInt("staff_id", internalID2);
                this.activity.edik.putString("staff_etag", staff_etag);
                this.activity.edik.putInt("free_patients", available_clinics2);
                this.activity.edik.putInt("exist_patient", connected_clinics2);
                this.activity.edik.putInt("user_type", this.activity.user_type);
                this.activity.edik.putInt("free_tests", available_tests2);
                this.activity.edik.putInt("failed_tests", failed_tests2);
                this.activity.edik.putString("test_units", test_units2);
                this.activity.edik.putInt("free_tests_left", available_tests_left2);
                this.activity.edik.putString("full_name", full_name);
                this.activity.edik.putString("phone", phone2);
                this.activity.edik.putInt("successful_test", successful_test2);
                this.activity.edik.putString("language", language);
                this.activity.edik.putInt("bonus_patient", bonus_patient2);
                this.activity.edik.putInt("bonus_measurement", bonus_measurement2);
                this.activity.edik.commit();
                ActivityLogin activityLogin3 = this.activity;
                File filePath3 = new File(activityLogin3.context.getFilesDir(), "");
                filePath3.mkdir();
                File file3 = new File(this.activity.context.getFilesDir(), "user.data");
                if (file3.exists()) {
                    file3.delete();
                }
                try {
                    FileOutputStream fop3 = new FileOutputStream(file3);
                    OutputStreamWriter outWriter3 =  new OutputStreamWriter(fop3);
                    // The whole reply is saved, the envelope and _items list included, not just
                    // the record read above.
                    outWriter3.write(recivedData.toString());
                    outWriter3.close();
                    KolibriApp.cryptoUtils.encryptFile(file3, this.activity.context);
                } catch (FileNotFoundException e6) {
                    e6.printStackTrace();
                } catch (IOException e22) {
                    e22.printStackTrace();
                    // As in the user_type 3 branch, an IOException removes the file.
                    file3.delete();
                }
            } catch (JSONException e7) {
                e7.printStackTrace();
            }
        } else {
            // Any other user_type is handled like user_type 3, as a single object with fewer
            // fields, and the name is also stored as pat_name.
            try {
                new Timestamp(new Date().getTime()).toString();
                int internalID = recivedData.getInt("_id");
                int self_patient_id = recivedData.getInt("_self_patient");
                if (recivedData.getBoolean("activated")) {
                    activated = true;
                } else {
                    activated = false;
                }
                // Here block is checked as text: a JSON null reads as "null" and gives false,
                // while a missing key throws.
                if (!recivedData.getString("block").equals("null")) {
                    blocked = recivedData.getBoolean("block");
                } else {
                    blocked = false;
                }
                String balance = recivedData.getString("balance");
                int connected_clinics = recivedData.getInt("exist_patient");
                int failed_tests = recivedData.getInt("failed_tests");
                // As in the user_type 3 branch, free_patients and free_tests fall back to 0 on a
                // JSON null, but their _left values must be numbers.
                int available_clinics = !recivedData.get("free_patients").equals((Object) null) ? recivedData.getInt("free_patients") : 0;
                int available_clinics_left = recivedData.getInt("free_patients_left");
                int available_tests = !recivedData.get("free_tests").equals((Object) null) ? recivedData.getInt("free_tests") : 0;
                int available_tests_left = recivedData.getInt("free_tests_left");
                int bonus_reg = recivedData.getInt("bonus_measurement");
                String name = recivedData.getString("full_name");
                String user_login = recivedData.getString("login_email");
                if (!recivedData.getString("sex").equals("null")) {
                    this.activity.sex = recivedData.getString("sex");
                } else {
                    this.activity.sex = "";
                }
                int successful_test = recivedData.getInt("successful_test");
                // failed_tests is stored here and in the user_type 4 branch, but is only read in
                // the user_type 3 branch.
                this.activity.edik.putInt("failed_tests", failed_tests);
                this.activity.edik.putInt("user_type", this.activity.user_type);
                this.activity.edik.putBoolean("activated", activated);
                this.activity.edik.putBoolean("block", blocked);
                this.activity.edik.putString("balance", balance);
                this.activity.edik.putInt("exist_patient", connected_clinics);
                this.activity.edik.putInt("free_patients", available_clinics);
                this.activity.edik.putInt("free_patients_left", available_clinics_left);
                this.activity.edik.putInt("free_tests", available_tests);
                this.activity.edik.putInt("free_tests_left", available_tests_left);
                this.activity.edik.putString("full_name", name);
                this.activity.edik.putInt("successful_test", successful_test);
                this.activity.edik.putString("pat_name", name);
                this.activity.edik.putInt("bonus_measurement", bonus_reg);
                this.activity.edik.putInt("_self_patient", self_patient_id);
                this.activity.edik.commit();
                ActivityLogin activityLogin2 = this.activity;
                File filePath2 = new File(activityLogin2.context.getFilesDir(), "");
                filePath2.mkdir();
                File file2 = new File(this.activity.context.getFilesDir(), "user.data");
                if (file2.exists()) {
                    file2.delete();
                }
                // File writing shares the try with JSON parsing here, so its exceptions are caught
                // below, and an IOException does not remove user.data.
                FileOutputStream fop2 = new FileOutputStream(file2);
                OutputStreamWriter outWriter =  new OutputStreamWriter(fop2);
                outWriter.write(recivedData.toString());
                outWriter.close();
                KolibriApp.cryptoUtils.encryptFile(file2, this.activity.context);
            } catch (JSONException e4) {
                e4.printStackTrace();
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
            } catch (IOException e22) {
                e22.printStackTrace();
            }
        }
        // Set after every branch, including one that stopped on an exception.
        this.activity.flag_response = true;
    }
}
