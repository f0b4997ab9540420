/*
 * Shows one patient's medical card and decides whether a new measurement may start, based on free
 * tests, bonuses, balance, subscription days and a block flag. onResume reloads everything from
 * the "l" and "Klbr" preference stores and the decrypted patient and result files, fills the
 * views, and leaves patientdata, the units and the prefs editor ready for the click handlers.
 * Worker threads reach the UI only through the Handler built in onCreate, whose message codes show
 * or dismiss a shared wait dialog, open other screens or raise toasts. Network refreshes run
 * through user(), tarificationZone() and patients(), which report completion by setting the shared
 * result flag that worker threads poll.
 */
package com.solrolix.kolibri;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the test and results buttons itself through onClick; menu items, the long press on the
 * data block and the dialogs use their own anonymous listeners.
 */
public class ActivityPatient extends AppCompatActivity implements View.OnClickListener {
    /**
     * Constant 0, read only by the shared handler class StaffPatientHandlerCallback.
     */
    public static final int classInit = 0;
    /**
     * Preferences file "l", assigned in onResume; it holds the session (token, user_id,
     * user_type), the selected pat_id and the account counters (free_tests_left,
     * bonus_measurement, balance, cost_per_test, days_left, block) that every gate in this class
     * reads.
     */
    public SharedPreferences offline;
    /**
     * Preferences file "Klbr", assigned in onResume; startTestActivity writes the patient
     * attributes into it, and onResume reads "pol" from it for the toolbar icon.
     */
    public SharedPreferences sharedPreferences;
    /**
     * Filled from string arrays in onResume and indexed by the integer codes stored in
     * patientdata.
     */
    public List<String> bloodTL, rhL, diabetesL, raceL;
    public Toolbar toolbar;
    /**
     * One slot for whichever dialog is current. The wait, weight, low-balance, subscription and
     * delete dialogs all overwrite it, so handler messages 2, 3 and 7 dismiss whatever was stored
     * last.
     */
    public AlertDialog dialog;
    public TextView dateofbirth, notesDiseases, gender, weight, height, blood, diabetes, smokingdrugs, phonenumber, race, balance, costpertest;
    public Button button_test, button_results;
    /**
     * pat_id is the selected patient read from "l"; a negative value selects the offline patient
     * store. patient_id comes from "selfpatient" and decides whether a weight entry is saved
     * through TestSender or kept as an offline measurement.
     */
    public int pat_id = 0, user_type = 0, patient_id;
    /**
     * The "data" map of the selected patient, read field by field through
     * ActivityMedicalCard.getFromBase.
     */
    public LinkedHashMap<String, String> patientdata;
    /**
     * Whole patient base loaded in onResume, keyed by patient id; each value carries a "data" map.
     */
    public LinkedHashMap patientsBase;
    /**
     * After onResume, weight_unit and height_unit hold localized unit text rather than the raw
     * stored values. token is the bearer token sent in every request header.
     */
    public String pat_name, pat_age, pat_gender, pat_weight, pat_height, text, user_id, pat_race, weight_unit, height_unit, gender_text, token;
    /**
     * Completion flag shared by the Volley callbacks and the worker threads. A thread clears it,
     * starts a request, then sleeps in 10 ms steps until a success or error listener sets it to
     * true. All waits use this one field, so two waits must not overlap.
     */
    public volatile boolean result = false;
    public Intent intent;
    /**
     * Created in onCreate and used by worker threads to post UI work by message code.
     */
    public Handler handler;
    /**
     * Created on first use by tarificationZone, user and the delete flow; onBackPressed and
     * onDestroy stop and clear it. patients() adds to it without creating it.
     */
    public RequestQueue requestQueue = null;
    public LinearLayout patientdataLayout;
    /**
     * Editor for "l" that user() creates. tarificationZone writes through it, so user() must run
     * before tarificationZone.
     */
    public SharedPreferences.Editor edik;
    public Context context;
    public AlertDialog.Builder bsbuilder;
    /**
     * Last result data for patient_id, loaded in onResume and handed to TestSender when a new
     * weight is saved.
     */
    public HashMap test;
    /**
     * Decrypted contents of results.klb keyed by patient id; onDestroy clears it.
     */
    public LinkedHashMap<Integer, HashMap> base;
    /**
     * The label shows the remaining and total free tests plus bonuses; the bar shows
     * free_tests_left against free_tests.
     */
    public TextView tests;
    public ProgressBar testsPB;
    public AlertDialog.Builder wait;

