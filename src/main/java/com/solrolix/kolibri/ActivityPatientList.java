/*
 * Shows the cached patient list in a RecyclerView and keeps it in step with the server. On every
 * resume the activity redraws the account counters from preferences "l". It then builds the list
 * from the encrypted patients.data cache merged with offline patients, and fires two Volley GET
 * requests. user() copies the account record into preferences and into user.data. patients()
 * downloads up to 1000 undeleted patients, serialises them into patients.data and encrypts the
 * file. Both requests report back only through the Handler h, whose message codes switch the
 * spinner, rebuild the adapter or redraw the counters; the adapter receives the same Handler.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.Adapters.PatientListAdapterRecycle;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields are shared between lifecycle callbacks, the Handler and the Volley listeners.
 * All of them run on the main thread, because Volley delivers responses there and h is created on
 * it in onCreate.
 */
public class ActivityPatientList extends AppCompatActivity {

    public static final int initFlag;

    /**
     * Patient map keyed by id, each value a map with "data", "sync" and "history" entries in the
     * shape patients() builds. onResume and message 341 fill it from the cache plus the offline
     * patients, and onPause and onDestroy set it back to null; only the codes 1 and 2 in h read it.
     */
    public LinkedHashMap data;
    /**
     * Created lazily by whichever of patients() or user() runs first and shared by both.
     * stopRequestQueue stops it and nulls it, so the next request builds a fresh queue.
     */
    public RequestQueue requestQueue;
    public SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Replaced whenever the list is rebuilt, in onResume and on message 341. The search listener
     * always filters the instance that is current at that moment.
     */
    public PatientListAdapterRecycle patientListAdapter;

    public TextView patients, tests, docdata, tarifniyplan, costperpatient, daysleft;
    public ProgressBar patientsPB, testsPB;
    /**
     * Editor on preferences "l", opened once in onCreate. user() stages every account field on it
     * and commits them together.
     */
    public SharedPreferences.Editor edik;
    public RecyclerView patientsList;
    public Context context;
    /**
     * These three, with builder and res, are filled in updateUI only for user type 4 when
     * ecgCounter is above 1.
     */
    public Intent notificationIntent;
    public Notification.Builder builder;
    public PendingIntent pendingIntent;

