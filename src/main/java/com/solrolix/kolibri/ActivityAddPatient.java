/*
 * Collects a new patient's details in a form, checks them on save, creates the patient on the
 * server, then refreshes the locally cached patient list and the account's counters before opening
 * the patient list. Widget listeners and a text watcher write every field as text into the shared
 * data map. The save button's worker thread calls addPatient, patients and user in that order, and
 * polls the volatile flag_response and flag_error fields that the request callbacks set on the
 * main thread. Results reach the UI as integer Handler messages. A failed create is kept in an
 * encrypted offline file under a negative id.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three threads of control touch the public fields below. The UI thread runs the listeners and the
 * handler. Volley delivers responses on the main thread. The save worker thread builds the create
 * body from data and polls the two volatile flags.
 */
public class ActivityAddPatient extends AppCompatActivity {
    public static final int clinitFlag;
    public Spinner bloodTypeSpinner;
    public Button editBirthdate;
    public Button editDiseases;
    public EditText editTextName;
    public EditText heightEditText;
    public TextView heightTextView;
    public TextView notesDiseases;
    public EditText notes;
    public TextView tv_notes;
    public EditText phoneNumberEditText;
    public RadioGroup radioGroupGender;
    public RadioGroup radioGroupHeight;
    public RadioGroup radioGroupWeight;
    public Spinner raceSpinner;
    public TextView genderTextView;
    public TextView weightTextView;
    public Spinner rhfactorSpinner;
    public FloatingActionButton saveFab;
    public Spinner diabetesSpinner;
    public TextView dateofbirth;
    public Switch smokingSwitch;
    public Switch drugsSwitch;
    public EditText weighteditText;
    /**
     * Working birth date as zero-padded YYYY-MM-DD text, for example "1990-03-05". The empty
     * string means no date has been seeded yet. The date dialogs update it on every picker change,
     * but only Apply copies it into data under birth_day.
     */
    public String date = "";
    /**
     * The one dialog being tracked. It first holds the wait dialog from message 85, and result
     * messages 2, 3 and 4 later replace it. onDestroy dismisses whatever is stored here.
     */
    public AlertDialog dialog;
    /**
     * Form values keyed by API field name, all held as text: numbers as decimal strings and
     * switches as "true" or "false". A key is missing until its widget's listener first fires.
     * addPatient converts the values back into JSON types.
     */
    public LinkedHashMap<String, String> data;
    /**
     * Created in onCreate on the main thread. The worker thread and the request callbacks post
     * integer codes here instead of touching views themselves.
     */
    public Handler mHandler;
    public Context mContext;
    public RequestQueue requestQueue;
    /**
     * Body text for the create POST. addPatient sets it just before queuing the request, and the
     * request's getBody override reads it back when the request is sent.
     */
    public String requestBody;
    /**
     * Raised by the create error listener and by failures in patients(). The save thread checks it
     * between its 20 ms sleeps so it can stop waiting. It is volatile so the worker sees writes
     * made on the main thread.
     */
    public volatile boolean flag_error = false;
    public JSONObject tempObj;
    /**
     * Assigned only inside addPatient. patients() and user() read the token and user fields from
     * it, so they depend on addPatient having run first in the same save sequence.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Raised when a request step completes. The save thread resets it to false before patients()
     * and again before user(). Without those resets, the true left over from the previous step
     * would end the next wait immediately.
     */
    public volatile boolean flag_response = false;
    /**
     * Id of the patient most recently parsed in patients(), used as that record's cache key. An
     * item without _id keeps the previous value, so it overwrites the entry stored just before it.
     */
    public int patId = 0;

    static {
        clinitFlag = 0;
    }