    /**
     * Editor on "Klbr" created in each onResume and used by startTestActivity.
     */
    public SharedPreferences.Editor sharedPrefEditor;
    /**
     * Asks for BLUETOOTH_CONNECT with request code 121. The answer arrives in the given activity's
     * onRequestPermissionsResult under that code.
     */
    public static void requestBtConnectPermiszsion(final Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    121);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    121);
        }
    }


    /**
     * Returns whether one more test may run. Any free test left, or any bonus, allows it;
     * otherwise the stored balance must cover cost_per_test. Example: free_tests_left 0,
     * bonus_measurement 0, balance "12.5", cost_per_test "10" gives true, and balance "5" gives
     * false. free_tests_left 3 gives true without reading the prices. A null store returns false.
     * Both prices are stored as strings and parsed here, so text that Double.parseDouble cannot
     * read throws NumberFormatException.
     */
    public static boolean checkBalance(SharedPreferences offline) {
        if (offline != null) {
            boolean ownFreeTestsIsZero = offline.getInt("free_tests_left", 0) == 0;
            boolean bonusesIsZero = offline.getInt("bonus_measurement", 0) == 0;
            if (ownFreeTestsIsZero & bonusesIsZero) {
                double v = Double.parseDouble(offline.getString("balance", "0.0"));
                double cs = Double.parseDouble(offline.getString("cost_per_test", "0.0"));
                return v >= cs;
            } else return true;
        }
        return false;
    }

    /**
     * Goes to the patient list instead of the previous screen. It also stops and clears the
     * request queue, so its dispatcher threads do not run on after this activity finishes.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ActivityPatientList.class));
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        finish();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Test button. The test path runs only when checkBalance passes; otherwise message 8
            // shows the low-balance dialog with its replenish and check choices.
            case R.id.test:

                if (checkBalance(offline)) {
                    // Prefills the weight dialog with the stored weight and the localized unit
                    // text set in onResume.
                    String weight = "" + ActivityMedicalCard.getFromBase(4, "weight", patientdata);
                    String units = this.weight_unit;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPatient.this);
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_enterweightl, null);
                    EditText editText = (EditText) dialogView.findViewById(R.id.editTextWeight);
                    TextView tv = (TextView) dialogView.findViewById(R.id.textViewUnits);
                    tv.setText(units);
                    editText.setText(weight);
                    builder.setView(dialogView);

                    builder.setMessage(R.string.set_weight_message);
                    builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        // Positive button. It parses the typed weight, keeping 0.0 when the text
                        // is not a number. The value is used as is when weight_unit equals "kg"
                        // and converted through ActivityTest.convertW with argument 2 when it
                        // equals "lb"; any other unit text leaves 0.0. Value and unit then go into
                        // a one-entry map under "weight".
                        public void onClick(DialogInterface dialog, int id) {
                            double w = 0.0;
                            double parseDouble = 0;
                            try {
                                parseDouble = Double.parseDouble(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            if (weight_unit.equals(getString(R.string.KG))) {
                                w = parseDouble;
                            } else if (weight_unit.equals(getString(R.string.LB))) {
                                w = ActivityTest.convertW(parseDouble, 2);
                            }

                            LinkedHashMap<Object, Object> data = new LinkedHashMap<>();

                            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                            map.put("value", w);
                            map.put("unit", weight_unit);
                            data.put("weight", map);

                            // With a positive self-patient id, TestSender saves the weight into
                            // the patient's record. Otherwise it becomes an offline
                            // measurement keyed 0, stored under pat_id with the current time in
                            // milliseconds.
                            if (patient_id > 0) {
                                TestSender.saveMeasurementToBase(test, data, ActivityPatient.this.patient_id, context);
                            } else {
                                LinkedHashMap<Integer, HashMap<Object, Object>> offlineMeasurement = new LinkedHashMap<>();
                                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                                offlineMeasurement.put(0, new LinkedHashMap<>(data));
                                ActivitySendTests.saveOffLineMeasurement(offlineMeasurement, pat_id, timeInMillis, context);
                            }
                            // Afterwards a fresh ActivityPatient starts from whatever activity
                            // KolibriApp reports as current. This path does not call
                            // startTestActivity.
                            Activity currentActivity = KolibriApp.getCurrentActivity();
                            if (currentActivity != null) {
                                Intent intent = new Intent(currentActivity, ActivityPatient.class);
                                currentActivity.startActivity(intent);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    // Cancel does nothing, so closing the dialog neither saves a weight nor starts
                    // a test.
                    dialog = builder.create();

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    // For an online patient, the weight dialog opens only when the record's
                    // _updated stamp is more than 5 whole days old; otherwise the test starts at
                    // once. Example: an update 7 days ago gives daysGap 7 and the dialog, while 3
                    // days ago skips it. Offline patients always skip the dialog.
                    if (pat_id > 0) {
                        String dtstart = patientdata.get("_updated");
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar lastupdate;
                        Calendar today;

                        lastupdate = Calendar.getInstance();
                        today = Calendar.getInstance();

                        // If _updated cannot be parsed, lastupdate keeps the current time. diff is
                        // then about 0 and daysGap 0, so the test starts directly.
                        try {
                            lastupdate.setTime(format.parse(dtstart));
                        } catch (ParseException e) {
                            String message = e.getLocalizedMessage();
                        }
                        long diff = today.getTimeInMillis() - lastupdate.getTimeInMillis();
                        // toDays truncates, so 5 days and 23 hours counts as 5 and does not open
                        // the dialog.
                        long daysGap = TimeUnit.MILLISECONDS.toDays(diff);
                        boolean moreThanWeek = daysGap > 5;
                        if (moreThanWeek) {
                            dialog.show();
                        } else {
                            startTestActivity();
                        }
                    } else startTestActivity();
                } else {
                    // Message 8 builds the low-balance dialog on the UI thread.
                    handler.sendEmptyMessage(8);
                }
                break;
            // Results button. For an offline patient it opens the send-tests screen, where the
            // button reads as sync. For an online patient, message 1 shows the wait dialog, and
            // 200 ms later message 3 dismisses it and opens the patient's ActivityTestArchive.
            case R.id.results:
                if (pat_id < 0) {
                    startActivity(new Intent(this, ActivitySendTests.class));
                    finish();
                } else {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                            handler.sendEmptyMessageDelayed(3, 200);
                        }
                    });
                    thread.start();
                }
                break;
            case R.id.logout:
                // Blanks token, user_id, pwd and lgn in "l". commit writes synchronously, so the
                // login screen started next reads the empty values.
                SharedPreferences.Editor edit = getSharedPreferences("l", Context.MODE_PRIVATE).edit();
                edit.putString("token", "");
                edit.putString("user_id", "");
                edit.putString("pwd", "");
                edit.putString("lgn", "");
                edit.commit();
                finish();
                Intent intent = new Intent(this, ActivityLogin.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu_patient);
        // The application context serves file access and the offline stores here.
        context = getApplicationContext();
        dateofbirth = (TextView) findViewById(R.id.dateofbirth);
        notesDiseases = (TextView) findViewById(R.id.diseases);
        gender = (TextView) findViewById(R.id.gender);
        weight = (TextView) findViewById(R.id.weight);
        height = (TextView) findViewById(R.id.height);
        blood = (TextView) findViewById(R.id.blood);
        diabetes = (TextView) findViewById(R.id.diabetes);
        race = (TextView) findViewById(R.id.race);
        smokingdrugs = (TextView) findViewById(R.id.smokingdrugs);
        phonenumber = (TextView) findViewById(R.id.phonenumber);
        balance = (TextView) findViewById(R.id.balance);
        costpertest = (TextView) findViewById(R.id.costpertest);
        tests = (TextView) findViewById(R.id.tests);
        testsPB = (ProgressBar) findViewById(R.id.testsPB);

        TextView textView3 = (TextView) findViewById(R.id.textView3);
        button_test = (Button) findViewById(R.id.test);
        button_results = (Button) findViewById(R.id.results);
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        patientdataLayout = (LinearLayout) findViewById(R.id.patientdata);

        // onResume binds these listeners again on every resume.
        button_test.setOnClickListener(this);
        button_results.setOnClickListener(this);

        // The toolbar becomes the action bar so the up arrow and the options menu appear; the up
        // arrow leads to onSupportNavigateUp.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A long press on the data block opens the medical card editor for the same patient and
        // user type, then finishes this screen.
        patientdataLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(ActivityPatient.this, ActivityMedicalCard.class);
                intent.putExtra("pat_id", pat_id);
                intent.putExtra("user_type", user_type);
                startActivity(intent);
                finish();
                return true;
            }
        });

        // The Handler is created on the UI thread, so it runs on the main looper and every dialog
        // or screen change posted by worker threads happens on the UI thread. Codes: 1 wait
        // dialog, 2 dismiss then patient list, 3 dismiss then archive, 4 incorrect-tests message,
        // 6 Bluetooth error toast, 7 open ActivityTest then dismiss, 8 low-balance dialog, 34
        // server-connection toast.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                AlertDialog.Builder builder;
                switch (msg.what) {
                    case 1:
                        // The wait dialog cannot be cancelled by the user, so it goes away only
                        // through messages 2, 3, 4 or 7.
                        wait = new AlertDialog.Builder(ActivityPatient.this);
                        View inflate = getLayoutInflater().inflate(R.layout.dialog_wait, null);
                        wait.setView(inflate);
                        wait.setCancelable(false);
                        dialog = wait.create();

                        dialog.show();
                        break;
                    case 2:
                    case 3:
                        // The screen's shared handler: 2 closes the dialog in the shared field
                        // (the wait dialog when the flow sent message 1 first) and leaves for the
                        // patient list, 3 closes it and opens the patient's test archive.
                        return new StaffPatientHandlerCallback(ActivityPatient.this, 1).handleMessage(msg);
                    case 4:
                        AlertDialog.Builder mbuilder = new AlertDialog.Builder(ActivityPatient.this);
                        mbuilder.setView(new View(ActivityPatient.this));
                        mbuilder.setMessage(R.string.incorrectTests);
                        // The current wait dialog is dismissed before the message dialog takes the
                        // shared field, so the wait dialog is not left showing.
                        dialog.dismiss();
                        dialog = mbuilder.create();
                        dialog.show();

                        break;
                    case 6:
                        Toast.makeText(ActivityPatient.this, "Bluetooth adapter error", Toast.LENGTH_LONG).show();
                        break;
                    case 7:
                        // Opens the test screen once the balance check has passed, then closes the
                        // wait dialog and this screen.
                        startActivity(new Intent(ActivityPatient.this, ActivityTest.class));
                        dialog.dismiss();
                        finish();
                        break;
                    case 8:
                        // Low-balance dialog. Replenish opens the site's replenishment page and
                        // finishes the screen; OK only closes the dialog; Check reloads the
                        // account and tries again. Cancelling with back or an outside touch
                        // finishes the activity.
                        builder = new AlertDialog.Builder(ActivityPatient.this);
                        builder.setMessage(getString(R.string.balance_low_message));
                        builder.setNegativeButton(R.string.REPLENISH, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent replenishing = new Intent(Intent.ACTION_VIEW);
                                replenishing.setData(Uri.parse(KolibriApp.domain + "/main/balance/replenishment"));
                                startActivity(replenishing);
                                dialog.cancel();
                                finish();
                            }
                        });
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.setNeutralButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The check flow shows the wait dialog, then refreshes the account
                                // with user() and the plan with tarificationZone(), in that order,
                                // waiting on result after each. tarificationZone writes through
                                // the editor that user() creates. The flow ends with message 7 if
                                // checkBalance now passes, or message 8 to show this dialog again.
                                handler.sendEmptyMessage(1);
                                Thread balanceThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // result is cleared before each request so the wait below
                                        // ends only on that request's own callback, success or
                                        // error.
                                        result = false;
                                        try {
                                            user();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        while (!result) {
                                            try {
                                                Thread.sleep(10);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        result = false;
                                        try {
                                            tarificationZone();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        while (!result) {
                                            try {
                                                Thread.sleep(10);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // checkBalance reads "l" only after both commits, so it
                                        // sees the refreshed counters and prices.
                                        if (checkBalance(offline))
                                            handler.sendEmptyMessage(7);
                                        else handler.sendEmptyMessage(8);
                                    }
                                });
                                balanceThread.start();
                            }
                        });
                        dialog = builder.create();

                        // Cancelling this dialog leaves the screen.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });

                        dialog.show();
                        break;
                    // Sent by the network error listeners for status 400, 406, 422, 500 and 502.
                    case 34:
                        Toast.makeText(ActivityPatient.this, getResources().getText(R.string.server_connection), Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }


        });
        ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(0, 1,
                0L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // User type 3 gets the patient menu and type 4 the staff menu; any other type gets no
        // items.
        switch (user_type) {
            case 3:
                getMenuInflater().inflate(R.menu.patientmenu, menu);
                break;
            case 4:
                getMenuInflater().inflate(R.menu.patientmenustaff, menu);
                break;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back: patient list, queue stopped, screen finished.
        onBackPressed();
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the current dialog so it does not stay attached to a destroyed window, stops
        // the request queue, and drops the result base and preference references.
        if (dialog != null) dialog.dismiss();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        base = null;
        sharedPrefEditor = null;
        sharedPreferences = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(ActivityPatient.this, ActivitySettings.class));
                return true;
            case R.id.reconnect:
                // Reconnect is handled by ActivityMainMenuDoc.reconnect, and the dialog it returns
                // goes into the shared field.
                dialog = ActivityMainMenuDoc.reconnect(this, dialog);
                return true;
            // Delete first asks for confirmation in the dialog_stop_test layout, with the
            // delete-patient message.
            case R.id.action_delete_patient:
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPatient.this);

                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_stop_test, null);
                TextView t = (TextView) dialogView.findViewById(R.id.textView2);
                t.setText(R.string.delete_patient_message);
                builder.setView(dialogView);
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion runs on a worker thread because it blocks while it waits on
                        // result.
                        Thread balanceThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Online patient: the wait dialog is shown, a DELETE is sent for
                                // this patient, and the thread waits for either listener. It then
                                // reloads the patient list with patients(), whose success sends
                                // message 2 and closes the wait dialog.
                                if (pat_id > 0) {
                                    handler.sendEmptyMessage(1);
                                    if (requestQueue == null){
                                        requestQueue = Volley.newRequestQueue(ActivityPatient.this);
                                    }
                                    // The patient id is added to the path, e.g. pat_id 57 gives
                                    // /api/patient/57 on the configured domain.
                                    String url = KolibriApp.domain + "/api/patient/" + pat_id;


                                    Request request = new JsonObjectRequest(Request.Method.DELETE, url, null,
                                            new Response.Listener() {
                                                @Override
                                                public void onResponse(Object response) {
                                                    // Any body counts as success here; the listener only
                                                    // releases the waiting thread.
                                                    result = true;
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Errors also release the waiting thread. The status
                                            // codes listed raise the server-connection toast;
                                            // other codes, or no response at all, stay silent.
                                            result = true;
                                            NetworkResponse response = error.networkResponse;
                                            if (response != null && response.data != null) {
                                                switch (response.statusCode) {
                                                    case 400:
                                                        handler.sendEmptyMessage(34);
                                                        break;
                                                    case 406:
                                                        handler.sendEmptyMessage(34);
                                                        break;
                                                    case 422:
                                                        String errStr = new String(response.data);
                                                        handler.sendEmptyMessage(34);
                                                        break;
                                                    case 500:
                                                        handler.sendEmptyMessage(34);
                                                        break;
                                                    case 502:
                                                        handler.sendEmptyMessage(34);
                                                        break;
                                                }
                                            }
                                        }
                                    }) {
                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                            HashMap<String, String> headers = new HashMap<String, String>();
                                            // Each request carries the bearer token read in
                                            // onResume.
                                            headers.put("Authorization", "Bearer " + token);

                                            return headers;
                                        }


                                    };
                                    // Caching is off, so the request always goes to the server;
                                    // the retry policy is the app-wide one from KolibriApp.
                                    request.setShouldCache(false);
                                    request.setRetryPolicy(KolibriApp.retryPolicy);
                                    requestQueue.add(request);
                                    while (!result) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Cleared before patients() is queued. patients() returns
                                    // right after queuing, and this thread ends without waiting
                                    // for it.
                                    result = false;
                                    try {
                                        patients();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }


                                } else {
                                    // Offline patient: ActivitySendTests deletes the patient and
                                    // tests for this user type, pat_id and user_id. Its boolean
                                    // return goes into result, and the thread sends message 2 once
                                    // result is true.
                                    result = ActivitySendTests.deleteOfflinePatientAndTests(context, user_type, pat_id, user_id);
                                    if (!result) return;
                                    while (!result) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        });
                        balanceThread.start();
                    }
                });

                // The confirmation dialog takes the shared field. The wait dialog of message 1
                // later replaces it there.
                dialog = builder.create();

                dialog.show();

                return true;
            case R.id.profile_settings:
                // The profile screen depends on user type: 3 opens profile settings and 4 the
                // staff profile.
                switch (user_type) {
                    case 3:
                        startActivity(new Intent(ActivityPatient.this, ActivityProifileSettings.class));
                        break;
                    case 4:
                        startActivity(new Intent(ActivityPatient.this, ActivityStaffProfile.class));
                        break;
                }
                return true;
            case R.id.system_settings:
                startActivity(new Intent(ActivityPatient.this, ActivitySystemSettings.class));
                return true;
            case R.id.action_logout:
                // Logout blanks the session fields in "l" with a synchronous commit.
                // KolibriApp.logoutClean then runs, and the login screen opens before this one
                // finishes.
                SharedPreferences.Editor edit = getSharedPreferences("l", Context.MODE_PRIVATE).edit();
                edit.putString("token", "");
                edit.putString("user_id", "");
                edit.putString("pwd", "");
                edit.putString("lgn", "");
                edit.commit();

                KolibriApp.logoutClean(ActivityPatient.this);


                startActivity(new Intent(ActivityPatient.this, ActivityLogin.class));
                finish();
                return true;
            case R.id.action_edit_patient:
                // Only online patients can be edited; an offline one gets a long toast instead.
                if (pat_id>0){
                Intent intent = new Intent(ActivityPatient.this, ActivityMedicalCard.class);
                intent.putExtra("user_type", user_type);
                intent.putExtra("pat_id", pat_id);
                startActivity(intent);
                finish();}
                else {
                    Toast.makeText(context, getResources().getString(R.string.offline_patient_edit_message), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.toSite:
                Intent siteIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the service domain in the browser.
                siteIntent.setData(Uri.parse(KolibriApp.domain));
                startActivity(siteIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells KolibriApp this activity is no longer in front; onResume reports the opposite.
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        // The biometric or PIN check runs on every resume, including returns from other apps.
        PinCodeUtils.biometricAccess(ActivityPatient.this);
        // A pending locale change recreates the activity. The flag is cleared first so the new
        // instance does not recreate again.
        if (KolibriApp.settingsLocaleFlag) {
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }
        // All state is read again on every resume, so edits made in other screens show up here.
        sharedPreferences = getSharedPreferences("Klbr", Context.MODE_PRIVATE);
        sharedPrefEditor = sharedPreferences.edit();
        offline = getSharedPreferences("l", Context.MODE_PRIVATE);
        patient_id = offline.getInt("selfpatient", 0);
        bloodTL = Arrays.asList(getResources().getStringArray(R.array.bloodType));
        rhL = Arrays.asList(getResources().getStringArray(R.array.rh));
        diabetesL = Arrays.asList(getResources().getStringArray(R.array.diabetes));
        raceL = Arrays.asList(getResources().getStringArray(R.array.races));


        user_type = offline.getInt("user_type", 0);
        user_id = offline.getString("user_id", "0");
        // pat_id and the name, gender and age strings come from "l"; "0" is the default when
        // nothing was stored.
        pat_id = offline.getInt("pat_id", 0);
        pat_name = offline.getString("pat_name", "0");
        pat_gender = offline.getString("pat_gender", "0");
        pat_age = offline.getString("pat_age", "0");


        // Types 3 and 4 get the same text and bar: "TESTS left | total BONUSES n". The bar's
        // maximum is free_tests and its progress free_tests_left. Example: 2 left of 5 with 1
        // bonus shows "TESTS 2 | 5 BONUSES 1" and a bar at 2 of 5. Other types keep the views as
        // laid out.
        switch (offline.getInt("user_type", 0)) {
            case 3:
                tests.setText(getString(R.string.TESTS) + " " + offline.getInt("free_tests_left", 0) + " | " + offline.getInt("free_tests", 0) + " "
                        + getString(R.string.BONUSES) + " " + offline.getInt("bonus_measurement", 0));
                testsPB.setMax(offline.getInt("free_tests", 0));
                testsPB.setProgress(offline.getInt("free_tests_left", 0));
                break;
            case 4:
                tests.setText(getString(R.string.TESTS) + " " + offline.getInt("free_tests_left", 0) + " | " + offline.getInt("free_tests", 0) + " "
                        + getString(R.string.BONUSES) + " " + offline.getInt("bonus_measurement", 0));
                testsPB.setMax(offline.getInt("free_tests", 0));
                testsPB.setProgress(offline.getInt("free_tests_left", 0));
                break;
        }


        int measid = pat_id;
        File dir = new File(context.getFilesDir(), "");
        dir.mkdirs();
        // results.klb, when present, is decrypted through KolibriApp.cryptoUtils into base.
        // Otherwise base keeps its earlier value.
        File filePatient = new File(context.getFilesDir(), "results.klb");
        new LinkedHashMap<>();

        if (filePatient.exists()) {
            base = (LinkedHashMap<Integer, HashMap>) KolibriApp.cryptoUtils.decryptObjectFromFileData(filePatient, context);
            if (base.containsKey(measid)) {
                LinkedHashMap patientHistory = (LinkedHashMap) base.get(measid);
            }

        }


        button_test.setOnClickListener(this);
        button_results.setOnClickListener(this);

        // A negative pat_id reads the offline patient base and turns the results button into a
        // sync button with a refresh icon. Other ids read the downloaded base.
        if (pat_id < 0) {
            patientsBase = ActivityMedicalCard.LoadOfflinePatients(context);
            SharedPreferences prefs = getSharedPreferences("l", Context.MODE_PRIVATE);
            boolean op = prefs.getBoolean("offline_patient", false);
            button_results.setText(R.string.buton_sync);
            button_results.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_refresh_black_24dp, 0, 0);
        } else {
            patientsBase = ActivityMedicalCard.LoadPatients(context);
        }

        // The selected id must exist in the loaded base, because patientMap is used at once to
        // read "data".
        LinkedHashMap<String, LinkedHashMap> patientMap = (LinkedHashMap<String, LinkedHashMap>) patientsBase.get(pat_id);
        patientdata = (LinkedHashMap<String, String>) patientMap.get("data");
        dateofbirth.setText(getString(R.string.BIRTH) + " " + (String) ActivityMedicalCard.getFromBase(3, "birth_day", patientdata));
        gender_text = (String) ActivityMedicalCard.getFromBase(3, "sex", patientdata);

        // Stored "female" and "male" are shown as localized words; any other value is shown as
        // stored.
        if (gender_text.equals("female")) {
            gender_text = getString(R.string.FEMALE);
        } else if (gender_text.equals("male")) {
            gender_text = getString(R.string.MALE);
        }
        gender.setText(getString(R.string.SEX_TITLE) + " " + gender_text);

        weight_unit = (String) ActivityMedicalCard.getFromBase(3, "weight_unit", patientdata);
        height_unit = (String) ActivityMedicalCard.getFromBase(3, "height_unit", patientdata);
        // Any weight unit other than "kg" is shown as pounds, and any height unit other than "cm"
        // as feet. From here on these fields hold the localized strings that startTestActivity
        // stores and the weight dialog compares.
        if (weight_unit.equals("kg")) {
            weight_unit = getString(R.string.KG);
        } else weight_unit = getString(R.string.LB);

        if (height_unit.equals("cm")) {
            height_unit = getString(R.string.CM);
        } else height_unit = getString(R.string.FT);
        // Weight and height must be Double values in patientdata; they are shown in Double's
        // string form, e.g. 72.0.
        pat_weight = "" + ((Double) ActivityMedicalCard.getFromBase(4, "weight", patientdata)).doubleValue();

        pat_height = "" + ((Double) ActivityMedicalCard.getFromBase(4, "height", patientdata)).doubleValue();

        height.setText(getString(R.string.HEIGHT) + " " + pat_height);
        weight.setText(getString(R.string.WEIGHT) + " " + pat_weight);
        weight.append(", " + weight_unit);
        height.append(", " + height_unit);

        // race, rh_factor and diabetes are 0-based indexes into their arrays, while blood_type is
        // 1-based, hence the minus one: blood_type 1 picks the first blood-type entry. pat_race
        // keeps the raw code as text for startTestActivity.
        pat_race = "" + ((Integer) ActivityMedicalCard.getFromBase(1, "race", patientdata)).intValue();
        race.setText(raceL.get(((Integer) ActivityMedicalCard.getFromBase(1, "race", patientdata)).intValue()));

        blood.setText(getString(R.string.BLOOD) + " " + bloodTL.get(((Integer) ActivityMedicalCard.getFromBase(1, "blood_type", patientdata)).intValue() - 1) +
                " Rh " + rhL.get(((Integer) ActivityMedicalCard.getFromBase(1, "rh_factor", patientdata)).intValue()));
        diabetes.setText(getString(R.string.DIABETES) + " " + diabetesL.get(((Integer) ActivityMedicalCard.getFromBase(1, "diabetes", patientdata)).intValue()));

        // Builds "SMOKING - yes/no, DRUGS - yes/no" from two Boolean flags that must be present in
        // patientdata.
        smokingdrugs.setText(getString(R.string.SMOKING) + " - ");
        if ((Boolean) ActivityMedicalCard.getFromBase(2, "smoking", patientdata)) {
            smokingdrugs.append(getString(R.string.YES));
        } else {
            smokingdrugs.append(getString(R.string.no));
        }
        smokingdrugs.append(", " + getString(R.string.DRUGS) + " - ");

        if ((Boolean) ActivityMedicalCard.getFromBase(2, "drugs", patientdata)) {
            smokingdrugs.append(getString(R.string.YES));
        } else {
            smokingdrugs.append(getString(R.string.no));
        }


        phonenumber.setText(getString(R.string.PHONE_1) + (String) ActivityMedicalCard.getFromBase(3, "phone", patientdata));

        // The price and balance labels below show KolibriApp.costTest and KolibriApp.ballance as
        // they stand after this call, followed by the currency stored in "l".
        KolibriApp.calculatePrices(offline);

        costpertest.setText(getResources().getText(R.string.TEST_PRICE) + " " + KolibriApp.costTest + " " + offline.getString("currency", ""));
        balance.setText(getString(R.string.BALANCE) + " " + KolibriApp.ballance + " " + offline.getString("currency", "*||*"));
        // Type 4 never sees the balance or the test price.
        if (user_type == 4) {
            balance.setVisibility(View.GONE);
            costpertest.setVisibility(View.GONE);
        }


        toolbar.setTitle("");

        // The patient's full name goes into both preference stores with synchronous commits and
        // becomes the toolbar title text.
        String fullName = (String) ActivityMedicalCard.getFromBase(3, "full_name", patientdata);
        sharedPreferences.edit().putString("name", fullName).commit();
        getSharedPreferences("l", Context.MODE_PRIVATE).edit().putString("pat_name", fullName).commit();
        String pol = sharedPreferences.getString("pol", "");
        ImageView g = (ImageView) findViewById(R.id.toolbarGenderImage);
        TextView pnTV = (TextView) findViewById(R.id.patientName);
        pnTV.setText(fullName);
        // The toolbar icon follows "pol" in "Klbr", which startTestActivity writes from the
        // patient's sex. Any value other than "male", including an empty one, shows the female
        // icon.
        switch (pol) {
            case "male":
                g.setImageDrawable(getDrawable(R.drawable.male));
                break;
            case "female":
                g.setImageDrawable(getDrawable(R.drawable.female));
                break;
            default:
                g.setImageDrawable(getDrawable(R.drawable.female));
                break;
        }

        // Last result for the self-patient id, kept for a later weight entry.
        test = ActivityResult.loadLastResultData("results.klb", patient_id, this);
        token = offline.getString("token", "");

        // With no subscription days left, a notice is built from the message for this user type.
        // Only types other than 4 see it, and they also get a purchase button that opens the plans
        // page and finishes the screen.
        if (offline.getInt("days_left",0)<=0) {
            bsbuilder = new AlertDialog.Builder(ActivityPatient.this);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_somnenie, null);
            bsbuilder.setView(dialogView);
            switch (user_type){
                case 3:
                    text = getString(R.string.sub_expired_message);
                    break;
                case 4:
                    text = getString(R.string.sub_expired_staff);
                    break;
            }


            bsbuilder.setMessage(text);
            bsbuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            if (user_type != 4) {
                bsbuilder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent purchaseing = new Intent(Intent.ACTION_VIEW);
                        purchaseing.setData(Uri.parse(KolibriApp.domain + "/main/plans/"));
                        startActivity(purchaseing);

                        dialog.cancel();
                        finish();
                    }
                });
            }
            dialog = bsbuilder.create();
            if (user_type!=4)dialog.show();
        }
        // custom_diseases holds a JSON array of objects with code and description. The TreeMap
        // orders them by code, and a repeated code keeps its last description. A parse error keeps
        // the entries read before it.
        TreeMap<String, String> diseasesfinal = new TreeMap<>();
        try {
            JSONArray jsonArray = new JSONArray((String) ActivityMedicalCard.getFromBase(3, "custom_diseases", patientdata));
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String s1 = (String) jsonObject.get("code");
                String s2 = (String) jsonObject.get("description");
                diseasesfinal.put(s1, s2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Set<String> strings = diseasesfinal.keySet();
        Iterator<String> iterator = strings.iterator();
        // The text starts anew on each resume with the layout's heading; each entry is appended as
        // a blank line, the code and the description. With no entries the "none" text replaces it.
        notesDiseases.setText(getString(R.string.PATIENT_DISEASES) + ":\n");
        while (iterator.hasNext()) {
            String next = iterator.next();
            String s = diseasesfinal.get(next);
            notesDiseases.append("\n" + next + "\n" + s + "\n");
        }
        if (diseasesfinal.isEmpty()) {
            notesDiseases.setText(getString(R.string.PATIENT_DISEASES) + ":\n" + getString(R.string.none));
        }
    }

    /**
     * Downloads every patient not flagged deleted, up to 1000, and rewrites patients.data.
     * requestQueue must already exist; the delete flow creates it before calling this.
     */
    public void patients() throws IOException {

        String url = KolibriApp.domain + "/api/patient?where=_deleted==false&max_results=1000";


        Request request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject json = (JSONObject) response;

                        LinkedHashMap allPatients = new LinkedHashMap();
                        LinkedHashMap pat = new LinkedHashMap();
                        LinkedHashMap patient = new LinkedHashMap();
                        LinkedHashMap history = new LinkedHashMap();
                        LinkedHashMap sync = new LinkedHashMap();
                        int id = 0;

                        try {
                            JSONArray jsonArray = (JSONArray) json.getJSONArray("_items");

                            // Each item becomes id -> {data, sync, history}. data holds every
                            // field as a string plus a lastsync Timestamp string; sync holds the
                            // same moment as a Timestamp. The id comes from the item's _id, and
                            // fresh data and wrapper maps are made for each item.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Iterator<String> keys = jsonObject.keys();

                                while (keys.hasNext()) {
                                    String key = keys.next().toString();

                                    if (key.equals("_id")) id = jsonObject.getInt(key);
                                    patient.put(key, jsonObject.getString(key));
                                }
                                patient.put("lastsync", (new Timestamp(new Date().getTime())).toString());
                                pat.put("data", patient);
                                sync.put("lastsync", new Timestamp(new Date().getTime()));
                                pat.put("sync", sync);
                                pat.put("history", history);
                                allPatients.put(id, pat);
                                patient = new LinkedHashMap();
                                pat = new LinkedHashMap();
                            }

                            File dir = new File(context.getFilesDir(), "");
                            dir.mkdir();

                            // Any old file is deleted, the map is written with Java serialization,
                            // and the file goes to cryptoUtils.encryptFile. A write error is only
                            // logged, and encryptFile still runs.
                            File filePatient = new File(context.getFilesDir(), "patients.data");
                            if (filePatient.exists()) {
                                filePatient.delete();
                            }

                            try {
                                ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(filePatient));
                                os.writeObject(allPatients);
                                os.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            KolibriApp.cryptoUtils.encryptFile(filePatient, context);

                            // Message 2 closes the wait dialog, and result releases any waiting
                            // thread.
                            handler.sendEmptyMessage(2);

                            result = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors are logged, and the listed status codes raise the server-connection
                // toast.
                Log.e("VOLLEY", error.toString());
                handler.sendEmptyMessage(2);
                result = true;

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 400:
                            handler.sendEmptyMessage(34);
                            break;
                        case 406:
                            handler.sendEmptyMessage(34);
                            break;
                        case 422:
                            String errStr = new String(response.data);
                            handler.sendEmptyMessage(34);
                            break;
                        case 500:
                            handler.sendEmptyMessage(34);
                            break;
                        case 502:
                            handler.sendEmptyMessage(34);
                            break;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);

                return headers;
            }


        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);

        // Queued on the queue created earlier by the delete flow.
        requestQueue.add(request);
    }
    /**
     * Prepares a measurement and decides whether it may start. It switches the Bluetooth adapter
     * on, with a separate call from Android 12 on, copies the patient's attributes into "Klbr",
     * then opens ActivityTest or explains why not.
     */
    @SuppressLint("MissingPermission")
    public final void startTestActivity(){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            KolibriApp.bluetoothUtils.adapterPowerOnS(this);

        } else

        {

            KolibriApp.bluetoothUtils.adapterPowerOn();

        }
        // The attributes are committed synchronously before the checks below, so they are stored
        // even when the test is refused. diabetes, blood_type and rh_factor are stored as integer
        // text; smoking and drugs as "true" or "false".
        sharedPrefEditor.putString("vozrast", pat_age);
        sharedPrefEditor.putString("name", pat_name);

        sharedPrefEditor.putString("ves", pat_weight);
        sharedPrefEditor.putString("rost", pat_height);
        sharedPrefEditor.putString("pol", (String) ActivityMedicalCard.getFromBase(3, "sex", patientdata));
        sharedPrefEditor.putString("nation", pat_race);
        sharedPrefEditor.putString("weight_unit", weight_unit);
        sharedPrefEditor.putString("height_unit", height_unit);
        sharedPrefEditor.putString("diabetes", ((Integer) ActivityMedicalCard.getFromBase(1, "diabetes", patientdata)).intValue() + "");
        sharedPrefEditor.putString("blood_type", ((Integer) ActivityMedicalCard.getFromBase(1, "blood_type", patientdata)).intValue() + "");
        sharedPrefEditor.putString("rh_factor", ((Integer) ActivityMedicalCard.getFromBase(1, "rh_factor", patientdata)).intValue() + "");
        sharedPrefEditor.putString("smoking", ((Boolean) ActivityMedicalCard.getFromBase(2, "smoking", patientdata)).booleanValue() + "");
        sharedPrefEditor.putString("drugs", ((Boolean) ActivityMedicalCard.getFromBase(2, "drugs", patientdata)).booleanValue() + "");
        sharedPrefEditor.commit();

        // Read again from "l" instead of using the field.
        int user_type = offline.getInt("user_type", 0);

        switch (user_type){
            default:
                // Every type other than 4: a blocked account only gets a toast. Otherwise
                // days_left must be positive, and then the same rule as checkBalance chooses
                // between ActivityTest with pat_id and the low-balance dialog. Example: block
                // false, days_left 10, free_tests_left 0, bonus 0, balance 3.0, cost 5.0 leads to
                // the low-balance dialog.
                if (!offline.getBoolean("block", false)) {
                    if (offline.getInt("days_left", 0) > 0) {
                    boolean ownFreeTestsIsZero = offline.getInt("free_tests_left", 0) == 0;
                    boolean bonusesIsZero = offline.getInt("bonus_measurement", 0) == 0;
                    if (ownFreeTestsIsZero & bonusesIsZero) {
                        double v = Double.parseDouble(offline.getString("balance", "0.0"));
                        double cs = Double.parseDouble(offline.getString("cost_per_test", "0.0"));
                        if (v >= cs) {
                            intent = new Intent(ActivityPatient.this, ActivityTest.class);
                            intent.putExtra("pat_id", pat_id);
                            startActivity(intent);
                            finish();
                        } else {
                            AlertDialog.Builder bsbuilder = new AlertDialog.Builder(ActivityPatient.this);
                            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_somnenie, null);
                            bsbuilder.setView(dialogView);


                            bsbuilder.setMessage(R.string.balance_low_message);
                            bsbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            bsbuilder.setNegativeButton(R.string.REPLENISH, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent replenishing = new Intent(Intent.ACTION_VIEW);
                                    replenishing.setData(Uri.parse(KolibriApp.domain + "/main/balance/replenishment"));
                                    startActivity(replenishing);

                                    dialog.cancel();
                                    finish();
                                }
                            });
                            // Same check flow as in message 8's dialog: refresh the user, then the
                            // plan, then send message 7 or 8.
                            bsbuilder.setNeutralButton(R.string.check, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.sendEmptyMessage(1);
                                    final Thread balanceThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            result = false;
                                            try {
                                                user();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            while (!result) {
                                                try {
                                                    Thread.sleep(10);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            result = false;
                                            try {
                                                tarificationZone();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            while (!result) {
                                                try {
                                                    Thread.sleep(10);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (checkBalance(offline))
                                                handler.sendEmptyMessage(7);
                                            else handler.sendEmptyMessage(8);
                                        }
                                    });
                                    balanceThread.start();
                                }
                            });
                            dialog = bsbuilder.create();

                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        intent = new Intent(ActivityPatient.this, ActivityTest.class);
                        intent.putExtra("pat_id", pat_id);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    switch (offline.getInt("user_type", 0)) {
                        case 3:
                            text = getString(R.string.sub_expired_message);
                            break;
                        case 4:
                            text = getString(R.string.sub_expired_staff);
                            break;
                    }


                    AlertDialog.Builder bsbuilder = new AlertDialog.Builder(ActivityPatient.this);
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_somnenie, null);
                    bsbuilder.setView(dialogView);


                    bsbuilder.setMessage(text);
                    bsbuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    if (user_type != 4) {
                        bsbuilder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent purchaseing = new Intent(Intent.ACTION_VIEW);
                                purchaseing.setData(Uri.parse(KolibriApp.domain + "/main/plans/"));
                                startActivity(purchaseing);

                                dialog.cancel();
                                finish();
                            }
                        });
                    }
                    dialog = bsbuilder.create();
                    dialog.show();
                }
            } else {
                        Toast.makeText(this, R.string.blocked_account_message, Toast.LENGTH_LONG).show();
                }
                break;
            // Type 4 skips the block and subscription checks and relies on free tests, bonuses or
            // balance alone. A shortfall only gets a short toast.
            case 4:
                boolean ownFreeTestsIsZero = offline.getInt("free_tests_left", 0) == 0;
                boolean bonusesIsZero = offline.getInt("bonus_measurement", 0) == 0;
                if (ownFreeTestsIsZero & bonusesIsZero) {
                    double v = Double.parseDouble(offline.getString("balance", "0.0"));
                    double cs = Double.parseDouble(offline.getString("cost_per_test", "0.0"));
                    if (v >= cs) {
                        intent = new Intent(ActivityPatient.this, ActivityTest.class);
                        intent.putExtra("pat_id", pat_id);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.balance_low_message, Toast.LENGTH_SHORT).show();
                    }


                } else {
                    intent = new Intent(ActivityPatient.this, ActivityTest.class);
                    intent.putExtra("pat_id", pat_id);
                    startActivity(intent);
                    finish();
                }

                break;
                }




    }

    /**
     * Fetches the user's tarification plan with the plan object nested in each item. It copies
     * days_left, the bonuses, the prices, the plan name and the activation date into "l" through
     * edik, so user() must have run first. Both listeners set result so a waiting thread moves on.
     */
    public void tarificationZone() throws IOException {


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ActivityPatient.this);
        }


        String url = KolibriApp.domain + "/api/user_tarification_plan?embedded={%22plan%22:1}";


        Request request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject json = (JSONObject) response;
                        int days_left = 0, bonus_measurement = 0, bonus_patient = 0, bonus_staff = 0;


                        try {
                            JSONArray jsonArray = json.getJSONArray("_items");
                            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                JSONObject plan = jsonObject.getJSONObject("plan");


                                days_left = jsonObject.getInt("days_left");

                                bonus_measurement = jsonObject.getInt("bonus_measurement");
                                bonus_patient = jsonObject.getInt("bonus_patient");
                                bonus_staff = jsonObject.getInt("bonus_staff");
                                String cost_per_test="";
                                // org.json represents a JSON null as JSONObject.NULL, which equals
                                // null, so a null price is stored as an empty string instead of
                                // the text "null".
                                if (!plan.get("test_price").equals(null)) {
                                    cost_per_test = plan.getString("test_price");
                                }
                                String cost_per_patient="";
                                if (!plan.get("price_per_self_patient").equals(null)) {
                                    cost_per_patient = plan.getString("price_per_self_patient");
                                }
                                String cost_per_staff="";
                                if (!plan.get("price_per_staff").equals(null)) {
                                    cost_per_staff = plan.getString("price_per_staff");
                                }
                                String activation_date=jsonObject.getString("activation_date");
                                String plan_name=plan.getString("name");

                                edik.putInt("bonus_measurement", bonus_measurement);
                                edik.putInt("bonus_patient", bonus_patient);
                                edik.putInt("bonus_staff", bonus_staff);
                                edik.putInt("days_left", days_left);
                                edik.putString("cost_per_test", cost_per_test);
                                edik.putString("cost_per_patient", cost_per_patient);
                                edik.putString("cost_per_staff", cost_per_staff);
                                edik.putString("plan_name", plan_name);
                                edik.putString("activation_date", activation_date);
                                // commit is synchronous, so checkBalance reads the new values once
                                // the wait ends.
                                edik.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Also set after a parse failure, so the wait ends either way.
                        result = true;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("VOLLEY", error.toString());

                // Set before the status check, so the waiting thread continues on any error,
                // including those with no response such as timeouts.
                result = true;

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 400:
                            handler.sendEmptyMessage(34);
                            break;
                        case 406:
                            handler.sendEmptyMessage(34);
                            break;
                        case 422:
                            String errStr = new String(response.data);
                            handler.sendEmptyMessage(34);
                            break;
                        case 500:
                            handler.sendEmptyMessage(34);
                            break;
                        case 502:
                            handler.sendEmptyMessage(34);
                            break;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);

                return headers;
            }


        };
        // Uncached and using the app-wide retry policy, like every request in this class.
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);

        requestQueue.add(request);


    }

    /**
     * Refreshes the account from the server into "l" and into user.data. It creates edik, which
     * tarificationZone relies on, and the queue if needed. Type 4 reads /api/medical_staff/ and
     * its first _items entry; every other type reads /api/user/<user_id>, but only a type 3
     * response is stored.
     */
    public void user() throws IOException {


        edik = offline.edit();
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ActivityPatient.this);
        }


        String url = "";
        if (user_type != 4) url = KolibriApp.domain + "/api/user/" + user_id;
        else url = KolibriApp.domain + "/api/medical_staff/";


        Request request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject json = (JSONObject) response;
                        int medical_staff_activated, free_patients_left, free_staff, free_staff_left,
                                failed_tests, free_patients, staff_id,
                                self_site_id, free_tests, free_tests_left, successful_test, unviewed_measurements,
                                exist_patient, exist_staff;

                        String language, full_name, login_email, phone, test_units;


                        if (user_type == 3) {

                            try {
                                String balance_update_date = new Timestamp(new Date().getTime()).toString();
                                self_site_id = json.getInt("_id");
                                staff_id = json.getInt("_self_patient");
                                medical_staff_activated = json.getBoolean("activated") ? 1 : 0;
                                boolean blocked;
                                // A "block" that is JSON null, read as the string "null", counts
                                // as not blocked.
                                if (!json.getString("block").equals("null"))
                                    blocked = json.getBoolean("block");
                                else blocked = false;
                                String balance = json.getString("balance");
                                exist_patient = json.getInt("exist_patient");
                                failed_tests = json.getInt("failed_tests");
                                free_patients = json.getInt("free_patients");
                                free_patients_left = json.getInt("free_patients_left");
                                free_staff = json.getInt("free_staff");
                                free_staff_left = json.getInt("free_staff_left");
                                free_tests = json.getInt("free_tests");
                                free_tests_left = json.getInt("free_tests_left");
                                full_name = json.getString("full_name");
                                login_email = json.getString("login_email");
                                unviewed_measurements = json.getInt("unviewed_measurements");
                                exist_staff = json.getInt("exist_staff");
                                successful_test = json.getInt("successful_test");

                                edik.putInt("free_staff", free_staff);
                                edik.putInt("free_staff_left", free_staff_left);
                                edik.putInt("user_type", user_type);
                                edik.putBoolean("activated", medical_staff_activated == 1);
                                edik.putBoolean("block", blocked);
                                // balance keeps the server's string form; checkBalance parses it
                                // later.
                                edik.putString("balance", balance);
                                edik.putInt("exist_patient", exist_patient);
                                edik.putInt("free_patients", free_patients);
                                edik.putInt("free_patients_left", free_patients_left);
                                edik.putInt("free_tests", free_tests);
                                edik.putInt("free_tests_left", free_tests_left);
                                edik.putString("full_name", full_name);
                                edik.putInt("successful_test", successful_test);
                                edik.putInt("unviewed_measurements", unviewed_measurements);
                                edik.putInt("exist_staff", exist_staff);
                                edik.commit();
                                File dir = new File(context.getFilesDir(), "");
                                dir.mkdir();

                                // The raw response JSON replaces user.data and then goes to
                                // cryptoUtils.encryptFile.
                                File filePatient = new File(context.getFilesDir(), "user.data");
                                if (filePatient.exists()) {
                                    filePatient.delete();
                                }
                                try {
                                    FileOutputStream os = new FileOutputStream(filePatient);

                                    OutputStreamWriter osw = new OutputStreamWriter(os);
                                    osw.write(json.toString());
                                    osw.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                KolibriApp.cryptoUtils.encryptFile(filePatient, context);
                            } catch (
                                    JSONException e) {
                                e.printStackTrace();
                            }
                        }else if (user_type==4){
                            try {
                                JSONObject jsonObject = null;
                                JSONArray jsonArray = json.getJSONArray("_items");
                                // Staff details come from the first element of _items.
                                jsonObject = jsonArray.getJSONObject(0);

                                staff_id = jsonObject.getInt("_id");
                                failed_tests = jsonObject.getInt("failed_tests");
                                free_patients = jsonObject.getInt("free_patients");
                                free_tests = jsonObject.getInt("free_tests");
                                free_tests_left = jsonObject.getInt("free_tests_left");
                                full_name = jsonObject.getString("full_name");
                                login_email = jsonObject.getString("login_email");
                                phone = jsonObject.getString("phone");
                                test_units = jsonObject.getString("test_units");
                                language = jsonObject.getString("language");
                                exist_patient = jsonObject.getInt("exist_patient");
                                successful_test = jsonObject.getInt("successful_test");

                                // Type 4 also stores staff_id, failed_tests and language, which
                                // the type 3 path does not write.
                                edik.putInt("staff_id", staff_id);
                                edik.putInt("free_patients", free_patients);
                                edik.putInt("exist_patient", exist_patient);
                                edik.putInt("user_type", user_type);
                                edik.putInt("free_tests", free_tests);
                                edik.putInt("failed_tests", failed_tests);
                                edik.putInt("free_tests_left", free_tests_left);
                                edik.putString("full_name", full_name);
                                edik.putInt("successful_test", successful_test);
                                edik.putString("language", language);
                                edik.commit();
                                File dir = new File(context.getFilesDir(), "");
                                dir.mkdir();

                                File filePatient = new File(context.getFilesDir(), "user.data");
                                if (filePatient.exists()) {
                                    filePatient.delete();
                                }
                                try {
                                    FileOutputStream os = new FileOutputStream(filePatient);

                                    OutputStreamWriter osw = new OutputStreamWriter(os);
                                    osw.write(json.toString());
                                    osw.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                KolibriApp.cryptoUtils.encryptFile(filePatient, context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }



                        // Set for every type, whether or not parsing worked, so the waiting thread
                        // always continues after a successful response.
                        result = true;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("VOLLEY", error.toString());

                // Errors release the waiting thread too; the listed status codes also raise the
                // server-connection toast.
                result = true;

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 400:
                            handler.sendEmptyMessage(34);
                            break;
                        case 406:
                            handler.sendEmptyMessage(34);
                            break;
                        case 422:
                            String errStr = new String(response.data);
                            handler.sendEmptyMessage(34);
                            break;
                        case 500:
                            handler.sendEmptyMessage(34);
                            break;
                        case 502:
                            handler.sendEmptyMessage(34);
                            break;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);

                return headers;
            }


        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);

        requestQueue.add(request);


    }

}
