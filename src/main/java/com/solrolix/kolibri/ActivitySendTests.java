/*
 * Lists the measurements stored on the device that are still waiting to be uploaded for the
 * signed-in account, and sends the checked ones to the server one at a time. needToSendInit reads
 * the stored queue through BluetoothModule.needToSendRead. The queue is nested by user type, then
 * user id, then patient id, then queue number. Each test of a patient found in the local patient
 * base becomes a ModelUnsendTest row of the adapter. Uploads, and the creation of offline patients
 * on the server, run as Runnables on a one-thread executor; Volley listeners on the main thread
 * answer them by setting shared flags that the worker polls with sleeps. All screen changes from
 * the worker and the listeners go through integer message codes handled by apphandler. A
 * successful upload deletes the test's ECG and data files and its queue entry, so the stored queue
 * and the files stay in step.
 */
package com.solrolix.kolibri;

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
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.solrolix.kolibri.UI.PinCodeUtils;
import com.tylerjroach.eventsource.EventSource;
import com.tylerjroach.eventsource.EventSourceHandler;
import com.tylerjroach.eventsource.MessageEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in public fields shared by the listeners set up in onCreate, the two worker
 * Runnables and the Volley callbacks, so a field written on one thread is often read on another.
 * Several of the flags polled by the worker are volatile.
 */
public class ActivitySendTests extends AppCompatActivity {

    /**
     * Label showing how many tests and patients can still be sent. It is written once in onCreate
     * and rewritten by messages 10 and 13, which decrement the local counts after each success.
     */
    public TextView availableTestsTV;
    /**
     * Map from patient id to that patient's queued tests for the current user_id, taken from the
     * stored queue by needToSendInit. Negative ids are kept in it but never turned into rows.
     */
    public LinkedHashMap patients;
    public SharedPreferences sharedPreferences;
    /**
     * Local patient base from ActivityStaff.LoadPatients, keyed by patient id. Each value holds a
     * "data" map with full_name, age and sex. A queued test only becomes a row when its patient id
     * is a key here.
     */
    public LinkedHashMap patientsData;
    /**
     * Patients saved while offline, keyed by their local Integer id, each with a "data" map of
     * form fields. createPatientTask posts each one to the server and then moves its queued tests
     * under the id the server returns.
     */
    public LinkedHashMap patientsDataOffline;
    /**
     * Tests of the patient most recently visited by needToSendInit, keyed by queue number, each a
     * HashMap carrying at least "time". It is also passed to sendData, which does not read it.
     */
    public LinkedHashMap tests;
    /**
     * Editor on the "l" preferences, shared by the three branches of user(); each branch commits
     * its own batch of values.
     */
    public SharedPreferences.Editor edik;
    /**
     * Cooperative stop signal. stopUpload and message 2307 set it, and both worker tasks reset it
     * to false on entry. The tasks check it between items and in every wait loop, so the UI thread
     * can end a batch without interrupting the worker thread.
     */
    public volatile boolean STOP = false;
    public Handler apphandler;
    /**
     * Set by error listeners. sendTestTask ends the whole batch once it is true, while sendData's
     * retry loop resends the current request only while it is true and clears it after each
     * resend.
     */
    public boolean flag_connection_broken = false;
    public AlertDialog dialogUpload;
    public AlertDialog dialog;
    /**
     * Keyed by ECG file name and holding the field array built for that test in needToSendInit; as
     * a TreeMap its keys iterate in sorted string order.
     */
    public TreeMap  testData;
    public ModelUnsentTestAdapter modelUnsentTestAdapter;
    public RecyclerView recyclerView;
    /**
     * Snapshot of the adapter's checked rows, taken when the upload button is pressed.
     * sendTestTask walks it, and onBackPressed asks before leaving only when it is non-null and
     * non-empty.
     */
    public ArrayList checkedTests;
    public int checkedTestsNumber = 0;
    public RecyclerView testsList;
    public SSEHandler sseHandler;
    public EventSource eventSource;
    public ActivitySendTests context;
    public FloatingActionButton fabMaterial;
    public int availableTests = 0, availablePatients = 0;
    /**
     * At most one worker thread and a SynchronousQueue with no capacity, so a task submitted while
     * another is running is rejected with RejectedExecutionException instead of waiting. With a
     * keep-alive of 0 the thread ends as soon as it is idle.
     */
    public ThreadPoolExecutor threadPoolExecutor;
    public Runnable sendTestTask;
    public Runnable createPatientTask;
    /**
     * One holder reused for every test of a batch. sendData copies its file names and fields into
     * a fresh TestToSend, so a response that arrives after the holder has moved on deletes the
     * files of the test it answers.
     */
    public ActivitySendTests.TestToSend testToSend = new ActivitySendTests.TestToSend();
    public RequestQueue requestQueue;
    /**
     * Key of the account in the stored queue, taken from the first user entry in needToSendInit.
     * It is used as the prefix of the test file names, and sendData parses it as an int for the
     * request body.
     */
    public String user_id = "";
    public CheckBox chk_select_all;
    public Button btn_delete_all;
    public String myApiUrl;
    public String token = "";
    /**
     * Iteration state kept in fields rather than locals; needToSendInit overwrites these each time
     * it descends the stored queue.
     */
    public Map.Entry entry;
    public JsonObjectRequest jsObjRequest;
    public Iterator patientsId;
    public Iterator testsIterator;
    /**
     * Patient and queue number of the test last visited by needToSendInit; sendData also
     * overwrites patientId with the patient of the test being sent.
     */
    public int patientId = 0, testQueueNumber = 0;
    /**
     * Per-test fields. needToSendInit fills slots 0 to 2 with patient id, time and data file name,
     * and creates a new array whenever the previous one was handed over. sendTestTask replaces it
     * with the parsed data file, whose fields run to index 23.
     */
    public String[] testDataArray = new String[5];
    public Integer offlineId = 0;
    public Message messagess;
    /**
     * Progress shown in the upload dialog. Message 11 copies it from its arguments, and messages 9
     * and 12 reset it to 0.
     */
    public int counter = 0, max = 0;
    public LinkedHashMap needToSend;
    /**
     * Account type read from the "l" preferences, defaulting to 0. The shown switches act on 2, 3
     * and 4: type 4 takes the staff API paths and skips the balance arithmetic, and type 2 asks
     * getLastTest for the single newest measurement.
     */
    public int user_type = 2, staff_id = 0;
    /**
     * Id the server gives to a patient created by addPatient. The main-thread listener writes it
     * and createPatientTask reads it on the worker, which is why it is volatile; 0 means no id has
     * arrived yet.
     */
    public volatile int created_id = 0;
    /**
     * Poll step and upper bound for every wait loop. With 2000 ms steps and a 20000 ms bound, a
     * wait makes at most ten sleeps before giving up.
     */
    public int timer = 2000;
    public long waitingTime = 20000, stopTime = 120000;
    /**
     * Backing list of the adapter built in onCreate. needToSendInit clears and refills this same
     * list object, so the adapter sees the new rows after notifyDataSetChanged.
     */
    public ArrayList<ModelUnsendTest> listOfTests = new ArrayList();
    /**
     * uploadCounter counts only successful uploads and is incremented by sendData's success
     * listener. uploadMax is the number of checked tests; both are sent in message 11 after each
     * test.
     */
    public int uploadCounter = 0;
    public int uploadMax = 0;
    public ProgressBar uploadProgressBar;
    public TextView uploadProgressText;
    /**
     * Set by the success listeners of patients(), addPatient and getLastTest. createPatientTask
     * clears it before each request and waits on it.
     */
    public volatile boolean flag_response = false;
    /**
     * Set by sendData's success listener and at the end of user()'s success listener. sendTestTask
     * clears it before each test and waits on it, and sendData's retry loop stops once it is true.
     */
    public volatile boolean flag_responseECG = false;
    public boolean succeeded = false;
    public int testId = 0;
    /**
     * Newest measurement id found by getLastTest: it goes to last_id when the start argument is
     * empty and to current_id otherwise.
     */
    public int current_id = 0, last_id = 0;
    public String LOG_TAG = "VOLLEY";
    /**
     * Set after every sse_measurement event, whether or not its payload parsed.
     */
    public volatile boolean flagEndOfCalculation = false;
    /**
     * Error markers set by getLastTest's error listener; flagError is cleared again by its success
     * listener, flagWasError is not.
     */
    public boolean flagWasError = false;
    public boolean flagError = false;
    public static final int initMarker;

    /**
     * Receives server-sent events. Only "sse_billing" and "sse_measurement" are acted on, and
     * other event names fall through the switch with nothing done. Billing events are only logged.
     * Measurement events also copy the succeeded and id fields when present and always raise
     * flagEndOfCalculation.
     */
    public final class SSEHandler implements EventSourceHandler
    {

        @Override
        public void onConnect()
        {
            // Log.isLoggable guards each debug line, so the message string is only built when
            // debug logging is enabled for the tag.
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Connected to device stream");
        }

        @Override
        public void onMessage(String eventName, MessageEvent message) throws Exception
        {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "onMessage event name: " + eventName);
            JSONObject jObject = null;
            switch (eventName)
            {
                case "sse_billing":
                    try
                    {
                        // A payload that is not valid JSON leaves jObject null; the stack trace is
                        // printed and the event is only logged by name.
                        jObject = new JSONObject(message.data);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (jObject != null)
                    {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, String.format("%s", jObject.toString()));
                    }
                    break;
                case "sse_measurement":
                    try
                    {
                        jObject = new JSONObject(message.data);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (jObject != null)
                    {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, String.format("%s", jObject.toString()));

                        try
                        {
                            // Each field is copied only when present, so a message missing
                            // "succeeded" or "id" keeps the value left by an earlier event.
                            if (jObject.has("succeeded"))
                            {
                                succeeded = jObject.getBoolean("succeeded");
                            }
                            if (jObject.has("id"))
                            {
                                testId = jObject.getInt("id");
                            }
                            if (jObject.has("num"))
                            {
                                int num = jObject.getInt("num");
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, "succeeded = '" + succeeded + "', id = '" + testId + "'");
                    }
                    // Outside the null check on purpose of the flow: a measurement event whose
                    // data failed to parse still ends any wait on this flag, with succeeded and
                    // testId unchanged.
                    flagEndOfCalculation = true;
                    break;
            }
        }

        @Override
        public void onComment(String comment) throws Exception
        {
        }


        @Override
        public void onClosed(boolean willReconnect)
        {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Event source is closed");
        }