    /**
     * Converts the text values in data into typed JSON and queues a POST to /api/patient. It
     * returns as soon as the request is queued; the listeners later raise flag_response or
     * flag_error. Requires race, blood_type, rh_factor and diabetes to hold integer text, and
     * weight and height to hold numeric text. parseInt and parseDouble throw on anything else,
     * including a missing key.
     */
    public void addPatient() throws IOException, JSONException {
        String url = KolibriApp.domain + "/api/patient";
        new JSONArray();

        this.tempObj = new JSONObject();
        // JSONObject.put with a null value removes the key, so optional values never written into
        // data, such as phone when the field was not edited, are left out of the body rather than
        // sent as null.
        this.tempObj.put("birth_day", this.data.get("birth_day"));
        this.tempObj.put("full_name", this.data.get("full_name"));
        this.tempObj.put("diabetes", Integer.parseInt(this.data.get("diabetes")));
        // Boolean.parseBoolean gives true only for "true", ignoring case, and false for null. A
        // switch whose listener never fired is therefore sent as false.
        this.tempObj.put("drugs", Boolean.parseBoolean(this.data.get("drugs")));
        this.tempObj.put("blood_type", Integer.parseInt(this.data.get("blood_type")));
        this.tempObj.put("note", this.data.get("note"));
        this.tempObj.put("phone", this.data.get("phone"));
        this.tempObj.put("race", Integer.parseInt(this.data.get("race")));
        this.tempObj.put("rh_factor", Integer.parseInt(this.data.get("rh_factor")));
        this.tempObj.put("sex", this.data.get("sex"));
        this.tempObj.put("smoking", Boolean.parseBoolean(this.data.get("smoking")));
        this.tempObj.put("height_unit", this.data.get("height_unit"));
        this.tempObj.put("weight_unit", this.data.get("weight_unit"));
        this.tempObj.put("weight", Double.parseDouble(this.data.get("weight")));
        this.tempObj.put("height", Double.parseDouble(this.data.get("height")));
        this.requestBody = this.tempObj.toString();
        // getHeaders below reads this assignment when the request is sent, and the later
        // patients() and user() calls read it too.
        this.sharedPreferences = ActivityAddPatient.this.getSharedPreferences("l", 0);

        // The request is built with a null JSON payload. The getBody override supplies the bytes
        // of requestBody instead, so the body comes from that field at send time.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null
                , new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                String str = response.toString();
                // Only raises the flag. The polling save thread does all the follow-up work.
                ActivityAddPatient.this.flag_response = true;
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Set first so the save thread stops polling while the rest of this handler writes
                // the offline copy. That thread returns without posting anything, so the messages
                // at the end of this handler are the only feedback the user gets.
                ActivityAddPatient.this.flag_error = true;
                Log.e("VOLLEY", error.toString());
                Context context = ActivityAddPatient.this.mContext;
                LinkedHashMap offlinePatients = ActivityMedicalCard.LoadOfflinePatients(context);
                // offline patients get ids counting up from Integer.MIN_VALUE
                Integer offlineId = offlinePatients.keySet().size() + Integer.MIN_VALUE;
                LinkedHashMap<String, Object> patient = new LinkedHashMap<>();
                // The id is written into data as text, and data itself is stored under "data", not
                // a copy of it.
                ActivityAddPatient.this.data.put("_id", "" + offlineId);
                patient.put("data", ActivityAddPatient.this.data);
                // The computed id can already be taken when an earlier entry was removed. For
                // example, keys MIN_VALUE and MIN_VALUE + 2 give size 2 and therefore id MIN_VALUE
                // + 2 again. Removing the key before putting it moves the new patient to the end
                // of the insertion order and replaces the old record.
                if (offlinePatients.containsKey(offlineId)) {
                    offlinePatients.remove(offlineId);
                }
                offlinePatients.put(offlineId, patient);
                // The whole offline map is rewritten each time: the old file is deleted, the map
                // is written with Java serialization, and encryptFile is then applied to the file
                // on disk.
                File file = new File(context.getFilesDir(), "patientsOffline.data");
                if (file.exists()) {
                    file.delete();
                }
                try {
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
                    objectOutputStream.writeObject(offlinePatients);
                    objectOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                KolibriApp.cryptoUtils.encryptFile(file, context);
                // The offline copy is already saved at this point, so every status below,
                // including 402 and 422, leaves one behind. When there is no response body, for
                // example because no connection was made, control skips to the final message 2.
                if ((error.networkResponse != null) && (error.networkResponse.data != null)) {
                    switch (error.networkResponse.statusCode) {
                        case 400:
                            break;
                        case 402:
                            // 402 posts message 3, which shows the balance toast and then the
                            // offline notice dialog.
                            ActivityAddPatient.this.mHandler.sendEmptyMessage(3);
                            return;
                        case 406:
                            break;
                        case 422:
                            String jsonError = new String(error.networkResponse.data);
                            // 422 posts message 44, which only shows a toast and leaves the form
                            // open for editing.
                            ActivityAddPatient.this.mHandler.sendEmptyMessage(44);
                            return;
                        case 500:
                            break;
                        case 502:
                            break;
                        // Status codes not listed here fall through to message 2 like the other
                        // errors.
                        default:
                            break;
                    }
                    // 400, 406, 500, 502 and other codes with a body all end here and show the
                    // offline notice through message 2.
                    ActivityAddPatient.this.mHandler.sendEmptyMessage(2);
                    return;
                }
                ActivityAddPatient.this.mHandler.sendEmptyMessage(2);
            }
        }
        ) {
            @Override
            public byte[] getBody() {
                try {
                    if (ActivityAddPatient.this.requestBody != null) {
                        return ActivityAddPatient.this.requestBody.getBytes("utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            ActivityAddPatient.this.requestBody, "utf-8");

                }
                return null;
            }

            // Sends the stored token as a Bearer credential, with an empty token when none is
            // stored, and an If-Match header taken from data's _etag entry.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> paramss = new HashMap<>();
                paramss.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                paramss.put("If-Match", ActivityAddPatient.this.data.get("_etag"));
                return paramss;
            }
        };
        // Results are not cached. Timeouts and retries follow KolibriApp.retryPolicy, which the
        // list request also uses.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns a blank default for a type code: 1 gives Integer 0, 2 gives Boolean false, 3 gives
     * the empty string, 4 gives Double 0.0, and any other code gives null. Callers cast the
     * result, so the code must match the cast or a ClassCastException follows. onCreate uses it to
     * reset the form widgets.
     */
    public final Object getFromBase(int valueMapping) {
        switch (valueMapping) {
            case 1:
                return 0;
            case 2:
                return false;
            case 3:
                return "";
            case 4:
                return 0.0;
            default:
                return null;
        }
    }

    /**
     * Back never leaves the screen directly; it asks for confirmation first. Yes opens the patient
     * list and finishes this activity, which drops every unsaved value in data. No just closes the
     * dialog and keeps the form.
     */
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Changes wouldnt save. Continue?");
        alert.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(ActivityAddPatient.this, ActivityPatientList.class));
                finish();
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * Binds the form widgets, hides the notes and disease rows, installs listeners that copy each
     * widget into data, resets the widgets to blank defaults, then creates the handler. Order
     * matters here. data is created before any listener is registered, and the reset calls near
     * the end run after the listeners exist, so some of them already write defaults into data.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_medicalcard);
        // The application context is what the request callbacks use later for file paths,
        // resources and toasts.
        this.mContext = getApplicationContext();
        Intent intent = this.getIntent();
        // Each activity instance gets its own queue, and onDestroy stops it.
        this.requestQueue = Volley.newRequestQueue(this);
        int pat_id_extra = intent.getIntExtra("pat_id", 0);

        this.saveFab = findViewById(R.id.saveFab);
        this.editTextName = findViewById(R.id.editTextName);
        this.dateofbirth = findViewById(R.id.dateofbirth);
        this.genderTextView = findViewById(R.id.genderTextView);
        this.weightTextView = findViewById(R.id.weightTextView);
        this.weighteditText = findViewById(R.id.weighteditText);
        this.heightTextView = findViewById(R.id.heightTextView);
        this.heightEditText = findViewById(R.id.heightEditText);
        TextView raceTextView = findViewById(R.id.raceTextView);
        this.raceSpinner = findViewById(R.id.raceSpinner);
        TextView bloodTypeTextView = findViewById(R.id.bloodTypeTextView);
        this.bloodTypeSpinner = findViewById(R.id.bloodTypeSpinner);
        TextView rhfactorTextView = findViewById(R.id.rhfactorTextView);
        this.rhfactorSpinner = findViewById(R.id.rhfactorSpinner);
        TextView diabetesTextView = findViewById(R.id.diabetesTextView);
        this.diabetesSpinner = findViewById(R.id.diabetesSpinner);
        this.notesDiseases = findViewById(R.id.notesDiseases);
        this.smokingSwitch = findViewById(R.id.smokingSwitch);
        this.drugsSwitch = findViewById(R.id.drugsSwitch);

        this.tv_notes = findViewById(R.id.tv_notes);
        this.notes = findViewById(R.id.notes);
        this.editBirthdate = findViewById(R.id.editdateofbirth);
        this.phoneNumberEditText = findViewById(R.id.phoneNumberEditText);
        this.radioGroupWeight = findViewById(R.id.radio_switch_weight);
        this.radioGroupHeight = findViewById(R.id.radio_switch_height);
        this.radioGroupGender = findViewById(R.id.radio_switch_gender);
        this.editDiseases = findViewById(R.id.editDiseases);
        ((TextView) findViewById(R.id.other_diseases)).setVisibility(View.GONE);
        this.tv_notes.setVisibility(View.GONE);
        this.notes.setVisibility(View.GONE);
        this.notesDiseases.setVisibility(View.GONE);
        this.editDiseases.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        toolbar.setTitle(R.string.new_patient_title);
        this.setSupportActionBar(toolbar);
        // Shows the up arrow. onSupportNavigateUp sends it through the same confirmation dialog as
        // Back.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        LinkedHashMap<Integer, LinkedHashMap<String, Object>> map = null;
        File file = new File(mContext.getFilesDir(), "patients.data");
        if (file.exists()) {
            // The decrypted cache is cast without checking to the same map shape that patients()
            // writes.
            map = (LinkedHashMap<Integer, LinkedHashMap<String, Object>>)
                    KolibriApp.cryptoUtils.decryptObjectFromFileData(file, mContext);
        }
        // Must exist before the listeners below are registered, since each of them writes into it.
        this.data = new LinkedHashMap<>();
        // Picking a height unit also checks the matching weight unit, so both units are always
        // metric or both imperial. Any checked button whose text is not the CM string is treated
        // as feet.
        this.radioGroupHeight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = findViewById(checkedId);
                if (radioButton != null) {
                    if (((String) radioButton.getText()).equals(getString(R.string.CM))) {
                        ActivityAddPatient.this.data.put("height_unit", "cm");
                        radioButton = findViewById(R.id.togglekg);
                        // RadioButton.toggle checks an unchecked button and does nothing to a
                        // checked one, so the paired listeners do not loop. Choosing cm checks kg;
                        // the weight listener then toggles cm, which is already checked, and the
                        // chain stops there.
                        radioButton.toggle();
                        return;
                    }
                    ActivityAddPatient.this.data.put("height_unit", "ft");
                    radioButton = findViewById(R.id.togglelb);
                    radioButton.toggle();
                }

            }
        });
        // Mirrors the height listener. kg pairs with cm, and any other text stores lb and checks
        // the ft button.
        this.radioGroupWeight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = findViewById(checkedId);
                if (radioButton != null) {
                    if (((String) radioButton.getText()).equals(getString(R.string.KG))) {
                        ActivityAddPatient.this.data.put("weight_unit", "kg");
                        radioButton = findViewById(R.id.togglecm);
                        radioButton.toggle();
                        return;
                    }
                    ActivityAddPatient.this.data.put("weight_unit", "lb");
                    radioButton = findViewById(R.id.toggleft);
                    radioButton.toggle();
                }

            }
        });
        // Opens a date dialog limited to ages between 18 and 130 years, seeded from the working
        // date. Picker and calendar changes update date, and only Apply copies it into data and
        // the label. After Cancel, data is unchanged, but date keeps the last pick for the next
        // opening.
        this.dateofbirth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddPatient.this);
                View dialogView =
                        ActivityAddPatient.this.getLayoutInflater().inflate(R.layout.dialog_calendar, null);
                Button button = dialogView.findViewById(R.id.apply);
                final DatePicker datePickerView = dialogView.findViewById(R.id.datePickerView);
                datePickerView.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                // Calendar field 1 is YEAR. minDate is today minus 130 years. After resetting to
                // today, maxDate is today minus 18 years, and calendar is left holding that later
                // value.
                calendar.add(1, -130);
                Date minDate = calendar.getTime();
                calendar.setTime(date);
                calendar.add(1, -18);
                Date maxDate = calendar.getTime();
                datePickerView.setMaxDate(maxDate.getTime());
                datePickerView.setMinDate(minDate.getTime());
                // On first opening, the working date is seeded from the picker's current position.
                // For example, year 2000, month index 0 and day 7 give "2000-01-07": the month is
                // stored 1-based, and both month and day are padded to two digits.
                if (ActivityAddPatient.this.date.equals("")) {
                    ActivityAddPatient.this.date = datePickerView.getYear() + "-" + (datePickerView.getMonth() + 1 < 10 ? "0" : "") + (datePickerView.getMonth() + 1) + "-" + (datePickerView.getDayOfMonth() < 10 ? "0" : "") + datePickerView.getDayOfMonth();
                }
                if (!ActivityAddPatient.this.date.equals("")) {
                    // parseDate keeps the month 1-based, so one is subtracted before init, which
                    // expects a 0-based month. A stored year of 0 skips init, which leaves the
                    // picker where it was and without the change listener.
                    int[] date_parse = ActivityAddPatient.this.parseDate(ActivityAddPatient.this.date);
                    if (date_parse[0] != 0) {
                        datePickerView.init(date_parse[0], date_parse[1] - 1, date_parse[2], new DatePicker.OnDateChangedListener() {
                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                ActivityAddPatient.this.date = year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                            }
                        });
                    }
                    ((CalendarView) dialogView.findViewById(R.id.calendarView)).setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                            ActivityAddPatient.this.date = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                        }
                    });
                } else {
                    datePickerView.init(calendar.get(1), calendar.get(2), calendar.get(5), new DatePicker.OnDateChangedListener() {
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            ActivityAddPatient.this.date = year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                        }
                    });
                }
                builder.setView(dialogView);
                builder.setNegativeButton(ActivityAddPatient.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(ActivityAddPatient.this.getString(R.string.Apply), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Apply stores the working date and shows it after the BIRTH label. The
                        // save check later compares the label with the bare BIRTH text to find out
                        // whether a date was ever applied.
                        ActivityAddPatient.this.data.put("birth_day", ActivityAddPatient.this.date);
                        ActivityAddPatient.this.dateofbirth.setText(ActivityAddPatient.this.getString(R.string.BIRTH) + " " + ActivityAddPatient.this.data.get("birth_day"));
                    }
                });
                // The layout's own apply button is hidden, and the dialog's positive button does
                // its job.
                button.setVisibility(View.GONE);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Same dialog as the one on the birth-date label, opened from the edit button. Both copies
        // share the date field and must be changed together.
        this.editBirthdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddPatient.this);
                View dialogView =
                        ActivityAddPatient.this.getLayoutInflater().inflate(R.layout.dialog_calendar, null);
                Button button = dialogView.findViewById(R.id.apply);
                final DatePicker datePickerView = dialogView.findViewById(R.id.datePickerView);
                datePickerView.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                calendar.add(1, -130);
                Date minDate = calendar.getTime();
                calendar.setTime(date);
                calendar.add(1, -18);
                Date maxDate = calendar.getTime();
                datePickerView.setMaxDate(maxDate.getTime());
                datePickerView.setMinDate(minDate.getTime());
                if (ActivityAddPatient.this.date.equals("")) {
                    ActivityAddPatient.this.date = datePickerView.getYear() + "-" + (datePickerView.getMonth() + 1 < 10 ? "0" : "") + (datePickerView.getMonth() + 1) + "-" + (datePickerView.getDayOfMonth() < 10 ? "0" : "") + datePickerView.getDayOfMonth();
                }
                if (!ActivityAddPatient.this.date.equals("")) {
                    int[] date_parse = ActivityAddPatient.this.parseDate(ActivityAddPatient.this.date);
                    if (date_parse[0] != 0) {
                        datePickerView.init(date_parse[0], date_parse[1] - 1, date_parse[2], new DatePicker.OnDateChangedListener() {
                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                ActivityAddPatient.this.date = year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                            }
                        });
                    }
                    ((CalendarView) dialogView.findViewById(R.id.calendarView)).setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                            ActivityAddPatient.this.date = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                        }
                    });
                } else {
                    datePickerView.init(calendar.get(1), calendar.get(2), calendar.get(5), new DatePicker.OnDateChangedListener() {
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            ActivityAddPatient.this.date = year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                        }
                    });
                }
                builder.setView(dialogView);
                builder.setNegativeButton(ActivityAddPatient.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(ActivityAddPatient.this.getString(R.string.Apply), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityAddPatient.this.data.put("birth_day", ActivityAddPatient.this.date);
                        ActivityAddPatient.this.dateofbirth.setText(ActivityAddPatient.this.getString(R.string.BIRTH) + " " + ActivityAddPatient.this.data.get("birth_day"));
                    }
                });
                button.setVisibility(View.GONE);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Stores sex as "female" or "male". clearCheck reports id -1, which reaches default and
        // leaves any earlier value in data.
        this.radioGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.togglefemale:
                        ActivityAddPatient.this.data.put("sex", "female");
                        return;
                    case R.id.togglemale:
                        ActivityAddPatient.this.data.put("sex", "male");
                        return;
                    default:
                        return;
                }
            }
        });
        TextView raceTextView_2 = findViewById(R.id.raceTextView);
        this.raceSpinner = findViewById(R.id.raceSpinner);
        // Stores the selected index as text, so the first entry of the races array is stored as
        // "0".
        this.raceSpinner = this.setSpinnerAdapter(this.raceSpinner, R.array.races);
        this.raceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ActivityAddPatient.this.data.put("race", position + "");
            }


            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView bloodTypeTextView_2 = findViewById(R.id.bloodTypeTextView);
        this.bloodTypeSpinner = findViewById(R.id.bloodTypeSpinner);
        this.bloodTypeSpinner = this.setSpinnerAdapter(this.bloodTypeSpinner, R.array.bloodType);
        this.bloodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Blood type is stored 1-based: position 0 becomes "1", and the default selection
                // of 4 set below becomes "5".
                ActivityAddPatient.this.data.put("blood_type", (position + 1) + "");
            }


            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView rhfactorTextView_2 = findViewById(R.id.rhfactorTextView);
        this.rhfactorSpinner = findViewById(R.id.rhfactorSpinner);
        this.rhfactorSpinner = this.setSpinnerAdapter(this.rhfactorSpinner, R.array.rh);
        this.rhfactorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rh factor is stored as the plain 0-based index, like race and diabetes.
                ActivityAddPatient.this.data.put("rh_factor", position + "");
            }


            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView diabetesTextView_2 = findViewById(R.id.diabetesTextView);
        this.diabetesSpinner = findViewById(R.id.diabetesSpinner);
        this.diabetesSpinner = this.setSpinnerAdapter(this.diabetesSpinner, R.array.diabetes);
        this.diabetesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ActivityAddPatient.this.data.put("diabetes", position + "");
            }


            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.smokingSwitch = findViewById(R.id.smokingSwitch);
        this.drugsSwitch = findViewById(R.id.drugsSwitch);
        // A separate watcher for each editable field. The watched view's id decides which data key
        // receives its text.
        this.editTextName.addTextChangedListener(new MedicalCardTextWatcher(this.editTextName));
        this.weighteditText.addTextChangedListener(new MedicalCardTextWatcher(this.weighteditText));
        this.heightEditText.addTextChangedListener(new MedicalCardTextWatcher(this.heightEditText));
        this.notes.addTextChangedListener(new MedicalCardTextWatcher(this.notes));
        this.phoneNumberEditText.addTextChangedListener(new MedicalCardTextWatcher(this.phoneNumberEditText));
        // Stores "true" or "false" only when the checked state actually changes.
        this.drugsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActivityAddPatient.this.data.put("drugs", isChecked + "");
            }
        });
        this.smokingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActivityAddPatient.this.data.put("smoking", isChecked + "");
            }
        });

        // getFromBase(3) is the empty string and never "null", so the birth label is always set to
        // the BIRTH text followed by a space. That is exactly the text isDateValid treats as no
        // date chosen.
        this.editTextName.setText((String) getFromBase(3));
        if (!this.getFromBase(3).equals("null")) {
            this.dateofbirth.setText(this.getString(R.string.BIRTH) + " " + (String) this.getFromBase(3));
        }
        // Clearing the gender group fires its listener with -1, which leaves sex out of data until
        // the user picks one.
        this.radioGroupGender.clearCheck();
        this.raceSpinner.setSelection((Integer) this.getFromBase(1));
        this.weighteditText.setText("");
        this.heightEditText.setText("");
        // Default selections are index 4 for blood type and index 2 for Rh; race and diabetes get
        // index 0 from getFromBase(1). Each spinner's listener stores its value when the spinner
        // reports the selection, so these defaults reach data without any user action.
        this.bloodTypeSpinner.setSelection(4);
        this.rhfactorSpinner.setSelection(2);
        this.diabetesSpinner.setSelection((Integer) this.getFromBase(1));
        // setChecked(false) on a switch that is already off does not call its listener, so drugs
        // and smoking can stay missing from data. addPatient then sends false for them.
        this.smokingSwitch.setChecked((Boolean) this.getFromBase(2));
        this.drugsSwitch.setChecked((Boolean) this.getFromBase(2));
        this.notes.setText((String) this.getFromBase(3));
        this.saveFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Resources res = mContext.getResources();
                // Validation runs on the widget contents, not on data. Weight must be strictly
                // between 30 and 250 kg or 66 and 551 lb. Height must be strictly between 140 and
                // 230 cm or 4.59 and 7.55 ft. Text that is not a number counts as invalid.
                boolean isNameValid = !ActivityAddPatient.this.editTextName.getText().toString().equals("");
                // The label reads "BIRTH " until Apply is pressed, so matching that text means no
                // date has been chosen.
                boolean isDateValid = !ActivityAddPatient.this.dateofbirth.getText().toString().equals(res.getString(R.string.BIRTH) + " ");
                boolean isWeightValid = false;
                // findViewById with the id -1, which is what an empty group reports, returns null.
                // No checked unit therefore leaves weight invalid.
                if (ActivityAddPatient.this.findViewById(ActivityAddPatient.this.radioGroupWeight.getCheckedRadioButtonId()) != null
                        && !ActivityAddPatient.this.weighteditText.getText().toString().equals("")) {
                    try {
                    // Examples: "70" with kg passes (30 < 70 < 250), and "70" with lb also passes
                    // (66 < 70 < 551). "30" with kg fails because both bounds are exclusive. Text
                    // such as "7o" makes parseFloat throw, which is caught below.
                    if (((RadioButton) ActivityAddPatient.this.findViewById(ActivityAddPatient.this.radioGroupWeight.getCheckedRadioButtonId())).getText().equals(ActivityAddPatient.this.getString(R.string.KG))) {
                        isWeightValid = Float.parseFloat(ActivityAddPatient.this.weighteditText.getText().toString()) > 30.0f &&
                                Float.parseFloat(ActivityAddPatient.this.weighteditText.getText().toString()) < 250.0f;
                    } else {
                        isWeightValid = Float.parseFloat(ActivityAddPatient.this.weighteditText.getText().toString()) > 66.0f &&
                                Float.parseFloat(ActivityAddPatient.this.weighteditText.getText().toString()) < 551f;
                    }
                    } catch (NumberFormatException e) {
                        isWeightValid = false;
                    }
                }
                boolean isHeightValid = false;
                if (ActivityAddPatient.this.findViewById(ActivityAddPatient.this.radioGroupHeight.getCheckedRadioButtonId()) != null
                        && !ActivityAddPatient.this.heightEditText.getText().toString().equals("")) {
                    try {
                    if (((RadioButton) ActivityAddPatient.this.findViewById(ActivityAddPatient.this.radioGroupHeight.getCheckedRadioButtonId()))
                            .getText().equals(ActivityAddPatient.this.getString(R.string.CM))) {
                        isHeightValid = Float.parseFloat(ActivityAddPatient.this.heightEditText.getText().toString()) > 140.0f &&
                                Float.parseFloat(ActivityAddPatient.this.heightEditText.getText().toString()) < 230.0f;
                    } else {
                        // Examples: "5.9" with feet passes, "175" with feet fails, and "175" with
                        // cm passes. The feet bounds are double literals, so the parsed float is
                        // widened to double before it is compared.
                        isHeightValid = Float.parseFloat(ActivityAddPatient.this.heightEditText.getText().toString()) > 4.59 &&
                                Float.parseFloat(ActivityAddPatient.this.heightEditText.getText().toString()) < 7.55;
                    }
                    } catch (NumberFormatException e) {
                        isHeightValid = false;
                    }
                }
                // Each invalid field turns red and each valid one black, so a second attempt
                // clears the earlier marks.
                if (!isNameValid) {
                    ActivityAddPatient.this.editTextName.setTextColor(Color.RED);
                } else {
                    ActivityAddPatient.this.editTextName.setTextColor(Color.BLACK);
                }
                if (!isDateValid) {
                    ActivityAddPatient.this.dateofbirth.setTextColor(Color.RED);
                } else {
                    ActivityAddPatient.this.dateofbirth.setTextColor(Color.BLACK);
                }
                if (!isWeightValid) {
                    ActivityAddPatient.this.weighteditText.setTextColor(Color.RED);
                    ActivityAddPatient.this.weightTextView.setTextColor(Color.RED);
                } else {
                    ActivityAddPatient.this.weighteditText.setTextColor(Color.BLACK);
                    ActivityAddPatient.this.weightTextView.setTextColor(Color.BLACK);
                }
                if (!isHeightValid) {
                    ActivityAddPatient.this.heightEditText.setTextColor(Color.RED);
                    ActivityAddPatient.this.heightTextView.setTextColor(Color.RED);
                } else {
                    ActivityAddPatient.this.heightEditText.setTextColor(Color.BLACK);
                    ActivityAddPatient.this.heightTextView.setTextColor(Color.BLACK);
                }
                // An empty group reports -1, so gender counts as valid only once a button is
                // checked.
                boolean isGenderValid = ActivityAddPatient.this.radioGroupGender.getCheckedRadioButtonId() != -1;
                if (!isGenderValid) {
                    ActivityAddPatient.this.genderTextView.setTextColor(Color.RED);
                } else {
                    ActivityAddPatient.this.genderTextView.setTextColor(Color.BLACK);
                }
                // All five results are already computed, so the non-short-circuit & just combines
                // them. Every field has been colored above whatever the outcome.
                if (isNameValid & isDateValid & isWeightValid & isHeightValid & isGenderValid) {
                    // The save sequence runs off the UI thread because it blocks in polling loops.
                    // It reaches the UI only through mHandler.
                    new Thread(new Runnable() {
                        public void run() {
                            // Message 85 shows the wait dialog and disables the button. It is
                            // queued to the main thread, so it can run after addPatient has
                            // already started.
                            mHandler.sendEmptyMessage(85);
                            // Cleared before the create call so that an error from an earlier
                            // attempt does not end this wait at once.
                            flag_error = false;
                            try {
                                addPatient();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // Polls every 20 ms until the create call reports success. On failure
                            // it returns without posting anything, because the create error
                            // listener has already sent message 2, 3 or 44.
                            while (true) {
                                if (flag_response)
                                    break;
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                if (ActivityAddPatient.this.flag_error)
                                    return;
                            }
                            if (!flag_error) {
                                try {
                                    // Reset before patients() so that the true left by the create
                                    // response does not satisfy the next wait.
                                    flag_response = false;
                                    patients();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // Like the first wait, this loop also ends when patients() reports
                                // a failure or an unparsable response through flag_error.
                                while (true) {
                                    if (flag_response)
                                        break;
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    if (flag_error)
                                        return;
                                }
                                try {
                                    flag_response = false;
                                    user();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // This wait has no flag_error check. user() raises flag_response
                                // on both success and failure, so the loop ends either way.
                                while (true) {
                                    if (flag_response)
                                        break;
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // Reached only after the create call, the list refresh and the
                                // account refresh have all finished. Message 1 opens the patient
                                // list.
                                mHandler.sendEmptyMessage(1);
                                return;
                            }
                        }
                    }
                    ).start();
                    return;
                }

                // Shown when any check fails; the red fields mark which ones.
                Toast.makeText(mContext, getString(R.string.incorrect_input), Toast.LENGTH_SHORT).show();
            }

        });

        // Created without a Looper argument, so it is bound to the thread running onCreate, the
        // main thread. Codes from the worker thread and the callbacks are therefore handled on the
        // UI thread. Codes with no case, such as the 34 that user() sends, fall to the final
        // return and change nothing.
        this.mHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        ActivityAddPatient.this.saveFab.setEnabled(true);
                        ActivityAddPatient.this.startActivity(new Intent(ActivityAddPatient.this, ActivityPatientList.class));
                        ActivityAddPatient.this.finish();
                        return false;
                    case 2:
                        // Reached when creating the patient or refreshing the list fails. It
                        // re-enables the button, toasts, then replaces the tracked dialog, usually
                        // the wait dialog from 85, with a dialog that cannot be cancelled and
                        // explains the offline copy.
                        ActivityAddPatient.this.saveFab.setEnabled(true);
                        Toast.makeText(ActivityAddPatient.this, ActivityAddPatient.this.getString(R.string.error_toast), Toast.LENGTH_SHORT).show();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddPatient.this);
                        View dialogView = ActivityAddPatient.this.getLayoutInflater().inflate(R.layout.dialog_somnenie, null);
                        builder.setView(dialogView);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.offline_patient_create_message);
                        builder.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        // The positive button, cancel and dismiss all navigate to the list.
                        // Dismissing after the button click finds the activity already finishing
                        // and does nothing.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                if (ActivityAddPatient.this.isFinishing())
                                    return;
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        if (ActivityAddPatient.this.dialog != null)
                            ActivityAddPatient.this.dialog.dismiss();
                        ActivityAddPatient.this.dialog = builder.create();
                        ActivityAddPatient.this.dialog.show();
                        return false;
                    case 3:
                        // Sent when the create call returns 402. A long balance toast comes first,
                        // then the same offline notice dialog replaces whatever dialog was
                        // showing.
                        ActivityAddPatient.this.saveFab.setEnabled(true);
                        Toast.makeText(ActivityAddPatient.this,
                                ActivityAddPatient.this.getString(R.string.balance_low_add_patient_toast)
                                , Toast.LENGTH_LONG).show();
                        if (dialog != null)
                            dialog.dismiss();
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(ActivityAddPatient.this);
                        View dialogView_3 = ActivityAddPatient.this.getLayoutInflater().inflate(R.layout.dialog_somnenie, null);
                        builder3.setView(dialogView_3);
                        builder3.setCancelable(false);
                        builder3.setMessage(R.string.offline_patient_create_message);
                        builder3.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        builder3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        ActivityAddPatient.this.dialog = builder3.create();
                        ActivityAddPatient.this.dialog.show();
                        return false;
                    case 4:
                        // The tracked dialog is used here without a null check, so this case
                        // expects a dialog, such as the wait dialog from 85, to have been created
                        // already.
                        if (ActivityAddPatient.this.dialog.isShowing())
                            ActivityAddPatient.this.dialog.dismiss();
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityAddPatient.this);
                        View dialogView_2 = ActivityAddPatient.this.getLayoutInflater().inflate(R.layout.dialog_somnenie, null);
                        builder2.setView(dialogView_2);
                        builder2.setCancelable(false);
                        builder2.setMessage(R.string.offline_patient_create_message);
                        builder2.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        builder2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                ActivityAddPatient.this.saveFab.setEnabled(true);
                                Intent intent = new Intent(ActivityAddPatient.this, ActivityPatientList.class);
                                ActivityAddPatient.this.startActivity(intent);
                                ActivityAddPatient.this.finish();
                            }
                        });
                        ActivityAddPatient.this.dialog = builder2.create();
                        ActivityAddPatient.this.dialog.show();
                        return false;
                    case 44:
                        // Sent when the create call returns 422. It re-enables the button and
                        // shows a toast, leaving the form open.
                        ActivityAddPatient.this.saveFab.setEnabled(true);
                        Toast.makeText(ActivityAddPatient.this, R.string.balance_low_nofree_add_patient_toast, Toast.LENGTH_SHORT).show();
                        return false;
                    case 85:
                        // The wait dialog is stored in dialog so that later codes and onDestroy
                        // can dismiss it. Disabling the button stops a second tap from starting a
                        // parallel save.
                        ActivityAddPatient.this.dialog = ActivityAddStaff.showWaitDialog(ActivityAddPatient.this);
                        ActivityAddPatient.this.saveFab.setEnabled(false);
                        return false;
                }
                return false;
            }

        });
    }


    /**
     * Dismisses the tracked dialog while its window still exists, then stops the request queue's
     * dispatchers.
     */
    public void onDestroy() {
        if (this.dialog != null)
            this.dialog.dismiss();
        super.onDestroy();
        this.requestQueue.stop();
    }


    /**
     * Reports the pause to KolibriApp, paired with activityResumed in onResume.
     */
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();
    }


    /**
     * Runs PinCodeUtils.biometricAccess on every resume, including the first one after onCreate.
     */
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(this);
    }


    /**
     * Splits YYYY-MM-DD text on dashes into {year, month, day}, with the month still 1-based:
     * "1990-03-05" gives {1990, 3, 5}. Fewer than three parts throws NoSuchElementException, a
     * non-numeric part throws NumberFormatException, and extra parts are ignored.
     */
    public int[] parseDate(String date) {
        int[] mass = new int[3];
        StringTokenizer tokens = new StringTokenizer(date, "-");
        mass[0] = Integer.parseInt(tokens.nextToken());
        mass[1] = Integer.parseInt(tokens.nextToken());
        mass[2] = Integer.parseInt(tokens.nextToken());
        return mass;
    }

    /**
     * Fetches the server's patient list and replaces the local patients.data cache with it. Like
     * addPatient, it returns once the request is queued. The listeners report through
     * flag_response, or through flag_error together with message 2. It reads sharedPreferences, so
     * addPatient must have run before it.
     */
    public void patients() throws IOException {
        // Asks for at most 1000 records, only those whose _deleted is false, sorted by full_name.
        // Patients beyond the first 1000 do not reach the cache.
        String str = KolibriApp.domain + "/api/patient?max_results=1000&where=_deleted==false&sort=full_name";
        // Method 0 is Volley's GET.
        JsonObjectRequest request = new JsonObjectRequest(0, str, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                LinkedHashMap<Integer, LinkedHashMap<?, ?>> map;

                LinkedHashMap<String, Object> patientEntry;
                String str = response.toString();
                try {
                    map = new LinkedHashMap<>();
                    patientEntry = new LinkedHashMap<>();
                    // patientData and patientEntry are replaced after each item, but syncData and
                    // history are created once. Every entry therefore refers to the same two maps,
                    // and Java serialization keeps them shared in the file.
                    LinkedHashMap<String, Object> patientData = new LinkedHashMap<>();
                    LinkedHashMap<String, Object> syncData = new LinkedHashMap<>();
                    LinkedHashMap<String, Object> history = new LinkedHashMap<>();
                    JSONArray j_patients = response.getJSONArray("_items");
                    for (int i = 0; i < j_patients.length(); i++) {
                        JSONObject item = j_patients.getJSONObject(i);

                        Iterator<String> keys = item.keys();
                        while (keys.hasNext()) {

                            // Every field is copied through getString, so numbers and nested
                            // values are stored as their text; a weight of 70.5, for example,
                            // becomes "70.5".
                            String key = keys.next().toString();
                            if (key.equals("_id"))
                                patId = item.getInt(key);
                            patientData.put(key, item.getString(key));
                        }
                        // Each record's data gets a lastsync string, while the shared sync map
                        // holds a Timestamp object.
                        patientData.put("lastsync", new Timestamp((new Date()).getTime()).toString());
                        patientEntry.put("data", patientData);


                        syncData.put("lastsync", new Timestamp((new Date()).getTime()));
                        patientEntry.put("sync", syncData);
                        patientEntry.put("history", history);
                        // Keyed by the _id read above. The LinkedHashMap keeps the server's
                        // full_name order.
                        map.put(patId, patientEntry);
                        patientData = new LinkedHashMap<String, Object>();
                        patientEntry = new LinkedHashMap<String, Object>();
                    }

                    File dirs = new File(mContext.getFilesDir(), "");
                    dirs.mkdir();

                    // The old cache file is deleted and replaced as a whole, then encrypted in
                    // place.
                    File file = new File(mContext.getFilesDir(), "patients.data");

                    if (file.exists()) {
                        file.delete();
                    }

                    try {
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
                        objectOutputStream.writeObject(map);
                        objectOutputStream.close();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    KolibriApp.cryptoUtils.encryptFile(file, mContext);
                    // Raised only after the file has been written and encrypted, so the save
                    // thread continues with the new cache already on disk.
                    flag_response = true;
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // A malformed list response counts as a failure. flag_error ends the save
                    // thread's wait, and message 2 shows the offline notice.
                    flag_error = true;
                    mHandler.sendEmptyMessage(2);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                flag_error = true;
                // An error with no response, or a 502 or unlisted code, still ends in message 2.
                // flag_error is set, so the saving thread stops waiting.
                if (error.networkResponse != null && error.networkResponse.data != null)
                    switch (error.networkResponse.statusCode) {
                        default:
                            break;
                        case 400:
                            mHandler.sendEmptyMessage(2);
                            return;
                        case 406:
                            mHandler.sendEmptyMessage(2);
                            return;
                        case 422:
                            String jsonError = new String(error.networkResponse.data);
                            mHandler.sendEmptyMessage(2);
                            return;
                        case 500:
                            mHandler.sendEmptyMessage(2);
                            return;
                        case 502:

                            break;
                    }
                mHandler.sendEmptyMessage(2);
            }
        }
        ) {
            // Same Bearer header as the create request, without If-Match.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ActivityAddPatient.this.sharedPreferences.getString("token", ""));
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        this.requestQueue.add(request);
    }

    /**
     * Fills the spinner from a string-array resource using the platform's simple item and dropdown
     * layouts. It returns the same spinner, so callers can assign the result back.
     */
    public final Spinner setSpinnerAdapter(Spinner spinner, int arrayId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Refreshes the signed-in account's counters in shared preferences and writes the raw response
     * to user.data. User type 4 queries the medical staff collection; every other type queries
     * /api/user/ followed by the stored user_id. Only types 3 and 4 store anything. For other
     * types the response is dropped, but flag_response is still raised.
     */
    public void user() throws IOException {
        final SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Creates a queue only when none exists. In the save sequence onCreate has already created
        // one.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this);
        }
        final int user_type = this.sharedPreferences.getInt("user_type", 0);
        String user_id = this.sharedPreferences.getString("user_id", "0");
        String url = KolibriApp.domain + "/api/user/" + user_id;
        if (user_type == 4) {
            url = KolibriApp.domain + "/api/medical_staff/";
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        String responseStr = response.toString();
                        switch (user_type) {
                            case 3:
                                try {

                                    Timestamp time = new Timestamp((new Date()).getTime());
                                    String userTime = time.toString();
                                    int user_id = response.getInt("_id");
                                    int self_patient = response.getInt("_self_patient");
                                    boolean activated = response.getBoolean("activated");
                                    boolean block = false;
                                    // block is read as a boolean only when its text is not "null",
                                    // so a JSON null leaves it false.
                                    if (!response.getString("block").equals("null"))
                                        block = response.getBoolean("block");
                                    String balance = response.getString("balance");
                                    int exist_patient = response.getInt("exist_patient");
                                    int failed_tests = response.getInt("failed_tests");
                                    int free_patients = response.getInt("free_patients");
                                    int free_patients_left = response.getInt("free_patients_left");
                                    int free_staff = response.getInt("free_staff");
                                    int free_staff_left = response.getInt("free_staff_left");
                                    int free_tests = response.getInt("free_tests");
                                    int free_tests_left = response.getInt("free_tests_left");
                                    String full_name = response.getString("full_name");
                                    String login_email = response.getString("login_email");
                                    int unviewed_measureent = response.getInt("unviewed_measurements");
                                    int exist_staff = response.getInt("exist_staff");
                                    int successful_test = response.getInt("successful_test");
                                    // All values are read before any is written. A missing field
                                    // makes getInt or getString throw first, so nothing is
                                    // committed and user.data is left as it was.
                                    editor.putInt("free_staff", free_staff);
                                    editor.putInt("free_staff_left", free_staff_left);
                                    editor.putInt("user_type", user_type);
                                    editor.putBoolean("activated", activated);
                                    editor.putBoolean("block", block);
                                    editor.putString("balance", balance);
                                    editor.putInt("exist_patient", exist_patient);
                                    editor.putInt("free_patients", free_patients);
                                    editor.putInt("free_patients_left", free_patients_left);
                                    editor.putInt("free_tests", free_tests);
                                    editor.putInt("free_tests_left", free_tests_left);
                                    editor.putString("full_name", full_name);
                                    editor.putInt("successful_test", successful_test);
                                    editor.putInt("unviewed_measurements", unviewed_measureent);
                                    editor.putInt("exist_staff", exist_staff);
                                    // commit writes synchronously on the main thread. Other
                                    // readers of these preferences see the new values once it
                                    // returns.
                                    editor.commit();
                                    File dirs = new File(mContext.getFilesDir(), "");
                                    dirs.mkdir();
                                    File file = new File(mContext.getFilesDir(), "user.data");
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    try {
                                        FileOutputStream fos = new FileOutputStream(file);
                                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                                        // The raw response text is written with the platform's
                                        // default charset, then the file is encrypted in place.
                                        osw.write(response.toString());
                                        osw.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    KolibriApp.cryptoUtils.encryptFile(file, mContext);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 4:
                                try {
                                    // The staff endpoint returns a list, and only the first item
                                    // of _items is read. An empty list throws JSONException, which
                                    // skips every write.
                                    JSONObject staffObj = response.getJSONArray("_items").getJSONObject(0);
                                    int staff_id = staffObj.getInt("_id");
                                    int failed_tests = staffObj.getInt("failed_tests");
                                    int free_patients = staffObj.getInt("free_patients");
                                    int free_tests = staffObj.getInt("free_tests");
                                    int free_tests_left = staffObj.getInt("free_tests_left");
                                    String full_name = staffObj.getString("full_name");
                                    String login_email = staffObj.getString("login_email");
                                    String phone = staffObj.getString("phone");
                                    String test_units = staffObj.getString("test_units");
                                    String language = staffObj.getString("language");
                                    int exist_patient = staffObj.getInt("exist_patient");
                                    int successful_test = staffObj.getInt("successful_test");
                                    editor.putInt("staff_id", staff_id);
                                    editor.putInt("free_patients", free_patients);
                                    editor.putInt("exist_patient", exist_patient);
                                    editor.putInt("user_type", user_type);
                                    editor.putInt("free_tests", free_tests);
                                    editor.putInt("failed_tests", failed_tests);
                                    editor.putInt("free_tests_left", free_tests_left);
                                    editor.putString("full_name", full_name);
                                    editor.putInt("successful_test", successful_test);
                                    editor.putString("language", language);
                                    editor.commit();
                                    File dirs = new File(mContext.getFilesDir(), "");
                                    dirs.mkdir();
                                    File file = new File(mContext.getFilesDir(), "user.data");
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    try {
                                        FileOutputStream fos = new FileOutputStream(file);
                                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                                        osw.write(response.toString());
                                        osw.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    KolibriApp.cryptoUtils.encryptFile(file, mContext);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }

                        // Raised after either branch, even after a JSONException, so the save
                        // thread's last wait always ends and message 1 follows.
                        flag_response = true;
                    }
                }
                , new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // Raises flag_response rather than flag_error, so the save thread treats a failed
                // account refresh as finished and still opens the list. The listed status codes
                // also send 34. Other codes, and errors with no response, send nothing.
                flag_response = true;
                if (error.networkResponse != null && error.networkResponse.data != null)
                    switch (error.networkResponse.statusCode) {
                        case 400:
                            mHandler.sendEmptyMessage(34);
                            return;
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            return;
                        case 422:
                            String jsonError = new String(error.networkResponse.data);
                            mHandler.sendEmptyMessage(34);
                            return;
                        case 500:
                            //Internal server error
                            mHandler.sendEmptyMessage(34);
                            return;
                        case 502:
                            mHandler.sendEmptyMessage(34);
                            return;
                    }
            }
        }
        ) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ActivityAddPatient.this.sharedPreferences.getString("token", ""));
                return headers;
            }
        };
        request.setShouldCache(false);
        // Uses Volley's default retry policy, unlike the create and list requests, which use
        // KolibriApp.retryPolicy.
        request.setRetryPolicy(new DefaultRetryPolicy());
        this.requestQueue.add(request);
    }

    public void onStop() {
        super.onStop();

    }

    /**
     * The toolbar's up arrow goes through the same confirmation dialog as Back.
     */
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    /**
     * One instance is attached to each EditText. The id of the stored view picks the data key that
     * receives its text.
     */
    public final class MedicalCardTextWatcher implements TextWatcher {

        public View view;

        public MedicalCardTextWatcher(View view) {
            super();
            this.view = view;
        }

        /**
         * Copies the full text after each edit. Name, notes and phone are copied even when empty.
         * Height and weight skip empty text, so clearing one keeps its previous value in data; the
         * save check reads the widgets and rejects the empty field instead.
         */
        public final void afterTextChanged(Editable editable) {
            String text = editable.toString();
            switch (this.view.getId()) {
                case R.id.editTextName:
                    ActivityAddPatient.this.data.put("full_name", text);
                    return;
                case R.id.heightEditText:
                    if (text.equals(""))
                        break;
                    ActivityAddPatient.this.data.put("height", text);
                    break;
                case R.id.notes:
                    ActivityAddPatient.this.data.put("note", text);
                    return;
                case R.id.notesDiseases:
                    // custom_diseases is written here, but addPatient does not include it in the
                    // body.
                    ActivityAddPatient.this.data.put("custom_diseases", text);
                    break;
                case R.id.phoneNumberEditText:
                    ActivityAddPatient.this.data.put("phone", text);
                    break;
                case R.id.weighteditText:
                    if (text.equals(""))
                        break;
                    ActivityAddPatient.this.data.put("weight", text);
                    break;
                default:
                    break;
            }
        }


        /**
         * Only afterTextChanged does any work; the other two callbacks have empty bodies.
         */
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