    /**
     * Read from "l" in onCreate. It picks the menu resource, the endpoint user() calls and how the
     * response is parsed. onBackPressed, updateUI and the profile menu item read the stored value
     * again instead of this field.
     */
    public int user_type = 0;
    /**
     * Message for the expired-plan dialog. updateUI sets it only for user type 3, and onResume
     * calls updateUI before building the dialog, so the text is ready by then.
     */
    public String text;
    /**
     * Holds either the expired-plan dialog or the dialog returned by
     * ActivityMainMenuDoc.reconnect. onDestroy dismisses whichever is held.
     */
    public AlertDialog dialog;
    public Resources res;
    /**
     * Summary panel with the counters. It is hidden while the search field has focus or text is
     * typed, and shown again on submit, on collapse or when focus is lost.
     */
    public View textPanel;
    public SharedPreferences sharedPreferences;
    public Toolbar toolbar;
    /**
     * Offline patients loaded in onResume from ActivityMedicalCard. The merge with the downloaded
     * cache happens in this map before its content is copied back into data.
     */
    public LinkedHashMap offlineBase;
    /**
     * Decrypts patients.data from the app files directory back into the map that patients()
     * serialised. Returns null when the file does not exist, such as before the first successful
     * download.
     */
    public LinkedHashMap LoadPatients() {
        File patientsdata = new File(context.getFilesDir(), "patients.data");
        if (patientsdata.exists()) {
            return (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(patientsdata, context);
        } else return null;
    }


    /**
     * Builder for the dialog shown when days_left is 0 or below. onResume creates a new one on
     * each such resume.
     */
    public AlertDialog.Builder bsbuilder;

    static {
        initFlag = 0;
    }

    @Override
    public void onBackPressed() {
        // The user type is read from preferences again here. Every type other than 4 is sent to
        // ActivityMainMenuDoc and this screen is finished; type 4 falls through to the default
        // back behaviour.
        SharedPreferences sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        int user_type = sharedPreferences.getInt("user_type", 0);
        if (user_type != 4) {
            Intent intent = new Intent(this, ActivityMainMenuDoc.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only binds views, preferences and the Handler. The cache load and both network requests
        // happen in onResume, which always follows onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);
        context = getApplicationContext();
        textPanel = findViewById(R.id.textPanel);


        patientsList = findViewById(R.id.patientList);
        sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        edik = sharedPreferences.edit();
        user_type = sharedPreferences.getInt("user_type", 0);
        FloatingActionButton fab = findViewById(R.id.addPatient);
        // The "block" flag is written by user() from the server record. While it is true, the
        // button only shows a toast; otherwise ActivityAddPatient is started and this screen is
        // finished.
        fab.setOnClickListener(view -> {
            if (!sharedPreferences.getBoolean("block", false)) {
                Intent intent1 = new Intent(ActivityPatientList.this, ActivityAddPatient.class);
                startActivity(intent1);
                finish();
            } else
                Toast.makeText(ActivityPatientList.this, getString(R.string.blocked_account_message), Toast.LENGTH_LONG).show();
        });
        tarifniyplan = findViewById(R.id.tarifniyplan);
        docdata = findViewById(R.id.docdata);
        patients = findViewById(R.id.patients);
        tests = findViewById(R.id.tests);
        costperpatient = findViewById(R.id.costperpatient);
        patientsPB = findViewById(R.id.patientsPB);
        testsPB = findViewById(R.id.testsPB);
        daysleft = findViewById(R.id.daysleft);
        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        toolbar = findViewById(R.id.toolbar1);
        toolbar.setTitle(R.string.title_parients_list);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The home arrow reaches onSupportNavigateUp, which calls onBackPressed, so it follows the
        // same user-type routing as the back key.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Central callback for the network listeners and the adapter. 993 hides the list and
        // starts the spinner; 436 ends loading with a connection toast; 341 rebuilds the adapter
        // from the freshly written cache; 555 redraws the counters. 1 and 2 carry a patient key in
        // obj and are the only codes that read data.
        h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {

                switch (msg.what) {
                    case 993:
                        patientsList.setVisibility(View.GONE);
                        // The check keeps the spinner from being set again when a pull-to-refresh
                        // has already started it.
                        if (!mySwipeRefreshLayout.isRefreshing())
                            mySwipeRefreshLayout.setRefreshing(true);

                        break;
                    case 436:
                        mySwipeRefreshLayout.setRefreshing(false);
                        // The list is made visible again with the adapter it already had, so a
                        // failed download leaves the cached patients on screen.
                        patientsList.setVisibility(View.VISIBLE);
                        Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
                        patientsList.setEnabled(true);
                        break;
                    case 341:
                        Handler h = ActivityPatientList.this.h;
                        // Reloads from patients.data merged with the offline patients, as onResume
                        // does, and makes it data, which codes 1 and 2 read.
                        LinkedHashMap linkedHashMap = ActivityMedicalCard.LoadOfflinePatients(context);
                        LinkedHashMap cached = LoadPatients();
                        if (cached != null) linkedHashMap.putAll(cached);
                        data = linkedHashMap;
                        patientListAdapter = new PatientListAdapterRecycle(linkedHashMap, h);
                        patientsList.setAdapter(patientListAdapter);
                        mySwipeRefreshLayout.setRefreshing(false);
                        patientsList.setEnabled(true);
                        patientsList.setVisibility(View.VISIBLE);
                        break;
                    case 555:
                        updateUI();
                        break;
                    case 1:
                        if (msg.obj != null) {
                            // The key in obj must map to a patient row in data. Its "data" submap
                            // supplies sex, full_name, birth_day, _id and age, all stored as
                            // strings by patients().
                            LinkedHashMap elem = (LinkedHashMap) data.get(msg.obj);
                            if (elem.keySet().contains("data")) {
                                LinkedHashMap selfpatientdata = (LinkedHashMap) elem.get("data");
                                if (selfpatientdata != null) {
                                    Intent intent = new Intent(ActivityPatientList.this, ActivityPatient.class);
                                    // The chosen patient is written to two preference files,
                                    // "Klbr" and "l", and also passed as intent extras to
                                    // ActivityPatient.
                                    SharedPreferences sSharedPref = getSharedPreferences("Klbr", MODE_PRIVATE);
                                    SharedPreferences.Editor ed = sSharedPref.edit();
                                    ed.putString("pol", (String) selfpatientdata.get("sex"));
                                    ed.putString("name", (String) selfpatientdata.get("full_name"));
                                    ed.putString("bd", (String) selfpatientdata.get("birth_day"));
                                    // commit writes synchronously, so these values are on disk
                                    // before the next activity starts and reads them.
                                    ed.commit();
                                    intent.putExtra("pat_id", (String) selfpatientdata.get("_id"));
                                    intent.putExtra("pat_name", (String) selfpatientdata.get("full_name"));
                                    intent.putExtra("pat_gender", (String) selfpatientdata.get("sex"));
                                    intent.putExtra("pat_age", (String) selfpatientdata.get("age"));
                                    SharedPreferences.Editor edl = getSharedPreferences("l", MODE_PRIVATE).edit();
                                    // patients() stores every field through getString, so _id
                                    // arrives as text such as "42", and parseInt turns it into 42.
                                    // A non-numeric id would throw NumberFormatException inside
                                    // the Handler.
                                    edl.putInt("pat_id", Integer.parseInt((String) selfpatientdata.get("_id")));
                                    edl.putInt("selfpatient", Integer.parseInt((String) selfpatientdata.get("_id")));
                                    edl.putString("pat_name", (String) selfpatientdata.get("full_name"));
                                    edl.putString("pat_gender", (String) selfpatientdata.get("sex"));
                                    edl.putString("pat_age", (String) selfpatientdata.get("age"));
                                    edl.commit();
                                    startActivity(intent);
                                    finish();
                                } else
                                    Toast.makeText(context, "Something went wrong 3", Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(context, "Something went wrong 2", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(context, "Something went wrong 1", Toast.LENGTH_SHORT).show();
                        break;
                    // Prepares an ActivityMedicalCard intent carrying the key as pat_id and
                    // emptycard set to true. It runs the same lookup as code 1, but writes fewer
                    // preference values.
                    case 2:
                        Intent intent = new Intent(ActivityPatientList.this, ActivityMedicalCard.class);
                        // The cast shows that obj must be an Integer for this code.
                        intent.putExtra("pat_id", (Integer) msg.obj);
                        intent.putExtra("emptycard", true);
                        if (msg.obj != null) {
                            LinkedHashMap elem = (LinkedHashMap) data.get(msg.obj);
                            if (elem.keySet().contains("data")) {
                                LinkedHashMap selfpatientdata = (LinkedHashMap) elem.get("data");
                                if (selfpatientdata != null) {
                                    Intent intent2 = new Intent(ActivityPatientList.this, ActivityPatient.class);
                                    SharedPreferences sSharedPref = getSharedPreferences("Klbr", MODE_PRIVATE);
                                    SharedPreferences.Editor ed = sSharedPref.edit();
                                    ed.putString("pol", (String) selfpatientdata.get("sex"));
                                    ed.putString("name", (String) selfpatientdata.get("full_name"));
                                    ed.putString("pat_name", (String) selfpatientdata.get("full_name"));
                                    ed.commit();
                                    // Each of these three lines opens its own editor on "l" and
                                    // commits it, so three synchronous writes run one after
                                    // another.
                                    sharedPreferences.edit().putInt("selfpatient", Integer.parseInt((String) selfpatientdata.get("_id"))).commit();
                                    sharedPreferences.edit().putInt("pat_id", Integer.parseInt((String) selfpatientdata.get("_id"))).commit();
                                    sharedPreferences.edit().putString("pat_name", (String) selfpatientdata.get("full_name")).commit();
                                    startActivity(intent);
                                    finish();
                                } else
                                    Toast.makeText(context, "Something went wrong 3", Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(context, "Something went wrong 2", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(context, "Something went wrong 1", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }

                // A Handler built with a Callback falls back to its own handleMessage when the
                // callback returns false, and the default implementation does nothing.
                return false;
            }

        });
        // Pull-to-refresh downloads the patient list again. The account fields are fetched only
        // from onResume.
        mySwipeRefreshLayout.setOnRefreshListener(() -> patients());
    }

    public Handler h;

    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the field read in onCreate: type 3 and type 4 each inflate their own menu. Both
        // resources are expected to contain appSearchBar, whose action view is a SearchView.
        switch (user_type) {
            case 3:
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.patienlistmenu, menu);

                break;
            case 4:
                getMenuInflater().inflate(R.menu.menustaff, menu);
                break;
            default:
                break;
        }
        MenuItem searchItem = menu.findItem(R.id.appSearchBar);
        if (searchItem == null) return true;
        SearchView searchView;
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only brings the summary panel back. Returning false leaves the SearchView
                // to do its default submit handling.
                if (textPanel.getVisibility() == View.GONE) textPanel.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each change of text filters the adapter most recently set, by onResume or by
                // message 341, and hides the panel.
                patientListAdapter.getFilter().filter(newText);
                if (textPanel.getVisibility() != View.GONE) textPanel.setVisibility(View.GONE);

                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Returning true from both expand listeners lets the item actually expand and
                // collapse. On collapse the panel is shown again.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (textPanel.getVisibility() == View.GONE) textPanel.setVisibility(View.VISIBLE);
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus mirrors the typing behaviour: the panel is hidden while the field has
                // focus and restored when focus leaves it.
                if (hasFocus) {
                    if (textPanel.getVisibility() != View.GONE) textPanel.setVisibility(View.GONE);
                } else if (textPanel.getVisibility() == View.GONE) {
                    textPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        // Dismissing the held dialog keeps it from outliving the activity's window. data is
        // dropped along with it.
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        data = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up navigation as handled once onBackPressed has routed it.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.action_settings:
                intent = new Intent(ActivityPatientList.this, ActivitySettings.class);
                startActivity(intent);
                return true;
            case R.id.action_logout:
                // Logout blanks the stored token, user id, password and login in "l" before
                // calling KolibriApp.logoutClean. It then opens ActivityLogin and finishes. Any
                // request built later reads the token from "l" and gets the blank value.
                SharedPreferences sSharedPref = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor ed = sSharedPref.edit();
                ed.putString("token", "");
                ed.putString("user_id", "");
                ed.putString("pwd", "");
                ed.putString("lgn", "");
                ed.commit();

                KolibriApp.logoutClean(this);

                intent = new Intent(ActivityPatientList.this, ActivityLogin.class);
                startActivity(intent);
                finish();
                return true;

            case R.id.system_settings:
                intent = new Intent(this, ActivitySystemSettings.class);
                startActivity(intent);
                return true;
            case R.id.reconnect:
                // reconnect receives the dialog currently held and returns the one to keep, so
                // onDestroy can still dismiss it.
                dialog = ActivityMainMenuDoc.reconnect(this, dialog);

                return true;

            case R.id.toSite:

                // Opens the server's self-patient list page in the browser. The address is built
                // from KolibriApp.domain.
                String url = KolibriApp.domain + "/main/doctor/self-patients/list";

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            case R.id.subsc:
                // Same browser route, to the plans page. The PURCHASE button in onResume builds
                // the same address.
                url = KolibriApp.domain + "/main/plans/";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            case R.id.profile_settings:

                // The stored type is read again here. Types other than 3 and 4 open nothing, but
                // the click still counts as handled.
                int user_type = sharedPreferences.getInt("user_type", 0);
                switch (user_type) {
                    case 3:
                        intent = new Intent(this, ActivityProifileSettings.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(this, ActivityStaffProfile.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }

                return true;
            case R.id.upload:
                intent = new Intent(this, ActivitySendTests.class);
                startActivity(intent);
                // This screen finishes after opening ActivitySendTests, so returning from there
                // does not come back to this instance.
                finish();

                return true;
            default:
                // Unhandled items, including home, go to the default handler. Home then reaches
                // onSupportNavigateUp.
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        // Reports the pause to the application class and frees data. onResume rebuilds data before
        // anything reads it again.
        super.onPause();
        KolibriApp.activityPaused();
        data = null;
    }

    @Override
    public void onResume() {
        // Order matters here. Counters and dialog text are drawn from stored values first. The
        // list is built from the cache, so something shows before the network answers. Only then
        // do user() and patients() fire, and each one ends in a Handler message that redraws or
        // rebuilds.
        super.onResume();
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(this);
        // A locale change flagged in the application class is consumed once here. recreate then
        // rebuilds the activity so its resources load in the new language.
        if (KolibriApp.settingsLocaleFlag) {
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }

        // Runs before updateUI, which prints KolibriApp.costPatient and KolibriApp.ballance.
        KolibriApp.calculatePrices(sharedPreferences);
        updateUI();

        data = LoadPatients();
        if (data == null) data = new LinkedHashMap();

        // offline patients are merged with the downloaded ones, downloaded entries win
        offlineBase = ActivityMedicalCard.LoadOfflinePatients(context);
        // Example: offline keys 5 and 7 with cached keys 7 and 9 give 5, 7 and 9, in that order.
        // Key 7 keeps its position but takes the cached value, and the result is copied back into
        // the same data instance handed to the adapter.
        offlineBase.putAll(data);
        data.clear();
        data.putAll(offlineBase);

        patientsList.setLayoutManager(new LinearLayoutManager(this));
        if (patientsList.getItemDecorationCount() == 0)
            patientsList.addItemDecoration(new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL));
        // The adapter gets data and h. Message 341 replaces it once the download finishes.
        patientListAdapter = new PatientListAdapterRecycle(data, h);
        patientsList.setAdapter(patientListAdapter);
        // A missing days_left defaults to 0, so an account with no stored value is treated here as
        // expired.
        int daysLeft = sharedPreferences.getInt("days_left", 0);
        if (daysLeft <= 0) {
            daysleft.setTextColor(getResources().getColor(R.color.Red));
            bsbuilder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_somnenie, null);

            bsbuilder.setView(view);
            // text comes from updateUI and is only set for type 3. For other types the dialog is
            // built but never shown.
            bsbuilder.setMessage(text);

            bsbuilder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            if (sharedPreferences.getInt("user_type", 0) == 3) {
                // Only type 3 gets the purchase button. It opens the plans page and finishes this
                // screen.
                bsbuilder.setPositiveButton("PURCHASE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String url = KolibriApp.domain + "/main/plans/";

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        dialog.cancel();
                        finish();
                    }
                });
            }
            // The refresh button goes back to ActivityLogin and finishes this screen.
            bsbuilder.setNeutralButton(getString(R.string.refresh), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(ActivityPatientList.this, ActivityLogin.class);
                    startActivity(intent);
                    dialog.cancel();
                    finish();
                }
            });
            dialog = bsbuilder.create();
            if (sharedPreferences.getInt("user_type", 0) == 3)
                dialog.show();

        }
        // Both requests share one queue and run concurrently. Their responses can arrive in either
        // order, and both first send 993 to start the spinner.
        user();
        patients();
    }

    /**
     * Downloads up to 1000 patients with _deleted false, sorted by full_name, using the bearer
     * token from "l". On success the items become the map shape LoadPatients returns, are
     * serialised to patients.data and encrypted. Message 341 then rebuilds the list and the queue
     * is stopped. Any failure sends 436, which restores the list and shows an error toast.
     */
    public final void patients() {
        h.sendEmptyMessage(993);
        String url = "";
        url = KolibriApp.domain + "/api/patient?max_results=1000&where=_deleted==false" + "&sort=full_name";
        String token = getSharedPreferences("l", MODE_PRIVATE).getString("token", "");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String strJson = response.toString();

                try {
                    JSONObject elem;
                    // Outer map from integer patient id to row. Each row holds "data" (the field
                    // map), "sync" (a Timestamp under lastsync) and "history".
                    LinkedHashMap allCases = new LinkedHashMap();

                    LinkedHashMap row = new LinkedHashMap();

                    LinkedHashMap hist = new LinkedHashMap();
                    LinkedHashMap data = new LinkedHashMap();

                    LinkedHashMap sync = new LinkedHashMap();

                    JSONArray pat = response.getJSONArray("_items");
                    int uid = 0;
                    // Every field value is stored as text through getString, so an _id of 42
                    // becomes "42" inside data. uid keeps the integer form for the outer key.
                    for (int i = 0; i < pat.length(); i++) {
                        elem = pat.getJSONObject(i);
                        Iterator<String> iter = elem.keys();

                        while (iter.hasNext()) {
                            String key = iter.next().toString();

                            // uid is declared outside the loop, so an item without _id is stored
                            // under the previous item's id and replaces that entry.
                            if (key.equals("_id")) uid = elem.getInt(key);
                            String value = "";
                            if (key.equals("pat_name")) value = elem.getString(key);
                            data.put(key, elem.getString(key));

                        }
                        // The sync time is recorded twice: as Timestamp text in data, and as a
                        // Timestamp object under sync.
                        data.put("lastsync", new Timestamp(new Date().getTime()).toString());
                        row.put("data", data);

                        sync.put("lastsync", new Timestamp(new Date().getTime()));
                        row.put("sync", sync);

                        // hist is created once before the loop, so every row shares the same empty
                        // history map; only data and row are replaced after each item.
                        row.put("history", hist);
                        allCases.put(uid, row);
                        // Fresh maps for the next item. Without them every key in allCases would
                        // point to one row holding the last patient's fields.
                        data = new LinkedHashMap();
                        row = new LinkedHashMap();

                    }


                    new File(context.getFilesDir(), "").mkdir();
                    File patientsdata = new File(context.getFilesDir(), "patients.data");
                    // The old cache is deleted only after all items have parsed. A JSONException
                    // in the loop leaves the previous file in place.
                    if (patientsdata.exists()) {
                        patientsdata.delete();
                    }
                    ObjectOutputStream os = null;
                    boolean written = false;

                    try {
                        // Plain Java serialisation of allCases is written first and the file is
                        // then handed to encryptFile. LoadPatients reads it back through
                        // decryptObjectFromFileData.
                        os = new ObjectOutputStream(new FileOutputStream(patientsdata));
                        os.writeObject(allCases);
                        os.close();
                        written = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (written)
                        KolibriApp.cryptoUtils.encryptFile(patientsdata, context);
                    else
                        patientsdata.delete();


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Sent even after a JSONException. LoadPatients then reloads whatever cache file
                // is present, which may be the previous one or none at all.
                h.sendEmptyMessage(341);

                // Stopping and nulling the queue after a successful download means the next
                // refresh creates a new queue.
                stopRequestQueue();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                NetworkResponse networkResponse = error.networkResponse;
                // Every failure sends 436, whatever the status code.
                h.sendEmptyMessage(436);

                if (networkResponse != null && networkResponse.data != null && networkResponse.statusCode == 422) {

                    String errorMessage = new String(networkResponse.data);

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read when patients() is called. A blank token, as left by logout,
                // is still sent after "Bearer ".
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // Lazy creation lets the first of patients() or user() build the queue and the other reuse
        // it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        // Caching is off so each refresh reaches the server. The retry policy is shared from
        // KolibriApp.
        req.setShouldCache(false);
        req.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(req);
    }

    public void stopRequestQueue() {
        // Safe to call repeatedly: with no queue it does nothing, and afterwards the next request
        // creates a new one.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Redraws the summary panel purely from stored preferences and KolibriApp fields, so it gives
     * a useful result both before and after user() refreshes them. Type 3 shows tests, patients,
     * plan, price and balance. Type 4 shows the name and successful tests, hides the patient and
     * plan widgets and may post a notification. Other types change nothing.
     */
    public final void updateUI() {
        switch (sharedPreferences.getInt("user_type", 0)) {
            case 3:
                // With free_tests_left 3, free_tests 10 and bonus_measurement 2, the line reads
                // TESTS 3 | 10 BONUSES 2, and the bar below gets max 10 and progress 3.
                tests.setText(getString(R.string.TESTS) + " " + sharedPreferences.getInt("free_tests_left", 0) + " | " + sharedPreferences.getInt("free_tests", 0) + " " + getString(R.string.BONUSES) + " " + sharedPreferences.getInt("bonus_measurement", 0));
                testsPB.setMax(sharedPreferences.getInt("free_tests", 0));
                testsPB.setProgress(sharedPreferences.getInt("free_tests_left", 0));
                patients.setText(getString(R.string.SELF_PATIENTS) + " " + sharedPreferences.getInt("exist_patient", 0) + " | " + sharedPreferences.getInt("free_patients", 0) + " " + getString(R.string.BONUSES) + " " + sharedPreferences.getInt("bonus_patient", 0));
                // patLeft is free_patients minus exist_patient, floored at 0. With 5 and 7 the bar
                // shows 0 of 5; with 5 and 2 it shows 3 of 5.
                int patLeft = sharedPreferences.getInt("free_patients", 0) - sharedPreferences.getInt("exist_patient", 0);
                if (patLeft < 0) patLeft = 0;
                patientsPB.setMax(sharedPreferences.getInt("free_patients", 0));
                patientsPB.setProgress(patLeft);
                // The plan line uses plan_name, which defaults to "-", followed by the stored
                // days_left.
                tarifniyplan.setText(getResources().getText(R.string.CURRENT_PLAN) + " " + sharedPreferences.getString("plan_name", "-") + " (" + sharedPreferences.getInt("days_left", 0) + "" + getResources().getText(R.string.DAYS_LEFT) + ")");
                costperpatient.setText(getResources().getText(R.string.SELF_PATIENT_PRICE) + " " + KolibriApp.costPatient + " " + sharedPreferences.getString("currency", ""));
                daysleft.setVisibility(View.GONE);
                docdata.setText(getString(R.string.BALANCE) + " " + KolibriApp.ballance + " " + sharedPreferences.getString("currency", "*||*"));
                // Sets the message the expired-plan dialog in onResume will use.
                text = getString(R.string.sub_expired_message);
                break;
            case 4:
                docdata.setText(sharedPreferences.getString("full_name", "noName") + "\n" + getString(R.string.successfull_tests_today) + sharedPreferences.getInt("successful_test", 0));
                tests.setText(getString(R.string.TESTS) + " " + sharedPreferences.getInt("free_tests_left", 0) + " | " + sharedPreferences.getInt("free_tests", 0) + " " + getString(R.string.BONUSES) + " " + sharedPreferences.getInt("bonus_measurement", 0));
                testsPB.setMax(sharedPreferences.getInt("free_tests", 0));
                testsPB.setProgress(sharedPreferences.getInt("free_tests_left", 0));
                patients.setVisibility(View.GONE);
                patientsPB.setVisibility(View.GONE);
                tarifniyplan.setVisibility(View.GONE);
                daysleft.setVisibility(View.GONE);
                costperpatient.setVisibility(View.GONE);
                // ecgCounter is read from "Klbr", not "l". A notification is posted only when it
                // is 2 or more.
                int count = getSharedPreferences("Klbr", Context.MODE_PRIVATE).getInt("ecgCounter", 0);
                if (count > 1) {
                    notificationIntent = new Intent(this, ActivitySendTests.class);
                    // Tapping the notification starts ActivitySendTests as the root of a new task
                    // and clears the existing one.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // FLAG_IMMUTABLE gives the PendingIntent the explicit mutability that Android
                    // 12 and later require.
                    pendingIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                    res = context.getResources();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new Notification.Builder(context, KolibriApp.createNotificationChannel(context));
                    } else
                        builder = new Notification.Builder(context);


                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    final long[] pattern = new long[]{1000};

                    builder.setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icon)
                            .setContentTitle("Previous tests")
                            .setContentText("You have some previous test to calculate")
                            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
                            .setTicker("Previous tests")
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setVibrate(pattern);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // A fixed id makes each later notify replace the earlier notification instead
                    // of adding another.
                    notificationManager.notify(4162, builder.build());

                }

                break;
            default:
                break;
        }
    }

    /**
     * Fetches the account record and copies it into "l". Type 4 queries the medical_staff
     * collection and uses its first item; other types fetch the record for the stored user_id. The
     * raw response is also saved to user.data and encrypted. Message 555 follows every successful
     * response, so updateUI redraws with whatever was committed. An error only logs, and stopping
     * the spinner started by 993 is left to patients().
     */
    public final void user() {
        h.sendEmptyMessage(993);
        SharedPreferences sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        String url = "";
        String token = sharedPreferences.getString("token", "");
        switch (user_type) {
            case 4:
                url = KolibriApp.domain + "/api/medical_staff/";
                break;
            default:
                String id = sharedPreferences.getString("user_id", "");
                url = KolibriApp.domain + "/api/user/" + id;
                break;
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String strJson = response.toString();

                // The field user_type decides the parser. A JSONException in any branch is caught
                // before its puts run, and 555 is still sent.
                switch (user_type) {

                    case 4:
                        try {

                            JSONObject jobj;
                            JSONArray rootArray = response.getJSONArray("_items");
                            // Only the first item is used. An empty _items throws JSONException,
                            // and nothing is stored.
                            jobj = rootArray.getJSONObject(0);
                            int staff_id = jobj.getInt("_id");
                            int failedtests = jobj.getInt("failed_tests");
                            int freePatients = 0;
                            // get returns JSONObject.NULL for a JSON null, and NULL.equals(null)
                            // is true, so a null free_patients keeps the default 0. A missing key
                            // throws instead.
                            if (!jobj.get("free_patients").equals(null)) {
                                freePatients = jobj.getInt("free_patients");
                            }
                            int freeTests = 0;
                            if (!jobj.get("free_tests").equals(null)) {
                                freeTests = jobj.getInt("free_tests");
                            }
                            boolean block = false;
                            // block is the only field checked with has first. A missing key or a
                            // JSON null both leave it false.
                            if(jobj.has("block"))
                                if (!jobj.get("block").equals(null)) {
                                    block = jobj.getBoolean("block");
                                }
                            int bonusTests = jobj.getInt("bonus_measurement");

                            int bonusPatients = jobj.getInt("bonus_patient");

                            int free_tests_left = jobj.getInt("free_tests_left");
                            String fullName = jobj.getString("full_name");
                            String loginEmail = jobj.getString("login_email");
                            String etag = jobj.getString("_etag");

                            String sex = "";
                            // getString on a JSON null returns the text "null", so this comparison
                            // maps a null sex to an empty string.
                            if (!jobj.getString("sex").equals("null")) {
                                sex = jobj.getString("sex");
                            }
                            String phone = jobj.getString("phone");
                            String testUnits = jobj.getString("test_units");
                            String language = jobj.getString("language");
                            int existPatient = jobj.getInt("exist_patient");
                            int successTests = jobj.getInt("successful_test");
                            // All values are read before the first put, so a parse failure leaves
                            // preferences untouched. Here they are staged on edik and written
                            // together by commit.
                            edik.putBoolean("block", block);
                            edik.putInt("staff_id", staff_id);
                            edik.putString("staff_etag", etag);
                            edik.putInt("free_patients", freePatients);
                            edik.putInt("exist_patient", existPatient);
                            edik.putInt("user_type", user_type);
                            edik.putInt("free_tests", freeTests);
                            edik.putInt("failed_tests", failedtests);

                            edik.putString("test_units", testUnits);
                            edik.putInt("free_tests_left", free_tests_left);
                            edik.putString("full_name", fullName);
                            edik.putString("phone", phone);
                            edik.putInt("successful_test", successTests);
                            edik.putString("language", language);
                            edik.putInt("bonus_patient", bonusPatients);
                            edik.putInt("bonus_measurement", bonusTests);
                            edik.commit();

                            // The whole response is saved as text, not just the fields stored
                            // above, before encryptFile is applied to the file.
                            new File(context.getFilesDir(), "").mkdir();
                            File userdata = new File(context.getFilesDir(), "user.data");
                            if (userdata.exists()) userdata.delete();
                            OutputStreamWriter outputStreamWriter = null;
                            try {

                                FileOutputStream fos = new FileOutputStream(userdata);
                                outputStreamWriter = new OutputStreamWriter(fos);
                                outputStreamWriter.write(response.toString());
                                outputStreamWriter.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            KolibriApp.cryptoUtils.encryptFile(userdata, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        break;
                    // Type 3 reads the record at top level. Beyond the common fields it also
                    // stores free_staff, free_staff_left, exist_staff, bonus_staff,
                    // unviewed_measurements and _self_patient.
                    case 3:
                        try {

                            Timestamp current = new Timestamp(new Date().getTime());
                            String datetime = current.toString();

                            int id = response.getInt("_id");
                            int selfpatient = response.getInt("_self_patient");
                            boolean activated = response.getBoolean("activated");
                            boolean block = false;
                            // Same JSON-null test as above but without a has check, so a missing
                            // block key throws and aborts this branch.
                            if (!response.get("block").equals(null)) {
                                block = response.getBoolean("block");
                            }

                            // balance is kept as a string, both in preferences and here.
                            String ballance = response.getString("balance");
                            int exist_patient = response.getInt("exist_patient");
                            int failedtests = response.getInt("failed_tests");
                            int freePatients = 0;
                            if (!response.get("free_patients").equals(null)) {
                                freePatients = response.getInt("free_patients");
                            }
                            int freePatientsLeft = response.getInt("free_patients_left");
                            int free_staff = 0;
                            if (!response.get("free_staff").equals(null)) {
                                free_staff = response.getInt("free_staff");
                            }
                            int free_staff_left = response.getInt("free_staff_left");
                            int freeTests = 0;
                            if (!response.get("free_tests").equals(null)) {
                                freeTests = response.getInt("free_tests");
                            }
                            int free_tests_left = response.getInt("free_tests_left");
                            String fullname = response.getString("full_name");
                            String loginEmail = response.getString("login_email");
                            int unviewed = response.getInt("unviewed_measurements");
                            int exist_staff = response.getInt("exist_staff");

                            int successTests = response.getInt("successful_test");
                            String sex = "";
                            if (!response.getString("sex").equals("null")) {
                                sex = response.getString("sex");
                            }

                            int bonusTests = response.getInt("bonus_measurement");

                            int bonusPatients = response.getInt("bonus_patient");
                            int bonusStaff = response.getInt("bonus_staff");
                            // Again every value is parsed before the first put, so edik only
                            // receives a complete set.
                            edik.putInt("free_staff", free_staff);
                            edik.putInt("free_staff_left", free_staff_left);
                            edik.putInt("user_type", user_type);
                            edik.putBoolean("activated", activated);
                            edik.putBoolean("block", block);
                            edik.putString("balance", ballance);
                            edik.putInt("exist_patient", exist_patient);
                            edik.putInt("free_patients", freePatients);
                            edik.putInt("free_patients_left", freePatientsLeft);
                            edik.putInt("free_tests", freeTests);
                            edik.putInt("free_tests_left", free_tests_left);
                            edik.putString("full_name", fullname);
                            edik.putInt("successful_test", successTests);
                            edik.putInt("unviewed_measurements", unviewed);
                            edik.putInt("exist_staff", exist_staff);
                            edik.putInt("bonus_patient", bonusPatients);
                            edik.putInt("bonus_measurement", bonusTests);
                            edik.putInt("bonus_staff", bonusStaff);
                            edik.putInt("_self_patient", selfpatient);
                            edik.commit();

                            // Same text save and encryption as the staff branch.
                            new File(context.getFilesDir(), "").mkdir();
                            File userdata = new File(context.getFilesDir(), "user.data");
                            if (userdata.exists()) userdata.delete();
                            OutputStreamWriter outputStreamWriter = null;
                            try {

                                FileOutputStream fos = new FileOutputStream(userdata);
                                outputStreamWriter = new OutputStreamWriter(fos);
                                outputStreamWriter.write(response.toString());
                                outputStreamWriter.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            KolibriApp.cryptoUtils.encryptFile(userdata, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        break;
                    default:
                        // Other types parse a smaller set of fields. Here the file write shares
                        // the outer try, so JSON and file errors end in the same place and skip
                        // encryptFile.
                        try {

                            Timestamp current = new Timestamp(new Date().getTime());
                            String datetime = current.toString();

                            int id = response.getInt("_id");
                            int selfpatient = response.getInt("_self_patient");
                            boolean activated = response.getBoolean("activated");
                            boolean block = false;
                            // This branch detects a JSON null by comparing getString with "null"
                            // rather than using get.
                            if (!response.getString("block").equals("null")) {
                                block = response.getBoolean("block");
                            }

                            String ballance = response.getString("balance");
                            int exist_patient = response.getInt("exist_patient");
                            int failedtests = response.getInt("failed_tests");
                            int freePatients = 0;
                            if (!response.get("free_patients").equals(null)) {
                                freePatients = response.getInt("free_patients");
                            }
                            int freePatientsLeft = response.getInt("free_patients_left");
                            int freeTests = 0;
                            if (!response.get("free_tests").equals(null)) {
                                freeTests = response.getInt("free_tests");
                            }
                            int free_tests_left = response.getInt("free_tests_left");
                            int bonusTests = response.getInt("bonus_measurement");
                            String fullname = response.getString("full_name");
                            String loginEmail = response.getString("login_email");
                            String sex = "";
                            if (!response.getString("sex").equals("null")) {
                                sex = response.getString("sex");
                            }
                            int successTests = response.getInt("successful_test");
                            edik.putInt("failed_tests", failedtests);
                            edik.putInt("user_type", user_type);
                            edik.putBoolean("activated", activated);
                            edik.putBoolean("block", block);
                            edik.putString("balance", ballance);
                            edik.putInt("exist_patient", exist_patient);
                            edik.putInt("free_patients", freePatients);
                            edik.putInt("free_patients_left", freePatientsLeft);
                            edik.putInt("free_tests", freeTests);
                            edik.putInt("free_tests_left", free_tests_left);
                            edik.putString("full_name", fullname);
                            edik.putInt("successful_test", successTests);
                            // full_name is also stored as pat_name for these types.
                            edik.putString("pat_name", fullname);
                            edik.putInt("bonus_measurement", bonusTests);
                            edik.putInt("_self_patient", selfpatient);
                            edik.commit();

                            new File(context.getFilesDir(), "").mkdir();
                            File userdata = new File(context.getFilesDir(), "user.data");
                            if (userdata.exists()) userdata.delete();
                            FileOutputStream fos = new FileOutputStream(userdata);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                            outputStreamWriter.write(response.toString());
                            outputStreamWriter.close();
                            KolibriApp.cryptoUtils.encryptFile(userdata, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        break;
                }

                // Sent after every successful response, whether or not parsing worked, so the
                // panel redraws from the committed values.
                h.sendEmptyMessage(555);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged and send no message. The counters stay as previously
                // stored.
                Log.e("VOLLEY", error.toString());
                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null && networkResponse.data != null && networkResponse.statusCode == 422) {

                    String errorMessage = new String(networkResponse.data);


                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Same bearer header as in patients(), using the token read when user() was
                // called.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // Reuses the queue if patients() already built it, otherwise creates it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        // Caching is off and the shared retry policy is applied, as for the patient request.
        req.setShouldCache(false);
        req.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(req);
    }

}