        @Override
        public void onError(Throwable t)
        {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "onError event: " + t.getMessage());
        }
    }

    @Override
    public void onPause() {
        // Tells KolibriApp that this activity has left the foreground; onResume makes the matching
        // activityResumed call.
        super.onPause();
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        // PinCodeUtils.biometricAccess runs on every resume, after the app has been marked
        // resumed.
        PinCodeUtils.biometricAccess(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, the bulk select and delete controls, the allowance label, the two
        // worker tasks, the upload button and the message handler, in that order. The
        // offline-patient dialog shown part way through can only be clicked after onCreate
        // returns, by which time the executor and createPatientTask exist.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_send_tests);
        this.fabMaterial = (FloatingActionButton)this.findViewById(R.id.fabMaterial);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler_view);
        this.chk_select_all = (CheckBox)this.findViewById(R.id.chk_select_all);
        this.btn_delete_all = (Button)this.findViewById(R.id.btn_delete_all);
        this.context = this;
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter keeps listOfTests itself, so later refills of that list show after
        // notifyDataSetChanged without building a new adapter.
        this.modelUnsentTestAdapter = new ModelUnsentTestAdapter(this.listOfTests);
        this.recyclerView.setAdapter(this.modelUnsentTestAdapter);

        // Select-all sets the selected flag on every row model to match the box.
        this.chk_select_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ActivitySendTests.this.chk_select_all.isChecked()) {
                    Iterator selectIterator = ActivitySendTests.this.listOfTests.iterator();

                    while(selectIterator.hasNext()) {
                        ModelUnsendTest usendTest = (ModelUnsendTest)selectIterator.next();
                        usendTest.setSelected(true);
                    }
                } else {
                    Iterator unselectIterator = ActivitySendTests.this.listOfTests.iterator();

                    while(unselectIterator.hasNext()) {
                        ModelUnsendTest usendTest = (ModelUnsendTest)unselectIterator.next();
                        usendTest.setSelected(false);
                    }
                }

                // The adapter's checked list, which the upload reads, follows the check box too.
                ActivitySendTests.this.modelUnsentTestAdapter.item_list_checked.clear();
                if (ActivitySendTests.this.chk_select_all.isChecked()) ActivitySendTests.this.modelUnsentTestAdapter.item_list_checked.addAll(ActivitySendTests.this.listOfTests);
                ActivitySendTests.this.modelUnsentTestAdapter.notifyDataSetChanged();
            }
        });
        // Bulk delete works only while select-all is checked; otherwise it just shows a snackbar
        // and leaves the queue alone.
        this.btn_delete_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ActivitySendTests.this.chk_select_all.isChecked()) {
                    // Each stored entry goes as the row's delete takes it, and its files with it.
                    for (ModelUnsendTest usendTest : ActivitySendTests.this.listOfTests) {
                        // The adapter's delete removes the row's entry from the stored queue. The
                        // deleteFile calls then remove both files from the app's private files
                        // directory, the same directory readEcgData and readPDataFiles read from.
                        ActivitySendTests.this.modelUnsentTestAdapter.deleteTestForUpload(usendTest, ActivitySendTests.this.context);
                        ActivitySendTests.this.deleteFile(usendTest.getEcgfilename());
                        ActivitySendTests.this.deleteFile(usendTest.getDatafilename());
                    }
                    // The in-memory lists are emptied after the loop rather than inside it, so the
                    // for-each over listOfTests is not disturbed by removals.
                    ActivitySendTests.this.modelUnsentTestAdapter.item_list_checked.clear();
                    ActivitySendTests.this.listOfTests.clear();
                    ActivitySendTests.this.modelUnsentTestAdapter.notifyDataSetChanged();
                    ActivitySendTests.this.chk_select_all.setChecked(false);
                } else {
                    Snackbar.make(view, "Please click on select all check box, to delete all items.", Snackbar.LENGTH_LONG).show();
                }

            }
        });
        Toolbar myToolbar = (Toolbar)this.findViewById(R.id.toolbar1);
        myToolbar.setTitle(this.getString(R.string.menu_upload_tests));
        this.setSupportActionBar(myToolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        // The "l" preferences hold the token, user_type, allowances and account fields; ecgCounter
        // and lang live in the separate "Klbr" preferences.
        this.sharedPreferences = this.getSharedPreferences("l", 0);
        this.availableTestsTV = (TextView)this.findViewById(R.id.user_data);
        this.testsList = (RecyclerView)this.findViewById(R.id.testsList);
        this.testData = new TreeMap();

        this.edik = this.sharedPreferences.edit();
        // With no stored user_type the value is 0, which matches none of the cases of message 1,
        // so leaving the screen then only finishes the activity.
        this.user_type = this.sharedPreferences.getInt("user_type", 0);
        // Builds the rows before the allowance is computed; when nothing is queued at all it shows
        // a toast instead.
        this.needToSendInit();
        this.patientsDataOffline = null;
        // size() is called on the result directly, so LoadOfflinePatients is expected to return an
        // empty map rather than null when there are no offline patients.
        this.patientsDataOffline = ActivityMedicalCard.LoadOfflinePatients(this.context);
        // When offline patients exist, a dialog lists their names and offers to sync them.
        // Confirming shows the wait dialog and runs createPatientTask; cancelling leaves them
        // offline, and their tests are not listed because only positive patient ids become rows.
        if (this.patientsDataOffline.size() > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_stop_test, (ViewGroup)null);
            TextView text = (TextView)dialogView.findViewById(R.id.textView2);
            StringBuilder patientListStr = new StringBuilder();
            Set keySet = this.patientsDataOffline.keySet();
            Iterator offlineIterator = keySet.iterator();

            while(offlineIterator.hasNext()) {
                this.offlineId = (Integer)offlineIterator.next();
                LinkedHashMap patient = (LinkedHashMap)this.patientsDataOffline.get(this.offlineId);
                // Each offline record keeps its form fields under "data", and full_name is read
                // from there for the list.
                patientListStr.append("\n" + ((HashMap)patient.get("data")).get("full_name"));
            }

            text.setText(this.getString(R.string.sync_patient_alert1) + patientListStr.toString() + this.getString(R.string.sync_patient_alert2));
            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton(this.getString(R.string.buton_sync), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivitySendTests.this.dialog = ActivitySendTests.this.showWaitDialog(ActivitySendTests.this.context);
                    ActivitySendTests.this.threadPoolExecutor.submit(ActivitySendTests.this.createPatientTask);
                }
            });

        dialogBuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        this.dialog = dialogBuilder.create();
        this.dialog.show();
    }


    // The allowance decides whether an upload may start. For types other than 4 the free and bonus
    // counts are topped up by what the balance can buy, and for type 4 only free and bonus counts
    // are used.
    this.staff_id = this.sharedPreferences.getInt("staff_id", 0);
        int free_tests_left;
        int bonus;
        int free_patients_left;
        if(this.user_type != 4) {
        free_tests_left = this.sharedPreferences.getInt("free_tests_left", 0);
        bonus = this.sharedPreferences.getInt("bonus_measurement", 0);
        free_tests_left += bonus;
        free_patients_left = this.sharedPreferences.getInt("free_patients_left", 0);
        bonus = this.sharedPreferences.getInt("bonus_patient", 0);
        free_patients_left += bonus;
        double cost_test = KolibriApp.costTest;
        double cost_patient = KolibriApp.costPatient;
        double ballance = KolibriApp.ballance;
        // Integer casts truncate. For example, free_tests_left 3 plus bonus 2, with balance 10.0
        // and costTest 4.0, gives (int)2.5 = 2 and availableTests 7. A cost of 0.0 with a positive
        // balance makes the quotient Infinity, which the cast turns into Integer.MAX_VALUE.
        int patientTests = (int)(ballance / cost_test);
        int patients = (int)(ballance / cost_patient);
        this.availableTests = free_tests_left + patientTests;
        this.availablePatients = free_patients_left + patients;
    } else {
        free_tests_left = this.sharedPreferences.getInt("free_tests_left", 0);
        bonus = this.sharedPreferences.getInt("bonus_measurement", 0);
        this.availableTests = free_tests_left + bonus;
        free_patients_left = this.sharedPreferences.getInt("free_patients_left", 0);
        bonus = this.sharedPreferences.getInt("bonus_patient", 0);
        this.availablePatients = free_patients_left + bonus;
    }

        this.availableTestsTV.setText(this.getString(R.string.sendtest_title1) + " " + this.availableTests + " " + this.getString(R.string.sendtest_title2) + " " + this.availablePatients + " " + this.getString(R.string.sendtest_title3));
        // Upload worker: sends each checked test in turn and waits for its answer before reading
        // the next. It reports progress with message 11 after each waited test and finishes with
        // message 9.
        this.sendTestTask = new Runnable() {
        public void run() {
            ActivitySendTests.this.STOP = false;
            ActivitySendTests.this.flag_connection_broken = false;
            ActivitySendTests.this.token = ActivitySendTests.this.sharedPreferences.getString("token", "");
            // Stopping the earlier queue means requests still waiting in it are no longer
            // dispatched, and the batch starts with a fresh queue.
            if (ActivitySendTests.this.requestQueue != null) {
                ActivitySendTests.this.requestQueue.stop();
            }
            ActivitySendTests.this.requestQueue = Volley.newRequestQueue(ActivitySendTests.this.context);
            uploadCounter = 0;
            // The maximum is the number of checked rows, while the counter only grows on success,
            // so tests that fail or are skipped keep the bar below its end.
            uploadMax = checkedTests.size();

            Iterator iter = checkedTests.iterator();
            while(iter.hasNext()) {
                ModelUnsendTest usendTest = (ModelUnsendTest)iter.next();
                // Checked before a test is read, so after a stop or a broken connection the
                // remaining checked tests stay queued on disk with their files.
                if (ActivitySendTests.this.STOP || ActivitySendTests.this.flag_connection_broken) {
                    break;
                }

                // The data file is decrypted and split on '$'. sendData reads indexes up to 23, so
                // a file with fewer fields throws ArrayIndexOutOfBoundsException; a non-numeric
                // field throws NumberFormatException. Both are caught below as RuntimeException.
                ActivitySendTests.this.testDataArray = ActivitySendTests.readPDataFiles(usendTest.getDatafilename(), ActivitySendTests.this.context);
                ActivitySendTests.this.testToSend.personalData = ActivitySendTests.this.testDataArray;
                ActivitySendTests.this.testToSend.ecgSignal = ActivitySendTests.readEcgData(usendTest.getEcgfilename(), ActivitySendTests.this.context);
                ActivitySendTests.this.testToSend.ecgFileName = usendTest.getEcgfilename();
                ActivitySendTests.this.testToSend.dataFileName = usendTest.getDatafilename();
                ActivitySendTests.this.flag_responseECG = false;

                try {
                    // sendData returns only after its retry loop, about 0.5 s in the normal case
                    // and up to about 21 s when the connection keeps breaking.
                    ActivitySendTests.this.sendData(ActivitySendTests.this.testToSend, usendTest, ActivitySendTests.this.tests);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    continue;
                }

                // wait until the server has answered this test before the next one is read
                long waited = 0;
                // Ends on success, a stop, a broken connection, or after waitingTime. A timeout
                // moves on to the next test with its files and queue entry kept.
                while (!ActivitySendTests.this.flag_responseECG && !ActivitySendTests.this.STOP
                        && !ActivitySendTests.this.flag_connection_broken && waited < ActivitySendTests.this.waitingTime) {
                    try {
                        Thread.sleep((long)ActivitySendTests.this.timer);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    waited += ActivitySendTests.this.timer;
                }

                // Message 11 carries successes in arg1 and the batch size in arg2; for example,
                // with 5 checked tests and the second one failing, it shows 1/5 after the second
                // test.
                Message progress = ActivitySendTests.this.apphandler.obtainMessage(11, uploadCounter, uploadMax);
                ActivitySendTests.this.apphandler.sendMessage(progress);
            }

            // Sent however the loop ended, including after a stop; its handler dismisses the
            // upload dialog and makes the rows and the button usable again.
            ActivitySendTests.this.apphandler.sendEmptyMessage(9);
            }
            };
            // Sync worker: creates each offline patient on the server and waits for its id. It
            // moves that patient's queued tests under the new id, then refreshes the stored
            // patient list and asks the main thread with message 166 to rebuild the rows.
            this.createPatientTask = new Runnable() {
                public void run() {
                    ActivitySendTests.this.STOP = false;
                    ActivitySendTests.this.token = ActivitySendTests.this.sharedPreferences.getString("token", "");
                    if (ActivitySendTests.this.requestQueue != null) {
                        ActivitySendTests.this.requestQueue.stop();
                    }
                    ActivitySendTests.this.requestQueue = Volley.newRequestQueue(ActivitySendTests.this.context);
                    Iterator unsendPatients = ActivitySendTests.this.patientsDataOffline.keySet().iterator();

                    while(unsendPatients.hasNext() && !ActivitySendTests.this.STOP) {
                        ActivitySendTests.this.offlineId = (Integer)unsendPatients.next();
                        LinkedHashMap patientsDataOf = (LinkedHashMap)patientsDataOffline.get(ActivitySendTests.this.offlineId);
                        LinkedHashMap patientsDataOfGen = (LinkedHashMap)patientsDataOf.get("data");
                        // Both are cleared before each request, so the id and flag seen afterwards
                        // belong to this patient and not the previous one.
                        ActivitySendTests.this.created_id = 0;
                        ActivitySendTests.this.flag_response = false;

                        try {
                            // Only IOException and JSONException are caught. A blood_type, race,
                            // rh_factor, weight or height that does not parse throws
                            // NumberFormatException, which ends the task inside the executor's
                            // Future without message 166.
                            ActivitySendTests.this.addPatient(patientsDataOfGen);
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }

                        long waited = 0;
                        // An addPatient error sends message 2307, which sets STOP, so this wait
                        // ends early and the task returns below instead of waiting the full 20000
                        // ms.
                        while (!ActivitySendTests.this.flag_response && !ActivitySendTests.this.STOP && waited < ActivitySendTests.this.waitingTime) {
                            try {
                                Thread.sleep((long)ActivitySendTests.this.timer);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            waited += ActivitySendTests.this.timer;
                        }

                        // the offline tests now belong to the patient id given by the server
                        if (ActivitySendTests.this.created_id > 0) {
                            ActivitySendTests.switchOfflineTestToNormal(ActivitySendTests.this.context, ActivitySendTests.this.user_type,
                                    ActivitySendTests.this.offlineId, String.valueOf(ActivitySendTests.this.created_id), ActivitySendTests.this.user_id);
                        }
                    }

                    // Returning here skips message 166. After message 2307 the wait dialog has
                    // already been dismissed by that handler.
                    if (ActivitySendTests.this.STOP) {
                        return;
                    }

                    // refresh the stored patient list so the moved tests are kept by needToSendInit
                    ActivitySendTests.this.flag_response = false;
                    try {
                        ActivitySendTests.this.patients();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Bounded like the other waits; if the patient list request fails, message 2
                    // closes the wait dialog and the task still sends 166 after the timeout.
                    long waited = 0;
                    while (!ActivitySendTests.this.flag_response && !ActivitySendTests.this.STOP && waited < ActivitySendTests.this.waitingTime) {
                        try {
                            Thread.sleep((long)ActivitySendTests.this.timer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        waited += ActivitySendTests.this.timer;
                    }

                    // Message 166 reruns needToSendInit, so tests now filed under server ids whose
                    // patients are in the refreshed base appear as rows.
                    ActivitySendTests.this.apphandler.sendEmptyMessage(166);
                }
            };
        this.threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.SECONDS, new SynchronousQueue());
        // The upload button checks that something is checked and that the checked count fits the
        // allowance before starting the worker.
        this.fabMaterial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivitySendTests.this.STOP = false;
                // Reads the checked rows as the adapter reports them at the moment of the click,
                // so later changes to the check boxes do not affect a running batch.
                ActivitySendTests.this.checkedTests = ActivitySendTests.this.modelUnsentTestAdapter.getCheckedTests();
                ActivitySendTests.this.checkedTestsNumber = ActivitySendTests.this.checkedTests.size();
                if (ActivitySendTests.this.checkedTestsNumber != 0) {
                    // Only the count of tests is compared with availableTests. For example, with 5
                    // checked and 4 available, a toast is shown and nothing is sent.
                    if (ActivitySendTests.this.checkedTestsNumber <= ActivitySendTests.this.availableTests) {
                        Iterator checkedIterator = ActivitySendTests.this.checkedTests.iterator();
                        ArrayList unsendtest = new ArrayList();

                        while(checkedIterator.hasNext()) {
                            ModelUnsendTest item = (ModelUnsendTest) checkedIterator.next();
                            // Gathers the distinct negative patient ids among the checked rows.
                            // The single & evaluates both sides, which has no side effect here.
                            if (item.getPatientId() < 0 & (!unsendtest.contains(item.getPatientId()))) {
                                unsendtest.add(item.getPatientId());
                            }
                        }

                        // Message 8 is posted before the submit. It disables the rows and the
                        // button and shows the upload dialog on the main thread while the worker
                        // starts.
                        ActivitySendTests.this.apphandler.sendEmptyMessage(8);
                        ActivitySendTests.this.threadPoolExecutor.submit(ActivitySendTests.this.sendTestTask);
                    } else {
                        Toast.makeText(ActivitySendTests.this.context, R.string.balance_low_nofree_tests_toast, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(ActivitySendTests.this.context, "You didnt check any test", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Created on the main thread in onCreate, so every message is handled there; workers and
        // Volley listeners change the screen only by posting these codes. Every case returns
        // false, and unknown codes are ignored.
        this.apphandler = new Handler(new Handler.Callback() {

            @RequiresApi(api = Build.VERSION_CODES.Q)
        public boolean handleMessage(@NonNull Message msg) {
            Intent i;
            switch(msg.what) {
                // Leaves for the start screen that fits the account type: type 2 goes to the main
                // menu, type 3 to the doctor menu and type 4 to the patient list. Any other type
                // only finishes.
                case 1:
                    switch (user_type) {
                        case 2:
                            i = new Intent(ActivitySendTests.this, ActivityMainMenu.class);
                            break;
                        case 3:
                            i = new Intent(ActivitySendTests.this, ActivityMainMenuDoc.class);
                            break;
                        case 4:
                            i = new Intent(ActivitySendTests.this, ActivityPatientList.class);
                            break;
                        default:
                            i = null;
                    }
                    if (i != null) {
                        ActivitySendTests.this.startActivity(i);
                    }
                    ActivitySendTests.this.finish();
                    return false;
                // Generic failure from patient creation or the patient list: a toast, then the
                // wait dialog is closed if it is showing.
                case 2:
                    String message = ActivitySendTests.this.context.getString(R.string.error_toast);
                    Toast.makeText(ActivitySendTests.this.context, message, Toast.LENGTH_SHORT).show();

                    if (ActivitySendTests.this.dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }

                    return false;
                // Sent by addPatient on status 402: a balance toast, and the wait dialog closes.
                case 3:
                    message = ActivitySendTests.this.context.getString(R.string.balance_low_add_patient_toast);
                    Toast.makeText(ActivitySendTests.this.context, message, Toast.LENGTH_LONG).show();

                    if (ActivitySendTests.this.dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }

                    return false;
                case 7:
                    ActivitySendTests.this.needToSendInit();
                    return false;
                // Start of an upload. The cached progress views are cleared so message 11 looks
                // them up again in the dialog created here.
                case 8:
                    ActivitySendTests.this.modelUnsentTestAdapter.setItemsEnable(false);
                    ActivitySendTests.this.modelUnsentTestAdapter.notifyDataSetChanged();
                    ActivitySendTests.this.fabMaterial.setClickable(false);
                    ActivitySendTests.this.uploadProgressText = null;
                    ActivitySendTests.this.uploadProgressBar = null;
                    ActivitySendTests.this.dialogUpload = ActivitySendTests.this.showUploadDialog(ActivitySendTests.this.context, ActivitySendTests.this.counter, ActivitySendTests.this.max);
                    return false;
                // End of a batch. stopUpload sets STOP and stops the queue. The counters reset,
                // the rows become usable again, the checked set is cleared and the adapter is
                // rebound so the list redraws.
                case 9:
                    ActivitySendTests.this.fabMaterial.setClickable(true);
                    ActivitySendTests.this.stopUpload();
                    ActivitySendTests.this.max = 0;
                    ActivitySendTests.this.counter = 0;
                    if (ActivitySendTests.this.flag_connection_broken) {
                        try {
                            // Sleeps on the main thread for 100 ms when the batch ended on a
                            // broken connection; the button was already made clickable above.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ActivitySendTests.this.fabMaterial.setClickable(true);
                    }
                    ActivitySendTests.this.testsList.suppressLayout(false);
                    ActivitySendTests.this.modelUnsentTestAdapter.setItemsEnable(true);
                    ActivitySendTests.this.modelUnsentTestAdapter.cleanCheckedTests();
                    ActivitySendTests.this.recyclerView.setAdapter(ActivitySendTests.this.modelUnsentTestAdapter);
                    ActivitySendTests.this.modelUnsentTestAdapter.notifyDataSetChanged();
                    ActivitySendTests.this.dialogUpload.dismiss();
                    ActivitySendTests.this.dialogUpload = null;
                    return false;
                // One successful upload lowers the shown test allowance by one. The server values
                // are not fetched again here.
                case 10:
                    ActivitySendTests.this.availableTests--;
                    ActivitySendTests.this.availableTestsTV.setText(getResources().getString(R.string.sendtest_title1)+ " " + ActivitySendTests.this.availableTests + " " + getResources().getString(R.string.sendtest_title2) + "  " + ActivitySendTests.this.availablePatients +  " " + getResources().getString(R.string.sendtest_title3));
                    return false;
                // Progress update from the worker. A new upload dialog is created if none exists,
                // and its bar and text are looked up once and reused for later updates.
                case 11:
                    ActivitySendTests.this.counter = msg.arg1;
                    ActivitySendTests.this.max = msg.arg2;
                    if (dialogUpload == null) {
                        dialogUpload = showUploadDialog(context, counter, max);
                        ActivitySendTests.this.uploadProgressBar = null;
                        ActivitySendTests.this.uploadProgressText = null;
                    }
                    if (ActivitySendTests.this.dialogUpload.isShowing()) {
                        if (ActivitySendTests.this.uploadProgressBar == null) {
                            ActivitySendTests.this.uploadProgressBar = (ProgressBar)ActivitySendTests.this.dialogUpload.findViewById(R.id.uploadProgressBar);
                            ActivitySendTests.this.uploadProgressBar.setMax(ActivitySendTests.this.max);
                            ActivitySendTests.this.uploadProgressBar.setProgress(ActivitySendTests.this.counter);
                        } else {
                            ActivitySendTests.this.uploadProgressBar.setMax(ActivitySendTests.this.max);
                            ActivitySendTests.this.uploadProgressBar.setProgress(ActivitySendTests.this.counter);
                        }
                        if (ActivitySendTests.this.uploadProgressText == null) {
                            ActivitySendTests.this.uploadProgressText = (TextView)ActivitySendTests.this.dialogUpload.findViewById(R.id.uploadProgressText);
                            ActivitySendTests.this.uploadProgressText.setText(ActivitySendTests.this.counter + "/" + ActivitySendTests.this.max);
                        } else {
                            ActivitySendTests.this.uploadProgressText.setText(ActivitySendTests.this.counter + "/" + ActivitySendTests.this.max);
                        }
                    }

                    return false;
                // Same end-of-batch cleanup as message 9, except the adapter is only notified and
                // not set on the list again.
                case 12:
                    ActivitySendTests.this.fabMaterial.setClickable(true);
                    ActivitySendTests.this.stopUpload();
                    ActivitySendTests.this.max = 0;
                    ActivitySendTests.this.counter = 0;
                    if (ActivitySendTests.this.flag_connection_broken) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ActivitySendTests.this.fabMaterial.setClickable(true);
                    }
                    ActivitySendTests.this.testsList.suppressLayout(false);
                    ActivitySendTests.this.modelUnsentTestAdapter.setItemsEnable(true);
                    ActivitySendTests.this.modelUnsentTestAdapter.cleanCheckedTests();
                    ActivitySendTests.this.modelUnsentTestAdapter.notifyDataSetChanged();
                    ActivitySendTests.this.dialogUpload.dismiss();
                    ActivitySendTests.this.dialogUpload = null;

                    return false;
                // Sent after each patient created by addPatient; lowers the shown patient
                // allowance by one.
                case 13:
                    ActivitySendTests.this.availablePatients--;
                    ActivitySendTests.this.availableTestsTV.setText(getResources().getString(R.string.sendtest_title1)+ " "
                            + ActivitySendTests.this.availableTests + getResources().getString(R.string.sendtest_title2) + " " + ActivitySendTests.this.availablePatients + " " + getResources().getString(R.string.sendtest_title3));
                    return false;
                // Sent by addPatient when the server answers 422: a toast about the patient
                // allowance, and the wait dialog closes.
                case 44:
                    String message3 = ActivitySendTests.this.context.getString(R.string.balance_low_nofree_add_patient_toast);
                    Toast.makeText(ActivitySendTests.this, message3, Toast.LENGTH_SHORT).show();

                    if (dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    return false;
                // End of the offline sync. The rows are rebuilt from the stored queue and the
                // refreshed patient base, the same adapter is swapped back in so its views are
                // recreated, and the wait dialog closes.
                case 166:
                    ActivitySendTests.this.needToSendInit();
                        ActivitySendTests.this.recyclerView.swapAdapter(ActivitySendTests.this.modelUnsentTestAdapter, true);
                        modelUnsentTestAdapter = (ModelUnsentTestAdapter) ActivitySendTests.this.recyclerView.getAdapter();
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return false;
                // Sent by sendData on status 402; shows the no-free-tests toast without stopping
                // the batch.
                case 402:
                    Toast.makeText(ActivitySendTests.this.context, R.string.balance_low_nofree_tests_toast, Toast.LENGTH_LONG).show();
                    if (dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    return false;
                // Sent by sendData on status 422; the toast text is fixed and does not include the
                // server's body.
                case 1058:
                    String output = "Error " + "422";
                    Toast.makeText(ActivitySendTests.this.context, output, Toast.LENGTH_SHORT).show();
                    return false;
                // Shows the wait dialog.
                case 579:
                    ActivitySendTests.this.dialog = ActivitySendTests.this.showWaitDialog(ActivitySendTests.this.context);
                    return false;
                // msg.obj is the ModelUnsendTest whose upload succeeded; its row is removed from
                // the adapter.
                case 666:
                    ActivitySendTests.this.modelUnsentTestAdapter.deleteItem((ModelUnsendTest)msg.obj);
                    Toast.makeText(ActivitySendTests.this.context, R.string.test_send_success, Toast.LENGTH_SHORT).show();
                    return false;
                // Sent by sendData each time it resends a request after a broken connection.
                case 789:
                    Toast.makeText(ActivitySendTests.this.context, R.string.unable_to_send, Toast.LENGTH_SHORT).show();
                    return false;
                // Shared failure code of several listeners. Besides the toast it calls stopUpload,
                // which sets STOP, so a running upload batch ends after the current test.
                case 2306:
                    Toast.makeText(ActivitySendTests.this, R.string.error_toast, Toast.LENGTH_LONG).show();
                    if(dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    ActivitySendTests.this.stopUpload();
                    return false;
                // Sent by addPatient after any error. It sets STOP and stops the queue without
                // touching the upload dialog, which ends createPatientTask's current wait.
                case 2307:
                    Toast.makeText(ActivitySendTests.this, R.string.error_toast, Toast.LENGTH_LONG).show();
                    if(dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    if(ActivitySendTests.this.dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    STOP = true;
                    SSEdisconnect();
                    if(requestQueue != null) {
                        requestQueue.stop();
                    }
                    return false;
                // Sent by sendData on status 409. It offers either returning, which stops the
                // upload, or opening KolibriApp.domain in a browser and finishing; the upload is
                // stopped in both cases.
                case 2309:
                    if(dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivitySendTests.this);
                    LayoutInflater inflater = ActivitySendTests.this.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_somnenie, (ViewGroup)null);
                    dialogBuilder.setView(dialogView);
                    dialogBuilder.setMessage(R.string.message_sub_expired);
                    dialogBuilder.setNegativeButton(R.string.to_menu, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivitySendTests.this.stopUpload();
                            dialog.cancel();
                        }
                    });
                    dialogBuilder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent browserIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(KolibriApp.domain));
                            ActivitySendTests.this.startActivity(browserIntent);
                            dialog.cancel();
                            ActivitySendTests.this.finish();
                        }
                    });
                    ActivitySendTests.this.dialog = dialogBuilder.create();
                    ActivitySendTests.this.dialog.show();
                    ActivitySendTests.this.stopUpload();
                    return false;
                // Sent by sendData on status 400: the blocked-account toast, and the upload stops.
                case 2323:
                    Toast.makeText(ActivitySendTests.this.context, R.string.blocked_account_message, Toast.LENGTH_LONG).show();
                    if(dialog != null && ActivitySendTests.this.dialog.isShowing()) {
                        ActivitySendTests.this.dialog.dismiss();
                    }
                    ActivitySendTests.this.stopUpload();
                    return false;
            }
            return false;
        }
        });
    }

    /**
     * Closes eventSource if one is set and drops the handler; stopUpload and message 2307 both
     * call it.
     */
    public void SSEdisconnect()
    {
        if(eventSource != null)
        {
            eventSource.close();
        }
        sseHandler = null;
    }


    /**
     * Fetches the account record and copies its fields into the "l" preferences and into an
     * encrypted user.data file. Type 4 reads the staff endpoint and takes the first item, and
     * every other type reads /api/user/ followed by user_id.
     */
    public void user() {
        String apiUrl;
        if(this.user_type != 4) {
            apiUrl = KolibriApp.domain + "/api/user/" + this.user_id;
        } else {
            apiUrl = KolibriApp.domain + "/api/medical_staff/";
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(0, apiUrl, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                response.toString();
                ActivitySendTests.this.flag_connection_broken = false;
                // Java matches cases regardless of their order, so the default branch written
                // first serves type 2 and any type other than 3 and 4.
                switch(ActivitySendTests.this.user_type) {
                    default:
                        try {
                            String val = (new Timestamp((new Date()).getTime())).toString();
                            int i_d = response.getInt("_id");
                            int _self_patient = response.getInt("_self_patient");
                            boolean activated = response.getBoolean("activated");
                            boolean block = false;
                            // For a JSON null org.json's getString returns the text "null", so
                            // block keeps false when the server sends null.
                            if (!response.getString("block").equals("null")) {
                                block = response.getBoolean("block");
                            }

                            String balance = response.getString("balance");
                            int exist_patient = response.getInt("exist_patient");
                            int failed_tests = response.getInt("failed_tests");
                            int free_patients = 0;
                            // get returns JSONObject.NULL for a JSON null, and that object equals
                            // null, so the count stays 0. A key that is missing entirely throws
                            // JSONException and abandons the whole branch, storing nothing.
                            if (!response.get("free_patients").equals((Object)null)) {
                                free_patients = response.getInt("free_patients");
                            }

                            int free_patients_left = response.getInt("free_patients_left");
                            int free_tests = 0;
                            if (!response.get("free_tests").equals((Object)null)) {
                                free_tests = response.getInt("free_tests");
                            }

                            int free_tests_left = response.getInt("free_tests_left");
                            int bonus_measurement = response.getInt("bonus_measurement");
                            String full_name = response.getString("full_name");
                            String email = response.getString("login_email");
                            if (!response.getString("sex").equals("null")) {
                                String spol = response.getString("sex");
                            }

                            int successful_test = response.getInt("successful_test");
                            ActivitySendTests.this.edik.putInt("failed_tests", failed_tests);
                            ActivitySendTests.this.edik.putInt("user_type", ActivitySendTests.this.user_type);
                            ActivitySendTests.this.edik.putBoolean("activated", activated);
                            ActivitySendTests.this.edik.putBoolean("block", block);
                            ActivitySendTests.this.edik.putString("balance", balance);
                            ActivitySendTests.this.edik.putInt("exist_patient", exist_patient);
                            ActivitySendTests.this.edik.putInt("free_patients", free_patients);
                            ActivitySendTests.this.edik.putInt("free_patients_left", free_patients_left);
                            ActivitySendTests.this.edik.putInt("free_tests", free_tests);
                            ActivitySendTests.this.edik.putInt("free_tests_left", free_tests_left);
                            ActivitySendTests.this.edik.putString("full_name", full_name);
                            ActivitySendTests.this.edik.putInt("successful_test", successful_test);
                            ActivitySendTests.this.edik.putString("pat_name", full_name);
                            ActivitySendTests.this.edik.putInt("bonus_measurement", bonus_measurement);
                            ActivitySendTests.this.edik.putInt("_self_patient", _self_patient);
                            // Written together with commit, which saves synchronously, before the
                            // raw response is written to user.data.
                            ActivitySendTests.this.edik.commit();
                            File fdir = new File(ActivitySendTests.this.context.getFilesDir(), "");
                            fdir.mkdir();
                            // The old file is deleted and rewritten with the whole response before
                            // encryptFile runs. A JSONException anywhere earlier in the branch
                            // skips both the preferences and the file.
                            File file = new File(ActivitySendTests.this.context.getFilesDir(), "user.data");
                            if (file.exists()) {
                                file.delete();
                            }

                            try {
                                OutputStream fOut = new FileOutputStream(file);
                                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                                osw.write(response.toString());
                                osw.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            KolibriApp.cryptoUtils.encryptFile(file, ActivitySendTests.this.context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            String timestamp_c = (new Timestamp((new Date()).getTime())).toString();
                            int id_c = response.getInt("_id");
                            int _self_patient_c = response.getInt("_self_patient");
                            boolean activated_c = response.getBoolean("activated");
                            boolean block_c = false;
                            if (!response.get("block").equals((Object)null)) {
                                block_c = response.getBoolean("block");
                            }

                            String balance_c = response.getString("balance");
                            int exist_patient_c = response.getInt("exist_patient");
                            int failed_tests_c = response.getInt("failed_tests");
                            int free_patients_c = 0;
                            if (!response.get("free_patients").equals((Object)null)) {
                                free_patients_c = response.getInt("free_patients");
                            }

                            int freePatientsLeft_c = response.getInt("free_patients_left");
                            int free_staff_c = 0;
                            if (!response.get("free_staff").equals((Object)null)) {
                                free_staff_c = response.getInt("free_staff");
                            }

                            int free_staff_left_c = response.getInt("free_staff_left");
                            int freeTest_c = 0;
                            if (!response.get("free_tests").equals((Object)null)) {
                                freeTest_c = response.getInt("free_tests");
                            }

                            int freeTestLeft_c = response.getInt("free_tests_left");
                            String full_name_c = response.getString("full_name");
                            String email_c = response.getString("login_email");
                            int unviewed_measurements_c = response.getInt("unviewed_measurements");
                            int exist_staff_c = response.getInt("exist_staff");
                            if (!response.getString("sex").equals("null")) {
                                String spol_c = response.getString("sex");
                            }

                            int bonus_measurement = response.getInt("bonus_measurement");
                            int bonus_patient = response.getInt("bonus_patient");
                            int bonus_staff = response.getInt("bonus_staff");
                            int successful_test_c = response.getInt("successful_test");
                            ActivitySendTests.this.edik.putInt("free_staff", free_staff_c);
                            ActivitySendTests.this.edik.putInt("free_staff_left", free_staff_left_c);
                            ActivitySendTests.this.edik.putInt("user_type", ActivitySendTests.this.user_type);
                            ActivitySendTests.this.edik.putBoolean("activated", activated_c);
                            ActivitySendTests.this.edik.putBoolean("block", block_c);
                            ActivitySendTests.this.edik.putString("balance", balance_c);
                            ActivitySendTests.this.edik.putInt("exist_patient", exist_patient_c);
                            ActivitySendTests.this.edik.putInt("free_patients", free_patients_c);
                            ActivitySendTests.this.edik.putInt("free_patients_left", freePatientsLeft_c);
                            ActivitySendTests.this.edik.putInt("free_tests", freeTest_c);
                            ActivitySendTests.this.edik.putInt("free_tests_left", freeTestLeft_c);
                            ActivitySendTests.this.edik.putString("full_name", full_name_c);
                            ActivitySendTests.this.edik.putInt("successful_test", successful_test_c);
                            ActivitySendTests.this.edik.putInt("unviewed_measurements", unviewed_measurements_c);
                            ActivitySendTests.this.edik.putInt("exist_staff", exist_staff_c);
                            ActivitySendTests.this.edik.putInt("bonus_patient", bonus_patient);
                            ActivitySendTests.this.edik.putInt("bonus_measurement", bonus_measurement);
                            ActivitySendTests.this.edik.putInt("bonus_staff", bonus_staff);
                            ActivitySendTests.this.edik.putInt("_self_patient", _self_patient_c);
                            ActivitySendTests.this.edik.commit();
                            File fdir = new File(ActivitySendTests.this.context.getFilesDir(), "");
                            fdir.mkdir();
                            File file = new File(ActivitySendTests.this.context.getFilesDir(), "user.data");
                            if (file.exists()) {
                                file.delete();
                            }

                            try {
                                OutputStream fOut = new FileOutputStream(file);
                                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                                osw.write(response.toString());
                                osw.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            KolibriApp.cryptoUtils.encryptFile(file, ActivitySendTests.this.context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            // Staff responses are lists; only the first item is read, and an empty
                            // list throws JSONException so nothing is stored.
                            JSONArray jsonArray = response.getJSONArray("_items");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            int staffId = jsonObject.getInt("_id");
                            int failedTest = jsonObject.getInt("failed_tests");
                            int free_patients = 0;
                            if (!jsonObject.get("free_patients").equals((Object)null)) {
                                free_patients = jsonObject.getInt("free_patients");
                            }

                            int free_tests = 0;
                            if (!jsonObject.get("free_tests").equals((Object)null)) {
                                free_tests = jsonObject.getInt("free_tests");
                            }

                            boolean block = false;
                            // has() is checked first because a staff record may have no "block" at
                            // all; a missing or null value keeps block false.
                            if (jsonObject.has("block") && !jsonObject.get("block").equals((Object)null)) {
                                block = jsonObject.getBoolean("block");
                            }

                            int bonus_measurement = jsonObject.getInt("bonus_measurement");
                            int bonus_patient = jsonObject.getInt("bonus_patient");
                            int free_tests_left = jsonObject.getInt("free_tests_left");
                            String user_name = jsonObject.getString("full_name");
                            String email = jsonObject.getString("login_email");
                            String etag = jsonObject.getString("_etag");
                            // A null sex is stored as "male".
                            String spol = "male";
                            if (!jsonObject.getString("sex").equals("null")) {
                                spol = jsonObject.getString("sex");
                            }

                            String phone_s = jsonObject.getString("phone");
                            String test_units = jsonObject.getString("test_units");
                            String language = jsonObject.getString("language");
                            int exist_patient = jsonObject.getInt("exist_patient");
                            int successful_test_c = jsonObject.getInt("successful_test");
                            ActivitySendTests.this.edik.putBoolean("block", block);
                            ActivitySendTests.this.edik.putInt("staff_id", staffId);
                            ActivitySendTests.this.edik.putString("staff_etag", etag);
                            ActivitySendTests.this.edik.putInt("free_patients", free_patients);
                            ActivitySendTests.this.edik.putInt("exist_patient", exist_patient);
                            ActivitySendTests.this.edik.putInt("user_type", ActivitySendTests.this.user_type);
                            ActivitySendTests.this.edik.putInt("free_tests", free_tests);
                            ActivitySendTests.this.edik.putInt("failed_tests", failedTest);
                            ActivitySendTests.this.edik.putInt("free_tests_left", free_tests_left);
                            ActivitySendTests.this.edik.putString("full_name", user_name);
                            ActivitySendTests.this.edik.putInt("successful_test", successful_test_c);
                            ActivitySendTests.this.edik.putString("language", language);
                            ActivitySendTests.this.edik.putInt("bonus_patient", bonus_patient);
                            ActivitySendTests.this.edik.putInt("bonus_measurement", bonus_measurement);
                            ActivitySendTests.this.edik.commit();
                            File fdir = new File(ActivitySendTests.this.context.getFilesDir(), "");
                            fdir.mkdir();
                            File file = new File(ActivitySendTests.this.context.getFilesDir(), "user.data");
                            if (file.exists()) {
                                file.delete();
                            }

                            try {
                                OutputStream fOut = new FileOutputStream(file);
                                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                                osw.write(response.toString());
                                osw.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            KolibriApp.cryptoUtils.encryptFile(file, ActivitySendTests.this.context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }

                // Raised after any branch, even one that stopped on a JSONException, so a waiting
                // loop treats any successful HTTP answer as done.
                ActivitySendTests.this.flag_responseECG = true;

            }
        }, new Response.ErrorListener() {
            // Any failure, with or without a body, sends message 2306 and marks the connection
            // broken.
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    switch(networkResponse.statusCode) {
                        case 422:
                            String json = new String(networkResponse.data);
                    }
                }

                ActivitySendTests.this.apphandler.sendEmptyMessage(2306);
                ActivitySendTests.this.flag_connection_broken = true;
            }
        }) {

            // The token field is read each time headers are built, so the value set by the running
            // task is sent.
            public Map<String, String> getHeaders() {
                HashMap headers = new HashMap();
                headers.put("Authorization", "Bearer " + ActivitySendTests.this.token);
                return headers;
            }
        };
        // Responses are never served from cache, and the shared retry policy of KolibriApp
        // applies.
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
        this.requestQueue.add(jsObjRequest);
    }

    /**
     * Fetches up to 1000 patients not marked deleted, sorted by name. It stores them as a
     * serialized map keyed by id in an encrypted patients.data file and sets flag_response only
     * when that has been done.
     */
    public void patients() throws IOException {
        String apiUrl = KolibriApp.domain + "/api/patient"
                + "?max_results=1000&where=_deleted==false&sort=full_name";
        Request jsObjRequest = new JsonObjectRequest(0, apiUrl, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                response.toString();

                try {
                    LinkedHashMap patientsMap = new LinkedHashMap();
                    int i_d = 0;
                    LinkedHashMap patientDataPart1 = new LinkedHashMap();
                    LinkedHashMap patientDataPart2 = new LinkedHashMap();
                    LinkedHashMap historyOfMeasurements = new LinkedHashMap();
                    LinkedHashMap syncData = new LinkedHashMap();
                    JSONArray jsonArray = response.getJSONArray("_items");
                    JSONObject jsonObject = null;

                    // Each item becomes a "data" map of all its fields as strings plus a
                    // "lastsync" text. The item is wrapped with "sync" and "history" maps and
                    // filed under its "_id".
                    for(int i = 0; i < jsonArray.length(); ++i) {
                        jsonObject = jsonArray.getJSONObject(i);
                        Iterator keyIterator = jsonObject.keys();

                        while(keyIterator.hasNext()) {
                            String key = keyIterator.next().toString();
                            if (key.equals("_id")) {
                                i_d = jsonObject.getInt(key);
                            }

                            // Every value is kept as its string form, so numbers and booleans read
                            // back later as strings; only _id is also parsed to an int for the
                            // key.
                            patientDataPart1.put(key, jsonObject.getString(key));
                        }

                        patientDataPart1.put("lastsync", (new Timestamp((new Date()).getTime())).toString());
                        patientDataPart2.put("data", patientDataPart1);
                        // syncData and historyOfMeasurements are created once before the loop, so
                        // all patients share the same two maps, and "sync" ends with the time of
                        // the last pass.
                        syncData.put("lastsync", new Timestamp((new Date()).getTime()));
                        patientDataPart2.put("sync", syncData);
                        patientDataPart2.put("history", historyOfMeasurements);
                        patientsMap.put(i_d, patientDataPart2);
                        // New maps for the next item, so each patient keeps its own data.
                        patientDataPart1 = new LinkedHashMap();
                        patientDataPart2 = new LinkedHashMap();
                    }

                    File fdir = new File(ActivitySendTests.this.context.getFilesDir(), "");
                    fdir.mkdir();
                    File file = new File(ActivitySendTests.this.context.getFilesDir(), "patients.data");
                    if (file.exists()) {
                        file.delete();
                    }

                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                        oos.writeObject(patientsMap);
                        oos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    KolibriApp.cryptoUtils.encryptFile(file, ActivitySendTests.this.context);
                    ActivitySendTests.this.flag_response = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String json;
                    // Statuses 400, 406, 422, 500 and 502, and errors without a body, send message
                    // 2. Other statuses with a body send nothing, leaving the caller to wait out
                    // its bound.
                    switch(networkResponse.statusCode) {
                        case 400:
                        case 406:
                        case 500:
                        case 502:
                            ActivitySendTests.this.apphandler.sendEmptyMessage(2);
                            return;
                        case 422:
                            json = new String(networkResponse.data);
                            ActivitySendTests.this.apphandler.sendEmptyMessage(2);
                            return;
                        default:
                    }
                } else {
                    ActivitySendTests.this.apphandler.sendEmptyMessage(2);
                }

            }
        }) {

            // The token is read from preferences when the headers are built, not when the request
            // is created.
            public Map<String, String> getHeaders() {
                HashMap headers = new HashMap();
                StringBuilder sb = (new StringBuilder()).append("Bearer ");
                String token = ActivitySendTests.this.sharedPreferences.getString("token", "");
                headers.put("Authorization", sb.append(token).toString());
                return headers;
            }
        };
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
        this.requestQueue.add(jsObjRequest);
    }


    /**
     * Rebuilds listOfTests from the stored queue. Only the first user-type entry and its first
     * user id are used. Positive patient ids no longer in the local patient base are removed from
     * the queue, and every test of a known positive patient becomes a row.
     */
    public void needToSendInit() {
        boolean warn = false;
        if(this.listOfTests != null) {
            this.listOfTests.clear();
        } else {
            this.listOfTests = new ArrayList();
        }

        this.patientsData = null;
        this.patientsData = ActivityStaff.LoadPatients(this.context);
        this.needToSend = null;
        LinkedHashMap users = BluetoothModule.needToSendRead(this.context);
        this.needToSend = users;
        if(users != null) {
            // next() on an empty stored map throws NoSuchElementException, so a non-null queue is
            // expected to hold at least one user type and one user id.
            this.entry = (Map.Entry)this.needToSend.entrySet().iterator().next();
            this.needToSend = (LinkedHashMap)this.entry.getValue();
            this.entry = (Map.Entry)this.needToSend.entrySet().iterator().next();
            this.user_id = (String)this.entry.getKey();
            this.patients = (LinkedHashMap)this.entry.getValue();
            this.patientsId = this.patients.keySet().iterator();
            SharedPreferences sharedPreferences = this.getSharedPreferences("Klbr", 0);
            int ecgCounter = sharedPreferences.getInt("ecgCounter", 0);

            while(this.patientsId.hasNext()) {
                int patientNeedToSend = (Integer)this.patientsId.next();
                // Example: with queued patients 5 and -2 and only 7 in the local base, 5 is
                // dropped from the stored queue with all its tests, while the negative id -2 is
                // kept.
                if(patientNeedToSend > 0 && (!this.patientsData.containsKey(patientNeedToSend))) {
                    deleteTestForUploadOfPatient(this.context, this.user_type, this.user_id, patientNeedToSend);
                    warn = true;
                    // ecgCounter is lowered once per dropped patient, however many tests that
                    // patient had queued.
                    --ecgCounter;
                }
            }

            sharedPreferences.edit().putInt("ecgCounter", ecgCounter).commit();
            if(warn) {
                // Read again after deletions so patients reflects the queue as it was saved.
                this.needToSend = BluetoothModule.needToSendRead(this.context);
                this.entry = (Map.Entry)this.needToSend.entrySet().iterator().next();
                this.needToSend = (LinkedHashMap)this.entry.getValue();
                this.entry = (Map.Entry)this.needToSend.entrySet().iterator().next();
                this.user_id = (String)this.entry.getKey();
                this.patients = (LinkedHashMap)this.entry.getValue();
            }

            this.patientsId = this.patients.keySet().iterator();

            while(this.patientsId.hasNext()) {
                Integer patientIdI = (Integer)this.patientsId.next();
                this.patientId = patientIdI.intValue();
                // Only positive patient ids are turned into rows.
                if(this.patientId > 0) {
                    this.tests = (LinkedHashMap)this.patients.get(this.patientId);
                    this.testsIterator = this.tests.keySet().iterator();

                    while(this.testsIterator.hasNext()) {
                        Integer testQueueNumberI = (Integer)this.testsIterator.next();
                        this.testQueueNumber = testQueueNumberI.intValue();
                        if(this.testDataArray == null) {
                            this.testDataArray = new String[5];
                        }

                        this.testDataArray[0] = "" + this.patientId;
                        this.testDataArray[1] = (String)((HashMap)this.tests.get(this.testQueueNumber)).get("time");
                        // Names join user_id, patient id, kind and queue number without
                        // separators; user "12", patient 7 and queue number 3 give "127data3.dt"
                        // and "127ecg3.inp".
                        this.testDataArray[2] = this.user_id + this.patientId + "data" + this.testQueueNumber + ".dt";
                        String ecgFileName = this.user_id + this.patientId + "ecg" + this.testQueueNumber + ".inp";
                        this.testData.put(ecgFileName, this.testDataArray);
                        // A test whose patient is missing from the base gets no row, and its array
                        // is left to be overwritten by the next test.
                        if(this.patientsData.containsKey(this.patientId)) {
                            LinkedHashMap itemRead = (LinkedHashMap)this.patientsData.get(this.patientId);
                            LinkedHashMap patient = (LinkedHashMap)itemRead.get("data");
                            String patientFullName = (String)patient.get("full_name");
                            String patientAge = (String)patient.get("age");
                            String patientSex = (String)patient.get("sex");
                            ModelUnsendTest unsendTest = new ModelUnsendTest(patientFullName, patientAge, patientSex, this.testDataArray[1], false, this.user_id, this.patientId, this.user_type, this.testDataArray[2], ecgFileName, this.testQueueNumber);
                            this.listOfTests.add(unsendTest);
                            // Cleared so the next test gets a new array and the one just put in
                            // testData keeps this test's values.
                            this.testDataArray = null;
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.test_send_no_tests), Toast.LENGTH_SHORT).show();
        }
    }

    static
    {
        // The only place initMarker is set: a static final field without an initializer takes its
        // value here.
        initMarker = 0;
    }

    /**
     * Removes one patient and all its queued tests from the stored queue and saves the whole
     * structure again. The test files are not touched. The user type and user id must exist in the
     * queue.
     */
    public static void deleteTestForUploadOfPatient(Context ctxt, int user_type, String user_id, int patientId) {
        LinkedHashMap stored = BluetoothModule.needToSendRead(ctxt);
        LinkedHashMap user = (LinkedHashMap)stored.get(user_type);
        LinkedHashMap patients = (LinkedHashMap)user.get(user_id);
        // patientId is boxed to Integer, matching the Integer keys the queue uses.
        if(patients.containsKey(patientId)) {
            patients.remove(patientId);
        }

        user.put(user_id, patients);
        stored.put(user_type, user);
        BluetoothModule.needToSendSave(stored, ctxt);
    }

    /**
     * Finds the stored test whose "time" equals field 9 of the uploaded data, the value sendData
     * sends as timestamp_without_time_zone. It removes the first match, saves the queue and
     * returns false in every case.
     */
    public static boolean deleteTestForUpload(ActivitySendTests.TestToSend testToSend, ModelUnsendTest usendTest, Context context, int user_type, String user_id) {
        LinkedHashMap stored = BluetoothModule.needToSendRead(context);
        LinkedHashMap user = (LinkedHashMap)stored.get(user_type);
        LinkedHashMap patients = (LinkedHashMap)user.get(user_id);
        LinkedHashMap tests = (LinkedHashMap)patients.get(usendTest.getPatientId());
        String[] testDataArray1 = testToSend.personalData;
        Iterator test = tests.keySet().iterator();

        while(test.hasNext()) {
            int key = (Integer)test.next();
            if(((HashMap)tests.get(key)).get("time").equals(testDataArray1[9])) {
                // The break right after removing from the map keeps the keySet iterator from being
                // advanced over a map it no longer matches, which would throw
                // ConcurrentModificationException.
                tests.remove(key);
                break;
            }
        }

        patients.put(usendTest.getPatientId(), tests);
        user.put(user_id, patients);
        stored.put(user_type, user);
        BluetoothModule.needToSendSave(stored, context);
        return false;
    }

    /**
     * Deletes every queued test file of a patient, drops the patient from the stored queue and
     * from the offline patient base, and returns true. The offline base is updated even when the
     * queue holds nothing for the patient.
     */
    public static boolean deleteOfflinePatientAndTests(Context context, int userType, Integer patientId, String userId) {
        File patientData = null;
        LinkedHashMap test = null;
        LinkedHashMap patients = null;
        LinkedHashMap users = BluetoothModule.needToSendRead(context);
        if(users != null) {
            LinkedHashMap patientsInfo = (LinkedHashMap)users.get(userType);
            patients = (LinkedHashMap)patientsInfo.get(userId);
            LinkedHashMap patientTest = (LinkedHashMap)patients.get(patientId);
            if(patientTest != null) {
                Iterator keyIterator = patientTest.keySet().iterator();

                while(keyIterator.hasNext()) {
                    Integer key = (Integer)keyIterator.next();
                    HashMap testInfo = (HashMap)patientTest.get(key);
                    String ecgFileName = (String)testInfo.get("ecgfile");
                    String pdataFileName = (String)testInfo.get("pdatafile");
                    File ecgFile = new File(context.getFilesDir(), ecgFileName);
                    patientData = new File(context.getFilesDir(), pdataFileName);
                    if(patientData.exists()) {
                        patientData.delete();
                    }

                    if(ecgFile.exists()) {
                        ecgFile.delete();
                    }

                    // Removing keys from a test's own map does not change the key set being
                    // iterated, so the loop continues normally.
                    testInfo.remove("ecgfile");
                    testInfo.remove("pdatafile");
                }

                patients.remove(patientId);
                patientsInfo.put(userId, patients);
                users.put(userType, patientsInfo);
                BluetoothModule.needToSendSave(users, context);
            }
        }

        test = ActivityMedicalCard.LoadOfflinePatients(context);
        test.remove(patientId);
        ActivityMedicalCard.saveOfflinePatientsBase(context, test);
        return true;
    }

    /**
     * Measurements taken by hand, keyed 0, 1, ..., for a patient who is offline or not yet known
     * to the server; each is saved into the patient's record as TestSender does.
     */
    public static void saveOffLineMeasurement(LinkedHashMap<Integer, HashMap<Object, Object>> measurements, int patientId, long time, Context context) {
        // Values come in the map's insertion order, and each measurement is saved for the same
        // patient and time.
        for (HashMap<Object, Object> measurement : measurements.values()) {
            TestSender.saveMeasurementToBase(measurement, patientId, time, context);
        }
    }

    /**
     * Moves an offline patient's queued tests under the server id: each file name's
     * user-and-patient prefix is rewritten and the file renamed. The patient's entry is refiled
     * under the new key and the patient dropped from the offline base; the method returns false in
     * every case.
     */
    public static boolean switchOfflineTestToNormal(Context context, int userType, Integer patientId, String newPatientId, String userId) {
        File patientData = null;
        LinkedHashMap test = null;
        LinkedHashMap patients = null;
        LinkedHashMap users = BluetoothModule.needToSendRead(context);
        if(users != null) {
            LinkedHashMap patientsInfo = (LinkedHashMap)users.get(userType);
            patients = (LinkedHashMap)patientsInfo.get(userId);
            LinkedHashMap patientTest = (LinkedHashMap)patients.get(patientId);
            if(patientTest != null) {
                Iterator keyIterator = patientTest.keySet().iterator();

                while(keyIterator.hasNext()) {
                    Integer key = (Integer)keyIterator.next();
                    HashMap testInfo = (HashMap)patientTest.get(key);
                    String ecgFileName = (String)testInfo.get("ecgfile");
                    String pdataFileName = (String)testInfo.get("pdatafile");
                    // Example: user "12", offline id -3, new id 45 and queue number 0 turn
                    // "12-3ecg0.inp" into "1245ecg0.inp". A stored name that does not match this
                    // pattern is left as it is.
                    String newECGFileName = ecgFileName.replace(userId + patientId + "ecg" + key + ".inp", userId + newPatientId + "ecg" + key + ".inp");
                    String newPDataFileName = pdataFileName.replace(userId + patientId + "data" + key + ".dt", userId + newPatientId + "data" + key + ".dt");
                    File ecgFile = new File(context.getFilesDir(), ecgFileName);
                    File newECGFile = new File(context.getFilesDir(), newECGFileName);
                    patientData = new File(context.getFilesDir(), pdataFileName);
                    File newPatientData = new File(context.getFilesDir(), newPDataFileName);
                    if(patientData.exists()) {
                        // The data file is decrypted before the rename and the new name encrypted
                        // afterwards, so it ends encrypted under the new name. The ECG file is
                        // renamed without decryption.
                        KolibriApp.cryptoUtils.decryptFile(patientData, context);
                        patientData.renameTo(newPatientData);
                        KolibriApp.cryptoUtils.encryptFile(newPatientData, context);
                        patientData.delete();
                    }

                    if(ecgFile.exists()) {
                        ecgFile.renameTo(newECGFile);
                        ecgFile.delete();
                    }

                    testInfo.remove("ecgfile");
                    testInfo.remove("pdatafile");
                    testInfo.put("ecgfile", newECGFileName);
                    testInfo.put("pdatafile", newPDataFileName);
                }

                // The same test map is refiled under Integer.parseInt(newPatientId), so
                // newPatientId must be a decimal integer, as the String.valueOf of created_id
                // always is.
                patients.remove(patientId);
                patients.put(Integer.parseInt(newPatientId), patientTest);
                patientsInfo.put(userId, patients);
                users.put(userType, patientsInfo);
                BluetoothModule.needToSendSave(users, context);
            }
        }

        test = ActivityMedicalCard.LoadOfflinePatients(context);
        test.remove(patientId);
        ActivityMedicalCard.saveOfflinePatientsBase(context, test);
        return false;
    }

    /**
     * Reads a whole file from the private files directory and returns it as Base64 with flag 0,
     * Android's DEFAULT, which breaks lines every 76 characters. A missing file gives an empty
     * string.
     */
    public static String readEcgData(String fileName, Context ctxt) {
        File patientData = new File(ctxt.getFilesDir(), fileName);
        FileInputStream fis = null;
        byte[] bytes = null;

        try {
            fis = new FileInputStream(patientData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if(fis != null) {
            BufferedInputStream bis = new BufferedInputStream(fis);

            try {
                // The buffer is sized from available() and filled with a single read.
                int available = bis.available();
                bytes = new byte[available];
                bis.read(bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String ecgBase64 = "";
        if(bytes != null) {
            ecgBase64 = Base64.encodeToString(bytes, 0);
        }

        return ecgBase64;
    }

    /**
     * Decrypts a data file and splits it on '$'. StringTokenizer skips empty tokens, so "a$$b"
     * gives two fields and every later index shifts down. A missing file gives an empty array.
     */
    public static String[] readPDataFiles(String fileName, Context ctxt) {
        File patientData = new File(ctxt.getFilesDir(), fileName);
        String decryptedData = "";
        if(patientData.exists()) {
            decryptedData = KolibriApp.cryptoUtils.decryptStringFromFileData(patientData, ctxt);
        }

        StringTokenizer stringTokenizer = new StringTokenizer(decryptedData, "$");
        String[] params = new String[stringTokenizer.countTokens()];

        for(int i = 0; i < params.length; ++i) {
            params[i] = stringTokenizer.nextToken();
        }

        return params;
    }

    /**
     * Builds and shows the progress dialog; bar and text are filled only when max is non-zero.
     * Cancelling it with the back key or an outside touch leads to onBackPressed.
     */
    public AlertDialog showUploadDialog(Context context, int counter, int max) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_upload, (ViewGroup)null);
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.uploadProgressBar);
        TextView progressText = (TextView)view.findViewById(R.id.uploadProgressText);
        if(max != 0) {
            progressBar.setMax(max);
            progressBar.setProgress(counter);
            progressText.setText(counter + "/" + max);
        }

        builder.setView(view);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ActivitySendTests.this.onBackPressed();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only when tests were checked for upload; otherwise it stops
        // everything and leaves through message 1 at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_stop_upload, (ViewGroup)null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                (new Thread(new Runnable() {
                    public void run() {
                        ActivitySendTests.this.stopUpload();
                        ActivitySendTests.this.apphandler.sendEmptyMessage(1);
                    }
                })).start();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // On refusal, an upload dialog that existed is shown again with the last known
                // counter and max, and its cached views are dropped so message 11 finds the new
                // ones.
                if(ActivitySendTests.this.dialogUpload != null) {
                    ActivitySendTests.this.dialogUpload = null;
                    ActivitySendTests.this.uploadProgressText = null;
                    ActivitySendTests.this.uploadProgressBar = null;
                    ActivitySendTests.this.dialogUpload = ActivitySendTests.this.showUploadDialog(context, counter, max);
                }

            }
        });
        this.dialog = builder.create();
        // checkedTests stays null until the upload button is first pressed, so before any upload
        // back leaves directly.
        if(this.checkedTests != null && !this.checkedTests.isEmpty()) {
            this.dialog.show();
        } else {
            this.stopUpload();
            this.apphandler.sendEmptyMessage(1);
        }

    }

    /**
     * Shown while offline patients are synced; cancelling it leads to onBackPressed like the
     * upload dialog.
     */
    public AlertDialog showWaitDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_wait, (ViewGroup)null);
        TextView progressText = (TextView)view.findViewById(R.id.textView2);
        progressText.setText(R.string.sync_patient_message);
        builder.setView(view);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ActivitySendTests.this.onBackPressed();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Closes the upload dialog, sets STOP for the worker loops, closes the event stream and stops
     * the request queue, so pending requests are no longer dispatched.
     */
    public void stopUpload() {
        if(this.dialogUpload != null && this.dialogUpload.isShowing()) {
            this.dialogUpload.dismiss();
        }

        this.STOP = true;
        this.SSEdisconnect();
        if(this.requestQueue != null) {
            this.requestQueue.stop();
        }

    }

    /**
     * Builds the upload JSON from the '$' fields of the data file and the Base64 ECG, then posts
     * it to /api/measurements/upload. Index layout: 0 age, 1 weight, 2 height, 3 sex, 4 nation
     * code, 6 serial, 7 firmware, 8 atd, 9 time, 10 time zone, 11 glucose, 12 and 13 pressures, 14
     * and 15 units, 16 to 23 extra parameters.
     */
    public void sendData(ActivitySendTests.TestToSend testToSend, ModelUnsendTest usendTest, LinkedHashMap tests) throws IOException {
        String apiUrl = KolibriApp.domain + "/api/measurements/upload";
        JSONObject jsonObject = new JSONObject();
        JSONObject subJSONObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String[] personalData = testToSend.personalData;
        final ActivitySendTests.TestToSend sentTest = new ActivitySendTests.TestToSend();
        sentTest.personalData = personalData;
        sentTest.ecgFileName = testToSend.ecgFileName;
        sentTest.dataFileName = testToSend.dataFileName;
        // These three reads sit before the try, so a short array or a non-numeric atd reaches
        // sendTestTask's RuntimeException catch.
        String measurementTimeZone = personalData[10];
        String measurementTimeWithoutZone = personalData[9];
        int deviceATD = Integer.parseInt(personalData[8]);

        this.patientId = usendTest.getPatientId();
        try {
            // user_id must be a decimal integer; otherwise NumberFormatException, a
            // RuntimeException, makes the send task skip this test.
            jsonObject.put("user_id", Integer.parseInt(this.user_id));
            jsonObject.put("patient_id", usendTest.getPatientId());
            jsonObject.put("timestamp_without_time_zone", measurementTimeWithoutZone);
            jsonObject.put("time_zone", measurementTimeZone);
            subJSONObject.put("atd", deviceATD);
            subJSONObject.put("device_serial", Integer.parseInt(testToSend.personalData[6]));
            subJSONObject.put("device_firmware", Integer.parseInt(testToSend.personalData[7]));
            jsonObject.put("device_data", subJSONObject);
            subJSONObject = new JSONObject();
            subJSONObject.put("glucose", Float.parseFloat(testToSend.personalData[11]));
            subJSONObject.put("sBP", Integer.parseInt(testToSend.personalData[12]));
            subJSONObject.put("dBP", Integer.parseInt(testToSend.personalData[13]));
            subJSONObject.put("personal_db_flush", 0);
            // A "kg" weight is rounded directly, e.g. "72.6" gives 73. Any other unit is divided
            // by 2.2046223302272, formatted with "#0" and rounded, e.g. "160" gives 72.57, then
            // "73", then 73.
            if(testToSend.personalData[15].equals("kg")) {
                subJSONObject.put("weight", Math.round(Float.parseFloat(testToSend.personalData[1])));
            } else {
                subJSONObject.put("weight", Math.round(Float.parseFloat((new DecimalFormat("#0")).format(Float.parseFloat(testToSend.personalData[1]) / 2.2046223302272D))));
            }

            // A "cm" height is rounded directly. Any other unit is multiplied by 30.48 and
            // rounded, e.g. "5.9" gives 179.83 and 180.
            if(testToSend.personalData[14].equals("cm")) {
                subJSONObject.put("height", Math.round(Float.parseFloat(testToSend.personalData[2])));
            } else {
                subJSONObject.put("height", Math.round(Float.parseFloat(testToSend.personalData[2]) * 30.48D));
            }

            // Sex strings other than "male" and "female" leave gender out of the request.
            if(testToSend.personalData[3].equals("male")) {
                subJSONObject.put("gender", 1);
            } else if(testToSend.personalData[3].equals("female")) {
                subJSONObject.put("gender", 0);
            }

            subJSONObject.put("age", Integer.parseInt(testToSend.personalData[0]));
            int i = Integer.parseInt(testToSend.personalData[4]);
            // Codes 0, 1 and 2 map to the three names; any other code is sent the same as 1.
            switch(i) {
                case 0:
                    subJSONObject.put("nation", "light");
                    break;
                case 1:
                    subJSONObject.put("nation", "asian");
                    break;
                case 2:
                    subJSONObject.put("nation", "dark");
                    break;
                default:
                    subJSONObject.put("nation", "asian");
            }

            jsonObject.put("patient_data", subJSONObject);
            // The ECG goes as one lead named "I" whose value is the whole Base64 string.
            JSONObject subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("name", "I");
            subJSONObjectECG.put("value", testToSend.ecgSignal);
            jsonArray.put(subJSONObjectECG);
            jsonObject.put("ecg_data", jsonArray);
            jsonArray = new JSONArray();
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", testToSend.personalData[16]);
            subJSONObjectECG.put("name", "DiabetesType");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", testToSend.personalData[17]);
            subJSONObjectECG.put("name", "BloodType");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", testToSend.personalData[18]);
            subJSONObjectECG.put("name", "BloodRhFactor");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            // Boolean.parseBoolean is true only for "true" in any letter case, so every other text
            // is sent as "0".
            if(Boolean.parseBoolean(testToSend.personalData[19])) {
                subJSONObjectECG.put("value", "1");
            } else {
                subJSONObjectECG.put("value", "0");
            }

            subJSONObjectECG.put("name", "Smoking");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            if(Boolean.parseBoolean(testToSend.personalData[20])) {
                subJSONObjectECG.put("value", "1");
            } else {
                subJSONObjectECG.put("value", "0");
            }

            subJSONObjectECG.put("name", "Drugs");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", "kolibri");
            subJSONObjectECG.put("name", "devicename");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", testToSend.personalData[21] + "");
            subJSONObjectECG.put("name", "lost_packets");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", testToSend.personalData[22] + "");
            subJSONObjectECG.put("name", "acoustic_noise");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", testToSend.personalData[23] + "");
            subJSONObjectECG.put("name", "disconnetsCounterAndThreshold");
            jsonArray.put(subJSONObjectECG);
            subJSONObjectECG = new JSONObject();
            subJSONObjectECG.put("value", "2000");
            subJSONObjectECG.put("name", "fs");
            jsonArray.put(subJSONObjectECG);
            jsonObject.put("user_parameter", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept as one final string so getBody sends identical bytes each time the same request
        // object is queued again.
        final String jsonString = jsonObject.toString();
        this.jsObjRequest = new JsonObjectRequest(1, apiUrl, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                response.toString();
                // Success is decided by the text "OK" anywhere in the response. A 2xx answer
                // without it leaves flag_responseECG false, so the worker waits out its bound and
                // keeps the files.
                if(response.toString().contains("OK")) {
                    ActivitySendTests.this.apphandler.sendEmptyMessage(10);
                    File ecgFile = new File(ActivitySendTests.this.context.getFilesDir(), sentTest.ecgFileName);
                    if (ecgFile.exists()) {
                        ecgFile.delete();
                    }
                    File dataFile = new File(ActivitySendTests.this.context.getFilesDir(), sentTest.dataFileName);
                    if (dataFile.exists()) {
                        dataFile.delete();
                    }
                    SharedPreferences klbrPreferences = ActivitySendTests.this.getSharedPreferences("Klbr", 0);
                    SharedPreferences.Editor editor = klbrPreferences.edit();
                    // Lowered by one but never below 1 when it starts above 1: 3 becomes 2, 1
                    // stays 1 and 0 stays 0.
                    int ecgCounter = klbrPreferences.getInt("ecgCounter", 1);
                    editor.putInt("ecgCounter", ecgCounter > 1 ? ecgCounter - 1 : ecgCounter);
                    editor.commit();
                    // Files first, then the queue entry, both before flag_responseECG is raised,
                    // so the worker does not read the next test until this one is gone from the
                    // queue.
                    ActivitySendTests.deleteTestForUpload(sentTest, usendTest, ActivitySendTests.this.context, ActivitySendTests.this.user_type, ActivitySendTests.this.user_id);
                    ActivitySendTests.this.flag_responseECG = true;
                    ++ActivitySendTests.this.uploadCounter;
                    Message message = ActivitySendTests.this.apphandler.obtainMessage(666, usendTest);
                    ActivitySendTests.this.apphandler.sendMessage(message);
                }

            }
        }, new Response.ErrorListener() {
            // Maps the status to a message: 400 to 2323, 402 to 402, 409 to 2309, 422 to 1058, and
            // 404, 500 or anything else to 2306. Every path ends by marking the connection broken.
            public void onErrorResponse(VolleyError error) {
                error.getMessage();
                error.getStackTrace();

                try {
                    // networkResponse is null for errors without an HTTP answer; the
                    // NullPointerException from reading its data is caught so the status checks
                    // below still run.
                    byte[] htmlBodyBytes = error.networkResponse.data;
                    Log.e("VOLLEY", new String(htmlBodyBytes), error);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    try {
                        String json = new String(networkResponse.data, "UTF-8");
                        Log.e("VOLLEY", json);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        switch(networkResponse.statusCode) {
                            case 400:
                                ActivitySendTests.this.apphandler.sendEmptyMessage(2323);
                                break;
                            case 402:
                                ActivitySendTests.this.apphandler.sendEmptyMessage(402);
                                break;
                            case 404:
                                ActivitySendTests.this.messagess = Message.obtain(ActivitySendTests.this.apphandler, 2306, "Error " + error.getMessage());
                                ActivitySendTests.this.apphandler.sendMessage(ActivitySendTests.this.messagess);
                                break;
                            case 409:
                                try {
                                    ActivitySendTests.this.messagess = Message.obtain(ActivitySendTests.this.apphandler, 2309, "" + networkResponse.statusCode + "\n" + new String(error.networkResponse.data, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                ActivitySendTests.this.apphandler.sendMessage(ActivitySendTests.this.messagess);
                                break;
                            case 422:
                                ActivitySendTests.this.apphandler.sendEmptyMessage(1058);
                                break;
                            case 500:
                                ActivitySendTests.this.messagess = Message.obtain(ActivitySendTests.this.apphandler, 2306, "Error " + error.getMessage());
                                ActivitySendTests.this.apphandler.sendMessage(ActivitySendTests.this.messagess);
                                break;
                            default:
                                ActivitySendTests.this.messagess = Message.obtain(ActivitySendTests.this.apphandler, 2306, "Error " + error.getMessage());
                                ActivitySendTests.this.apphandler.sendMessage(ActivitySendTests.this.messagess);
                        }
                    } else {
                        ActivitySendTests.this.apphandler.sendEmptyMessage(2306);
                        ActivitySendTests.this.flag_connection_broken = true;
                    }
                } else {
                    ActivitySendTests.this.apphandler.sendEmptyMessage(2306);
                }

                // The handlers for 2306, 2309 and 2323 call stopUpload, which sets STOP and ends
                // sendData's retry loop. For 402 and 422 only this flag is set, so the loop may
                // resend the request.
                ActivitySendTests.this.flag_connection_broken = true;
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap headers = new HashMap();
                headers.put("Authorization", "Bearer " + ActivitySendTests.this.token);
                return headers;
            }

            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                int mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            // The body is sent as JSON in UTF-8, matching getBody's bytes.
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            public byte[] getBody() {
                try {
                    return jsonString == null?null:jsonString.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[]{jsonString, "utf-8"});
                    return null;
                }
            }
        };
        this.jsObjRequest.setShouldCache(false);
        this.jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
        this.requestQueue.add(this.jsObjRequest);

        // Example: after 500 ms with no broken connection the loop breaks while the request may
        // still be in flight. If it broke, message 789 is sent, the request is queued again, the
        // flag cleared and the loop sleeps 10 s. That allows at most two resends, about 21 s in
        // all.
        for(int retryCount = 2; !this.flag_responseECG & retryCount > 0 & !this.STOP; --retryCount) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!(this.flag_connection_broken & retryCount > 0 & !this.STOP)) {
                break;
            }

            this.apphandler.sendEmptyMessage(789);
            this.requestQueue.add(this.jsObjRequest);
            this.flag_connection_broken = false;

            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks for measurements sorted newest first and stores the first item's "_id" in last_id when
     * start is empty, or in current_id otherwise. Type 2 asks for a single newest item, and other
     * types filter by patient_id.
     */
    public void getLastTest(int patient_id, String start) {
        String apiUrl;
        if(this.user_type != 2) {
            apiUrl = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]&where=_patient_id==" + patient_id;
        } else {
            apiUrl = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]&max_results=1";
        }

        if(!apiUrl.equals("")) {
            this.jsObjRequest = new JsonObjectRequest(Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    flagError = false;
                    response.toString();
                    JSONObject patientObject = null;
                    JSONArray items = null;

                    try {
                        items = response.getJSONArray("_items");
                        // An empty "_items" list throws JSONException, leaving both ids unchanged,
                        // but flag_response is still raised after the catch.
                        patientObject = items.getJSONObject(0);
                        if(patientObject.has("_id")) {
                            if(start.equals("")) {
                                last_id = patientObject.getInt("_id");
                            } else {
                                current_id = patientObject.getInt("_id");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    flag_response = true;
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    flagWasError = true;
                    flagError = true;
                    // Message 2306 is sent first for every failure; the status switch below may
                    // send it a second time with a text attached.
                    apphandler.sendEmptyMessage(2306);

                    try {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            String json = new String(networkResponse.data, "UTF-8");
                            Log.e("VOLLEY", json);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    NetworkResponse networkResponse1 = error.networkResponse;
                    if (networkResponse1 != null && networkResponse1.data != null) {
                        String output = networkResponse1.data.toString();
                        switch(networkResponse1.statusCode) {
                            case 200:
                                messagess = Message.obtain(apphandler, 2306, "200 Ok json object Данные получены");
                                apphandler.sendMessage(messagess);
                                break;
                            case 400:
                                output = new String(networkResponse1.data);
                                messagess = Message.obtain(apphandler, 2306, "400 " + output);
                                apphandler.sendMessage(messagess);
                                break;
                            case 404:
                                messagess = Message.obtain(apphandler, 2306, "404 NotFound неправильный id пользователя");
                                apphandler.sendMessage(messagess);
                                break;
                            case 422:
                                messagess = Message.obtain(apphandler, 2306, "422 \tUnprocessableEntity");
                                apphandler.sendMessage(messagess);
                                break;
                            default:
                                apphandler.sendEmptyMessage(2306);
                        }

                    }
                }
            }) {
                // Besides the token, the request carries the language chosen in the "Klbr"
                // preferences, "en" when none is stored.
                public Map<String, String> getHeaders() {
                    HashMap headers = new HashMap();
                    StringBuilder sb = (new StringBuilder()).append("Bearer ");
                    String oauthToken = token;
                    headers.put("Authorization", sb.append(oauthToken).toString());
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Klbr", 0);
                    String selectedLang = sharedPreferences.getString("lang", "en");
                    headers.put("Accept-Language", selectedLang);
                    return headers;
                }
            };
            this.jsObjRequest.setShouldCache(false);
            this.jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
            // The request is only queued while not stopped and once a queue exists.
            if(!this.STOP) {
                if(this.requestQueue != null) {
                    this.requestQueue.add(this.jsObjRequest);
                }

            }
        }
    }

    /**
     * Posts one offline patient's form fields to /api/patient. Strings are sent as they are and
     * number fields parsed, with diabetes always 0. On success the new "_id" goes to created_id,
     * flag_response is raised and message 13 lowers the patient allowance.
     */
    public void addPatient(final LinkedHashMap<String, String> com_patiens) throws IOException, JSONException {
        String apiUrl = KolibriApp.domain + "/api/patient";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("birth_day", com_patiens.get("birth_day"));
        jsonObject.put("full_name", com_patiens.get("full_name"));
        jsonObject.put("diabetes", Integer.parseInt("0"));
        jsonObject.put("drugs", Boolean.parseBoolean((String)com_patiens.get("drugs")));
        jsonObject.put("blood_type", Integer.parseInt((String)com_patiens.get("blood_type")));
        jsonObject.put("note", com_patiens.get("note"));
        jsonObject.put("phone", com_patiens.get("phone"));
        jsonObject.put("race", Integer.parseInt((String)com_patiens.get("race")));
        jsonObject.put("rh_factor", Integer.parseInt((String)com_patiens.get("rh_factor")));
        jsonObject.put("sex", com_patiens.get("sex"));
        jsonObject.put("smoking", Boolean.parseBoolean((String)com_patiens.get("smoking")));
        jsonObject.put("height_unit", com_patiens.get("height_unit"));
        jsonObject.put("weight_unit", com_patiens.get("weight_unit"));
        jsonObject.put("weight", Double.parseDouble((String)com_patiens.get("weight")));
        jsonObject.put("height", Double.parseDouble((String)com_patiens.get("height")));
        final String requestBody = jsonObject.toString();
        // Re-reads the "l" preferences so the header builder below sees the current token.
        this.sharedPreferences = this.getSharedPreferences("l", 0);
        JsonObjectRequest jsr = new JsonObjectRequest(Request.Method.POST, apiUrl, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                response.toString();
                try {
                    created_id = response.getInt("_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                flag_response = true;
                apphandler.sendEmptyMessage(13);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, error.toString());
                NetworkResponse networkResponse;
                String json;
                if(error.toString().contains("NoConnectionError")) {
                    apphandler.sendEmptyMessage(2);
                }

                networkResponse = error.networkResponse;
                // The status picks the message: 402 sends 3, 422 sends 44, and 400, 406, 500 and
                // 502 send 2. An error with no body also sends 2.
                if(networkResponse != null && networkResponse.data != null) {
                    switch(networkResponse.statusCode) {
                        case 400:
                            apphandler.sendEmptyMessage(2);
                            break;
                        case 402:
                            apphandler.sendEmptyMessage(3);
                            break;
                        case 406:
                            apphandler.sendEmptyMessage(2);
                            break;
                        case 422:
                            json = new String(networkResponse.data);
                            apphandler.sendEmptyMessage(44);
                            break;
                        case 500:
                            apphandler.sendEmptyMessage(2);
                            break;
                        case 502:
                            apphandler.sendEmptyMessage(2);
                    }
                } else {
                    apphandler.sendEmptyMessage(2);
                }

                // Sent after every error, whatever the status, so createPatientTask stops after
                // the first patient that fails.
                apphandler.sendEmptyMessage(2307);
            }
        }) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                StringBuilder sb = (new StringBuilder()).append("Bearer ");
                String token = sharedPreferences.getString("token", "");
                headers.put("Authorization", sb.append(token).toString());
                // The "_etag" of the stored form goes in If-Match alongside the token.
                headers.put("If-Match", (String)com_patiens.get("_etag"));
                return headers;
            }

            public byte[] getBody() {
                try {
                    return requestBody == null?null:requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[]{requestBody, "utf-8"});
                    return null;
                }
            }
        };
        jsr.setShouldCache(false);
        jsr.setRetryPolicy(KolibriApp.retryPolicy);
        this.requestQueue.add(jsr);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as the back key, including the confirmation
        // during an upload.
        onBackPressed();
        return true;
    }

    /**
     * Everything sendData needs for one test: the data file's fields split on '$', the ECG as
     * Base64, and both file names so the files can be deleted once the server accepts the test.
     */
    public final class TestToSend {
        public String ecgSignal;
        public String[] personalData;
        public String ecgFileName;
        public String dataFileName;
    }
}
