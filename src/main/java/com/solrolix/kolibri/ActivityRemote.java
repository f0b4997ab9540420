/*
 * Shows a remote patient's medical card and measurement history, keeping both in an encrypted
 * local file (remoteBase.data) that maps patient ids to their profile data, last-sync stamps and
 * measurement trees. onResume reads the profile from that file, fills the card views and starts
 * remoteResultsList. remoteResultsList downloads the measurement list, merges it into the file and
 * tells the handler to rebuild the list from disk. Every network callback reports back by sending
 * a numeric message to the shared Handler, which does all UI work on the main thread. The Volley
 * queue is created lazily by whichever request runs first and stopped and cleared after each
 * response.
 */
package com.solrolix.kolibri;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.Adapters.RemoteHistoryListAdapter;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network path ends in the shared handler, and every screen change goes through
 * ActivityRemoteList, ActivityResult or ActivityLogin. Two patient ids coexist: pat_id is the key
 * into the local file, and patient_id is the value used in server queries.
 */
public class ActivityRemote extends AppCompatActivity implements View.OnClickListener {
    public BluetoothAdapter bluetoothAdapter;
    public AlertDialog dialog;
    public TextView dateofbirth,gender,height,weight,blood,notesDiseases,race,diabetes,smokingdrugs,phonenumber;
    /**
     * "l" holds the session (token, user_id, pat_id, selfpatient, show_failed, remoteflag). "Klbr"
     * holds display values such as lang, name and pol.
     */
    public SharedPreferences offline,sharedPreferences;
    public SharedPreferences.Editor sharedPrefEditor;
    public String gender_text, weight_unit, height_unit;
    /**
     * Localized lists indexed directly by the integer codes stored in the patient data. The
     * blood-type list is the only one read with an offset of one.
     */
    public List<String> bloodTL, rhL, diabetesL, raceL;
    public Toolbar toolbar;
    public Intent intent;
    public Context context;
    public ListView historyList;
    public Handler handler;
    public FloatingActionButton reload;
    public SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * pat_id comes from the "l" preferences and selects the entry in the local file. patient_id
     * starts as "selfpatient" and is replaced in onResume by the "patient_id" field of that entry;
     * it is the id sent to the server.
     */
    public int patient_id = 0,pat_id = 0,user_type = 0;
    public String pat_gender, pat_name,token;
    public String method = "";
    public String handbook = "-";
    /**
     * Created on demand before each request and set back to null by stopRequestQueue, so a null
     * value means no request is in flight through this activity.
     */
    public RequestQueue requestQueue;
    /**
     * Completion flag polled by the delete thread. The unsubscribe listener and remoteList both
     * set it to true, and the polling loop resets it to false.
     */
    public volatile boolean result = false;
    /**
     * The selected patient's entry from the file: "data" holds profile fields, "sync" holds the
     * last-sync stamp, and "history" holds the measurement tree.
     */
    public LinkedHashMap history;
    public LinkedHashMap patientdata;
    /**
     * Whole decoded contents of remoteBase.data, keyed by patient id. It is only replaced when the
     * file exists, so it keeps its previous value otherwise.
     */
    public LinkedHashMap<Integer, HashMap> base;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu_remote);
        // The application context is used for files, toasts and the Volley queue, so none of them
        // hold on to this activity.
        context = getApplicationContext();

        reload = (FloatingActionButton) findViewById(R.id.reload);
        mySwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        dateofbirth = (TextView) findViewById(R.id.dateofbirth);
        historyList = findViewById(R.id.historyList);
        gender = (TextView) findViewById(R.id.gender);
        weight = (TextView) findViewById(R.id.weight);
        height = (TextView) findViewById(R.id.height);
        blood = (TextView) findViewById(R.id.blood);
        diabetes = (TextView) findViewById(R.id.diabetes);
        race = (TextView) findViewById(R.id.race);
        TextView testTv = findViewById(R.id.textView3);
        notesDiseases = findViewById(R.id.notesDiseases);
        notesDiseases.setTag(notesDiseases.getText().toString());
        smokingdrugs = findViewById(R.id.smokingdrugs);
        phonenumber = findViewById(R.id.phonenumber);

        toolbar = findViewById(R.id.toolbar1);

        sharedPreferences = getSharedPreferences("Klbr", MODE_PRIVATE);
        sharedPrefEditor = sharedPreferences.edit();
        offline = getSharedPreferences("l", MODE_PRIVATE);
        // Provisional value only; onResume overwrites patient_id from the stored profile before
        // any request is built.
        patient_id = offline.getInt("selfpatient", 0);
        // Read again in onResume, which turns the adapter on if it is off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Created on the main thread without an explicit looper, so it is bound to the main
        // looper. Messages sent from the delete thread and from Volley callbacks therefore run
        // here, on the UI thread. msg.what selects the action; only code 435 reads msg.obj.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    // Shows a blocking wait dialog and stores it in the dialog field. Code 2
                    // cancels it, and onDestroy dismisses it.
                    case 1:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRemote.this);

                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_wait, null);
                        builder.setView(dialogView);

                        dialog = builder.create();

                        dialog.show();
                        break;

                    // Sent by remoteList after the remote-patient list has been rewritten. It
                    // closes the wait dialog and leaves through onBackPressed, which opens
                    // ActivityRemoteList.
                    case 2:
                        dialog.cancel();
                        onBackPressed();
                        break;

                    // Generic failure toast, sent by ErrorListener for the HTTP statuses it
                    // recognizes.
                    case 34:
                        Toast.makeText(ActivityRemote.this,getResources().getText(R.string.error_toast),Toast.LENGTH_SHORT).show();
                        break;


                    // Rebuilds the list entirely from the file just written by remoteResultsList,
                    // not from the response object. The adapter receives this handler so list
                    // items can post messages back here.
                    case 341:
                        TreeMap reversedTree = loadRemoteHistory(pat_id);
                        RemoteHistoryListAdapter listAdapter = new RemoteHistoryListAdapter(
                                ActivityRemote.this, reversedTree, handler);
                        historyList.setAdapter(listAdapter);
                        historyList.setEnabled(true);
                        historyList.setVisibility(View.VISIBLE);

                        break;
                    // The list is hidden while the request runs and is not shown again on success,
                    // because the screen is replaced by ActivityResult.
                    case 435://load a single measurement
                        historyList.setVisibility(View.INVISIBLE);
                        int patientId = patient_id;
                        // msg.obj must be the measurement id as a String. A non-numeric value
                        // throws NumberFormatException here.
                        int item_id = Integer.parseInt((String) msg.obj);
                        SharedPreferences preferences = getSharedPreferences("l", MODE_PRIVATE);
                        // The token and language are copied into locals so the anonymous request's
                        // getHeaders can capture them.
                        String token = preferences.getString("token", "");
                        SharedPreferences test = getSharedPreferences("Klbr", MODE_PRIVATE);
                        String lang = test.getString("lang", "en");

                        String url2;
                        // Filters by patient_id, the server-side id taken from the profile, not by
                        // pat_id. The embedded parameter appears twice in the query.
                        url2 = KolibriApp.domain +
                                "/api/measurements/" +
                                item_id +
                                "?embedded={%22measurements_parameters%22:true,%20%22measurement_diseases%22:true}&where=" +
                                "_patient_id==" + patientId +
                                "&embedded={%22measurements_parameters%22:true,%20%22measurement_diseases%22:true}";

                        // A successful response goes to StringListener, which saves the measurement
                        // for ActivityResult and sends 567. Failures go to the shared ErrorListener.
                        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url2, null,
                                new StringListener(),
                                new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        historyList.setVisibility(View.VISIBLE);
                                        super.onErrorResponse(error);
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Authorization", "Bearer " + token);
                                headers.put("Accept-Language", lang);
                                return headers;
                            }
                        };
                        // Caching is disabled so each item tap reaches the server.
                        objectRequest.setShouldCache(false);
                        objectRequest.setRetryPolicy(KolibriApp.retryPolicy);

                        // The queue may have been cleared by stopRequestQueue after an earlier
                        // response, so it is recreated when needed.
                        if (requestQueue == null) {
                            requestQueue = Volley.newRequestQueue(context);
                        }
                        requestQueue.add(objectRequest);

                        break;
                    // Failure of the measurement-list request. It stops the spinner and shows the
                    // list again, which may still hold its previous adapter.
                    case 436:
                        mySwipeRefreshLayout.setRefreshing(false);
                        historyList.setVisibility(View.VISIBLE);
                        Toast.makeText(context, R.string.remote_unable_to_load_results_toast, Toast.LENGTH_SHORT)
                                .show();
                        historyList.setEnabled(true);
                        break;

                    case 437:
                        Toast.makeText(context, R.string.remote_you_are_already_connected_to_user, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 438:
                        Toast.makeText(context, R.string.NO_SUCH_USER, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    // Before opening ActivityResult, the server-side patient_id is saved as
                    // "selfpatient" and "remoteflag" is set. The activity is then finished, so
                    // going back does not return here.
                    case 567:
                        ActivityRemote activityRemote = ActivityRemote.this;
                        activityRemote.intent = new Intent(ActivityRemote.this,ActivityResult.class);
                        activityRemote.intent.putExtra("pat_id", pat_id);
                        activityRemote.intent.putExtra("pat_name", pat_name);

                        SharedPreferences preferences1 = getSharedPreferences("l", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences1.edit();
                        editor.putInt("selfpatient", patient_id);
                        editor.putBoolean("remoteflag", true);
                        editor.commit();

                        startActivity(activityRemote.intent);
                        finish();
                        break;
                    // Sent at the start of every list reload. The spinner is only turned on if it
                    // is not already running, so a swipe (which turns it on itself) and a button
                    // press behave the same.
                    case 993:
                        if (!mySwipeRefreshLayout.isRefreshing()) mySwipeRefreshLayout.setRefreshing(true);
                        historyList.setVisibility(View.GONE);
                        break;

                    case 1078:
                        Toast.makeText(context, R.string.remote_cant_view_failed_test, Toast.LENGTH_SHORT)
                                .show();
                        break;

                }
            }
        };

        // Swipe, the reload button, the results click, the show-failed toggle and onResume all run
        // the same remoteResultsList.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This method performs the actual data-refresh operation.
                        // The method calls setRefreshing(false) when it's finished.
                        try {
                            remoteResultsList();
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                    }

                }
        );

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    remoteResultsList();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Back always opens ActivityRemoteList and finishes this screen, whatever activity started it.
     * The Up arrow and message 2 use the same path.
     */
    @Override
    public void onBackPressed() {

        Intent intent;
        intent = new Intent(ActivityRemote.this, ActivityRemoteList.class);
        startActivity(intent);
        finish();
    }

    /**
     * Responds only to the logout and results ids. This logout clears the stored credentials but,
     * unlike the menu logout, does not call KolibriApp.logoutClean.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.logout:
                SharedPreferences preferences = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("token", "");
                editor.putString("user_id", "");
                editor.putString("pwd", "");
                editor.putString("lgn", "");
                editor.commit();
                finish();
                Intent intent = new Intent(ActivityRemote.this, ActivityLogin.class);
                startActivity(intent);
                break;
            case R.id.results:
                try {
                    remoteResultsList();
                } catch (IOException e){
                    e.printStackTrace();
                }
                break;

        }

    }

    /**
     * The checkbox is found by its position, so the show-failed entry must stay second in
     * patientmenu_remote. Its state mirrors "show_failed", which defaults to true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patientmenu_remote, menu);
        MenuItem showFailedItem = menu.getItem(1);
        boolean showFailed = getSharedPreferences("l", MODE_PRIVATE).getBoolean("show_failed", true);
        if (showFailed)
            showFailedItem.setChecked(true);
        else
            showFailedItem.setChecked(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.system_settings:
                startActivity(new Intent(this, ActivitySystemSettings.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, ActivitySettings.class));
                return true;
            case R.id.toSite:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KolibriApp.domain));
                startActivity(browserIntent);
                return true;
            // The stored token and login fields are blanked before logoutClean runs, so nothing
            // left in "l" can sign requests.
            case R.id.action_logout:
                SharedPreferences preferences = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("token", "");
                editor.putString("user_id", "");
                editor.putString("pwd", "");
                editor.putString("lgn", "");
                editor.commit();

                KolibriApp.logoutClean(ActivityRemote.this);
                startActivity(new Intent(this, ActivityLogin.class));
                finish();
                return true;

            // Sends the remote patient's id and user_type with the "remote" marker to
            // ActivityMedicalCard, then finishes this screen. The card is rebuilt from the file on
            // return.
            case R.id.action_edit_patient:
                Intent intent = new Intent(ActivityRemote.this,ActivityMedicalCard.class);
                intent.putExtra("user_type",this.user_type);
                intent.putExtra("pat_id",this.pat_id);
                intent.putExtra("patient_type","remote");
                startActivity(intent);
                finish();
                return true;

            // Confirmation uses the stop-test layout with its text replaced. "No" does nothing
            // beyond closing the dialog.
            case R.id.action_delete_patient:
                AlertDialog.Builder builderStop = new AlertDialog.Builder(ActivityRemote.this);

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_stop_test, null);

                TextView message = dialogView.findViewById(R.id.textView2);
                message.setText(R.string.remote_delete_patient_message);

                builderStop.setView(dialogView);

                builderStop.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                builderStop.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The network wait runs on a worker thread, so the polling loop below does
                        // not block the UI thread. UI changes go through the handler.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int id = pat_id;
                                // Shows the wait dialog. Code 2, sent later by remoteList, closes
                                // it.
                                handler.sendEmptyMessage(1);

                                SharedPreferences preferences = getSharedPreferences("l", MODE_PRIVATE);
                                // Writes the shared token field, which getHeaders of this and
                                // later requests reads.
                                token = preferences.getString("token", "");

                                String url = KolibriApp.domain +
                                        "/api/remote-patient/" +
                                        id +
                                        "/unsubscribe";

                                JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // This callback and the error listener below both
                                                // set result.
                                                result = true;
                                            }
                                        }, new ActivityRemote.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                super.onErrorResponse(error);
                                                result = true;
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        headers.put("Authorization", "Bearer " + token);
                                        return headers;
                                    }
                                };
                                objectRequest.setShouldCache(false);
                                objectRequest.setRetryPolicy(KolibriApp.retryPolicy);

                                if (requestQueue == null) {
                                    requestQueue = Volley.newRequestQueue(context);
                                }
                                requestQueue.add(objectRequest);

                                // Polls every 10 ms until the unsubscribe response sets result. It
                                // then clears the flag so later waits start from false.
                                while (true) {
                                    if (result) {
                                        result = false;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Refreshes the full remote-patient list after the unsubscribe.
                                // Its response rewrites the file and sends 2, which leaves for
                                // ActivityRemoteList.
                                try {
                                    remoteList();
                                } catch (IOException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                    }
                });


                dialog = builderStop.create();
                dialog.show();
                return true;
            // The checkbox is flipped by hand because checkable menu items do not toggle
            // themselves. The new state is saved before the reload, so remoteResultsList reads it
            // when choosing the URL.
            case R.id.setting_show_failed:
                item.setChecked(!item.isChecked());
                SharedPreferences preferences1 = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor editor1 = preferences1.edit();
                editor1.putBoolean("show_failed", item.isChecked()).commit();
                try {
                    remoteResultsList();
                } catch (IOException e){
                    e.printStackTrace();
                }
                return true;

            // ActivityMainMenuDoc.reconnect is given the current dialog and returns the one to
            // keep, so onDestroy dismisses the right instance.
            case R.id.reconnect:
                dialog=ActivityMainMenuDoc.reconnect(ActivityRemote.this, dialog);
                return true;
            case R.id.profile_settings:
                startActivity(new Intent(this, ActivityProifileSettings.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Paired with activityResumed in onResume so KolibriApp is notified of both transitions.
     */
    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();

        // The biometric or PIN check runs on every resume, before any patient data is shown.
        PinCodeUtils.biometricAccess(this);

        // The flag is cleared before recreate, so the recreated activity applies the new locale
        // without recreating again.
        if (KolibriApp.settingsLocaleFlag) {
            KolibriApp.settingsLocaleFlag = false;
            this.recreate();
        }

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();

        // Everything that identifies the shown patient is reloaded from "l" on each resume, so
        // changes made by other screens are picked up.
        user_type = offline.getInt("user_type", 0);
        String user_id = offline.getString("user_id", "0");

        pat_id = offline.getInt("pat_id", 0);
        pat_name = offline.getString("pat_name", "0");
        pat_gender = offline.getString("pat_gender", "0");
        String pat_age = offline.getString("pat_age", "0");
        token=offline.getString("token","");

        // This local shadows the field. The file lookup uses pat_id, and the field is set later
        // from the profile.
        int patient_id = pat_id;

        File hist = new File(context.getFilesDir(), "");
        hist.mkdirs();
        // The file is decrypted by cryptoUtils into a LinkedHashMap keyed by Integer patient id,
        // so the int key below is autoboxed to match.
        File remoteBase = new File(context.getFilesDir(), "remoteBase.data");

        // Starts empty so a missing file or an absent patient leaves history without a "data"
        // entry.
        history = new LinkedHashMap();
        if(remoteBase.exists()){
            base = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(remoteBase, context);
            if(base.containsKey(patient_id)) history = (LinkedHashMap) base.get(patient_id);
            }



        // The profile map that every getFromBase call below reads from.
        patientdata = (LinkedHashMap) history.get("data");

        //установка верхней панели
        sharedPrefEditor = sharedPreferences.edit();
        // The name and gender are written to "Klbr" and read back when the toolbar is set up
        // further down.
        sharedPrefEditor.putString("name", pat_name);
        sharedPrefEditor.putString("pol", pat_gender);
        sharedPrefEditor.commit();

        // The casts on getFromBase results follow its first argument: 1 gives int, 2 gives
        // boolean, 3 gives String and 4 gives double.
        this.patient_id = (int) ActivityMedicalCard.getFromBase(1, "patient_id",patientdata);

      dateofbirth.setText(getString(R.string.BIRTH) + " "  + (String) ActivityMedicalCard.getFromBase(3,"patient_birth_day",patientdata));


        // Only "female" and "male" are translated. Any other stored value is shown as it is.
        gender_text = (String) ActivityMedicalCard.getFromBase(3,"patient_gender",patientdata);
        if (gender_text.equals("female")) gender_text = getString(R.string.FEMALE);
        else if (gender_text.equals("male")) gender_text = getString(R.string.MALE);
        gender.setText(getString(R.string.SEX_TITLE) + " " + gender_text);

        // The raw unit codes are compared here before they are replaced with localized labels
        // below. A unit other than kg or cm drops the text label and shows only the number.
        weight_unit = (String) ActivityMedicalCard.getFromBase(3,"patient_weight_unit",patientdata);
        height_unit = (String) ActivityMedicalCard.getFromBase(3,"patient_height_unit",patientdata);
        if (weight_unit.equals("kg")) {
            DecimalFormat df2 = new DecimalFormat("#0");
            weight.setText(getString(R.string.WEIGHT) + " " + df2.format((double)ActivityMedicalCard.getFromBase(4,"patient_weight",patientdata)));

        } else {
            DecimalFormat df2 = new DecimalFormat("#0");
            weight.setText("" + df2.format((double)ActivityMedicalCard.getFromBase(4,"patient_weight",patientdata)));

        }
        // Centimetres are rounded to whole numbers, and any other unit keeps two decimals. For
        // example, 175.4 shows as "175" in cm, while 5.75 shows as "5.75". Weight always uses
        // "#0", so 70.6 shows as "71".
        if (height_unit.equals("cm")) {
            DecimalFormat df2 = new DecimalFormat("#0");
            height.setText(getString(R.string.HEIGHT) + " " + df2.format((double)ActivityMedicalCard.getFromBase(4,"patient_height",patientdata)));

        } else {
            DecimalFormat df2 = new DecimalFormat("#0.00");
            height.setText("" + df2.format((double)ActivityMedicalCard.getFromBase(4,"patient_height",patientdata)));

        }

        // Runs after the numbers are set, so the label is appended last. For example, the text
        // becomes "<WEIGHT> 71, <KG>".
        if (weight_unit.equals("kg")) weight_unit = getString(R.string.KG);
        else weight_unit = getString(R.string.LB);


        if (height_unit.equals("cm")) height_unit = getString(R.string.CM);
        else height_unit = getString(R.string.FT);

        weight.append(", " + weight_unit);
        height.append(", " + height_unit);

        bloodTL = Arrays.asList(getResources().getStringArray(R.array.bloodType));
        rhL = Arrays.asList(getResources().getStringArray(R.array.rh));
        diabetesL = Arrays.asList(getResources().getStringArray(R.array.diabetes));
        raceL = Arrays.asList(getResources().getStringArray(R.array.races));

      // The race, rh and diabetes codes are used directly as list indexes. The blood-type code is
      // reduced by one, so a stored 2 shows the second bloodType entry.
      race.setText(raceL.get((int)ActivityMedicalCard.getFromBase(1,"patient_race",patientdata)));
      blood.setText(getString(R.string.BLOOD) + " " +
              bloodTL.get((int)ActivityMedicalCard.getFromBase(1,"patient_blood_type",patientdata) - 1) + " " + getString(R.string.RH) + " " +
              rhL.get((int)ActivityMedicalCard.getFromBase(1,"patient_rh_factor",patientdata)));
      diabetes.setText(getString(R.string.DIABETES) + " " +
              diabetesL.get((int)ActivityMedicalCard.getFromBase(1,"patient_diabetes",patientdata)));
        // Builds one line from two boolean fields, each written as the localized yes or no.
        smokingdrugs.setText(getString(R.string.SMOKING) + "  - ");
        if((boolean)(ActivityMedicalCard.getFromBase(2,"patient_smoking",patientdata)))
            smokingdrugs.append(getString(R.string.YES));
        else
            smokingdrugs.append(getString(R.string.no));
        smokingdrugs.append(", " + getString(R.string.DRUGS) + "  - ");
        if((boolean)(ActivityMedicalCard.getFromBase(2,"patient_drugs",patientdata)))
            smokingdrugs.append(getString(R.string.YES));
        else
            smokingdrugs.append(getString(R.string.no));
        phonenumber.setText(getString(R.string.PHONE_1) + " " + (String) ActivityMedicalCard.getFromBase(3, "phone",patientdata));

        toolbar.setTitle("");
        ImageView toolbarGenderImage = findViewById(R.id.toolbarGenderImage);
        TextView name_show = (TextView) findViewById(R.id.patientName);
        name_show.setText(sharedPreferences.getString("name", ""));
        // Only "male" selects the male icon; any other value, including empty, shows the female
        // icon.
        String patientGender = sharedPreferences.getString("pol", "");
        switch (patientGender){
            case "male":
                toolbarGenderImage.setImageDrawable(getDrawable(R.drawable.male));
                break;
            default:
                toolbarGenderImage.setImageDrawable(getDrawable(R.drawable.female));
        }

        // The diseases arrive as a JSON array string of objects with "code" and "description". A
        // TreeMap keyed by code lists them sorted by code, and a repeated code keeps the last
        // description.
        JSONArray js = null;
        TreeMap tm=new TreeMap();
        Iterator iterator;
        try {
            // If parsing stops partway, the entries read before the JSONException are still shown.
            js = new JSONArray((String) ActivityMedicalCard.getFromBase(3,"patient_custom_diseases",patientdata));
            for(int i = 0; i < js.length(); i++) {
                JSONObject iObj = (JSONObject) js.get(i);
                tm.put((String) iObj.get("code"),(String) iObj.get("description"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        iterator = tm.keySet().iterator();

        // Each disease adds "\n", its code, "\n", its description and "\n" after the header's
        // ":\n".
        notesDiseases.setText((String) notesDiseases.getTag());
        notesDiseases.append(":\n");
        while (iterator.hasNext())
        {
            String code = (String) iterator.next();
            notesDiseases.append("\n"+ code +"\n" + (String) tm.get(code) +"\n");
        }
        // A text shorter than 10 characters is replaced with the localized diseases header and
        // "none".
        if(notesDiseases.getText().length()<10){
            notesDiseases.setText(getString(R.string.PATIENT_DISEASES) + ":\n"+getString(R.string.none));
        }
        // The card is filled from the file first, then the list is refreshed from the server on
        // every resume.
        try {
            remoteResultsList();
        }catch (IOException e){
            e.printStackTrace();
        }


    }
    /**
     * Downloads every remote patient the account can see and rewrites remoteBase.data from that
     * list, carrying over each patient's stored history. The write happens in the Volley response
     * callback, so the method returns before the file changes.
     */
    public void remoteList() throws IOException{
        String url = KolibriApp.domain + "/api/remote_patient";

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        response.toString();

                        try {
                            // The old contents are read first so stored measurement histories
                            // survive the rewrite.
                            File file = new File(context.getFilesDir(),  "remoteBase.data");
                            LinkedHashMap base = null;
                            if (file.exists()){
                                base = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, context);
                            }

                            // Each element of "_items" becomes one patient entry. Every field is
                            // stored as a String, and "_id" is also read as an int for the key.
                            JSONArray jsonArray = response.getJSONArray("_items");
                            JSONObject jsonObject;
                            Iterator iterator;
                            AbstractMap history = new LinkedHashMap();
                            int id = 0;
                            AbstractMap patient_data = new LinkedHashMap();
                            AbstractMap history_tree = new TreeMap();
                            AbstractMap sync = new LinkedHashMap();

                            // The new file contents. Any patient missing from the response is
                            // dropped because this map replaces the old one completely.
                            AbstractMap<Integer, HashMap> base1 = new LinkedHashMap<>();


                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);

                                for (iterator = jsonObject.keys(); iterator.hasNext(); ) {
                                    String key = iterator.next().toString();
                                    if(key.equals("_id")){
                                        id = jsonObject.getInt(key);
                                    }
                                    patient_data.put(key, jsonObject.getString(key));
                                }
                                //сохраняем время синхронизации
                                Date date = new Date();
                                Timestamp ts = new Timestamp(date.getTime());
                                // "data" gets a lastsync string, and "sync" gets the same moment
                                // as a Timestamp object.
                                patient_data.put("lastsync", ts.toString());
                                history.put("data", patient_data);
                                Date date2 = new Date();
                                Timestamp ts2 = new Timestamp(date2.getTime());
                                sync.put("lastsync", ts2);

                                history.put("sync", sync);
                                history.put("history", history_tree);
                                //история для пациента загрузится при открытии и анализе

                                base1.put(id, (HashMap) history);

                                // Fresh maps are made for each item, so entries do not share their
                                // data maps.
                                history = new LinkedHashMap();
                                patient_data = new LinkedHashMap();
                                history_tree = new TreeMap();
                                sync = new LinkedHashMap();
                            }

                            //добавляем историю
                            Iterator b = base1.keySet().iterator();
                            // For ids present in both the old and new maps, the old history tree
                            // replaces the empty one, so history downloaded earlier is kept.
                            if(base != null){
                                while (b.hasNext()){
                                    int patient_id = (int)b.next();

                                    //выгружаем историю измерений пациента, находящегося в базе
                                    //и одноименного удаленному пациенту(такой id существует)
                                    if(base.containsKey(patient_id)){
                                        TreeMap testlist = (TreeMap)((LinkedHashMap) base.get(patient_id)).get("history");
                                        ((HashMap)base1.get(patient_id)).remove("history");
                                        ((HashMap)base1.get(patient_id)).put("history", testlist);
                                    }
                                }
                            }

                            File dir = new File(context.getFilesDir(),  "");
                            dir.mkdir();
                            File file2 = new File(context.getFilesDir(),  "remoteBase.data");
                            // The file is deleted, written in plain serialized form, then
                            // encrypted in place by cryptoUtils. Readers must go through
                            // decryptObjectFromFileData.
                            if(file2.exists()) file2.delete();
                            try {
                                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file2));
                                oos.writeObject(base1);
                                oos.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            KolibriApp.cryptoUtils.encryptFile(file2,context);



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Releases the delete thread's polling loop. Message 2 then closes the
                        // wait dialog and leaves the screen.
                        result = true;
                        handler.sendEmptyMessage(2);
                        // Stopping clears the queue, so the next request creates a new one.
                        stopRequestQueue();
                    }
                }, new ErrorListener()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Uses the token field, which onResume and the delete thread fill from "l".
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        objectRequest.setShouldCache(false);
        objectRequest.setRetryPolicy(KolibriApp.retryPolicy);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(objectRequest);
    }


    /**
     * The dialog is dismissed so its window does not outlive the activity. The map references are
     * cleared on the way out.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null)
            dialog.dismiss();
        base=null;
        history = null;
        sharedPrefEditor = null;
        sharedPreferences = null;

    }
    /**
     * Returns the stored measurement tree for the pat_id entry of the file. When the file is
     * missing it returns an empty tree with reversed Integer order, matching the order
     * remoteResultsList stores; so it does when pat_id has no entry.
     */
    public TreeMap loadRemoteHistory(int patient_id){
        File file = new File(context.getFilesDir(),  "remoteBase.data");

        if(file.exists()) {
            LinkedHashMap base = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, context);

            LinkedHashMap history = new LinkedHashMap();
            if (base.containsKey(pat_id))
                history = (LinkedHashMap) base.get(pat_id);

            TreeMap reversedTree = (TreeMap<Integer, LinkedHashMap>) history.get("history");
            if (reversedTree != null)
                return reversedTree;
        }
        Comparator<Integer> integerComparator = Collections.reverseOrder();
        TreeMap reversedTree = new TreeMap<Integer, LinkedHashMap>(integerComparator);
        return reversedTree;

    }

    /**
     * Shared failure path for every request. It logs the error and, only when a response body
     * exists, shows the generic toast for 400, 401, 406, 422, 500 and 502. Other statuses, and
     * failures with no response such as timeouts, are only logged.
     */
    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {


            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
            if ((response != null) && (response.data != null)) {
                switch (response.statusCode) {
                    case 502:
                        handler.sendEmptyMessage(34);
                        break;
                    case 422:
                        String jsonError = new String(response.data);


                        handler.sendEmptyMessage(34);
                        break;
                    case 406:
                        handler.sendEmptyMessage(34);
                        break;
                    case 500:
                        handler.sendEmptyMessage(34);
                        break;
                    case 400:
                        handler.sendEmptyMessage(34);
                        break;
                    case 401:
                        handler.sendEmptyMessage(34);
                        break;
                }
            }

            // Runs on every failure, so the next request starts with a fresh queue.
            stopRequestQueue();
        }
    }


    // Opens the result screen once a single measurement has been loaded
    private class StringListener implements Response.Listener<JSONObject> {
        public StringListener() {
        }

        @Override
        public void onResponse(JSONObject response) {
            // Code 567 reads the pat_id and pat_name fields, so those must be set, which onResume
            // does before any item can be tapped.
            handler.sendEmptyMessage(567);
            ActivityTestArchive.saveResult(response, patient_id, context);
            stopRequestQueue();
        }
    }


    /**
     * Fetches up to 100 measurements for patient_id and stores them under pat_id in the file.
     * Message 341 then rebuilds the list from disk. The spinner is turned off in the response
     * callback or by message 436 on failure.
     */
    public void remoteResultsList()throws IOException {

        handler.sendEmptyMessage(993);

        SharedPreferences preferences = getSharedPreferences("l", MODE_PRIVATE);
        // Defaults to true, so failed tests are listed unless the menu toggle turned them off. The
        // false branch adds the succeeded==true condition to the filter.
        boolean showFailed = preferences.getBoolean("show_failed",true);

        String url;
        if (showFailed) {
            url = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]" +
                    "&where=_patient_id==" + patient_id + "&max_results=100";
        } else {
            url = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]" +
                    "&where=_patient_id==" + patient_id + "%20and%20succeeded==true" + "&max_results=100";
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        response.toString();
                        File file = new File(context.getFilesDir(),  "remoteBase.data");
                        // The response is only merged when the file exists, because the patient's
                        // profile must already be stored under pat_id.
                        if(file.exists()) {
                            LinkedHashMap base = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, context);
                            try {

                                LinkedHashMap history = new LinkedHashMap();

                                if (base.containsKey(pat_id))
                                    history = (LinkedHashMap) base.get(pat_id);

                                // Reverse Integer order puts the highest measurement id first. For
                                // example, ids 5, 12 and 8 iterate as 12, 8, 5.
                                Comparator<Integer> integerComparator = Collections.reverseOrder();
                                TreeMap reversedTree = new TreeMap<Integer, LinkedHashMap>(integerComparator);

                                LinkedHashMap patient_data = (LinkedHashMap) history.get("data");
                                LinkedHashMap sync = new LinkedHashMap();


                                JSONArray jsonArray = response.getJSONArray("_items");
                                JSONObject jsonObject;
                                Iterator iterator;

                                LinkedHashMap test = new LinkedHashMap();

                                int id=0;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);

                                    for (iterator = jsonObject.keys(); iterator.hasNext(); ){
                                        String key = iterator.next().toString();
                                        if(key.equals("_id")){
                                            id = jsonObject.getInt(key);
                                        }
                                        // Each value is turned into a String by concatenation, so
                                        // nested JSON and nulls are stored as their text form.
                                        test.put(key, jsonObject.get(key)+"");
                                    }

                                    // The tree is rebuilt from this response alone, so
                                    // measurements no longer returned disappear from the stored
                                    // history.
                                    reversedTree.put(id, test);

                                    test = new LinkedHashMap();

                                }
                                Date date = new Date();
                                Timestamp ts = new Timestamp(date.getTime());
                                // The profile's lastsync string is changed in place on the map
                                // that is stored back under pat_id below.
                                // Without a stored profile for pat_id nothing is merged.
                                if (patient_data != null) {
                                patient_data.put("lastsync", ts.toString());
                                sync.put("lastsync", new Timestamp(new Date().getTime()));
                                history.put("sync", sync);
                                history.put("history", reversedTree);
                                // Replaces only this patient's entry; other patients in the file
                                // are rewritten unchanged.
                                base.put(pat_id, history);
                                }

                                File dir = new File(context.getFilesDir(), "");
                                dir.mkdir();
                                File file2 = new File(context.getFilesDir(), "remoteBase.data");
                                if (file2.exists()) file2.delete();
                                try {
                                    ObjectOutputStream oos =
                                            new ObjectOutputStream(new FileOutputStream(file2));
                                    oos.writeObject(base);
                                    oos.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // The file uses the same delete, serialize and encrypt sequence as
                                // remoteList.
                                KolibriApp.cryptoUtils.encryptFile(file2, context);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                            mySwipeRefreshLayout.setRefreshing(false);
                            // Sent only after the encrypted file is written, because code 341
                            // reads the list back from the file.
                            handler.sendEmptyMessage(341);
                            stopRequestQueue();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Posts 436 first, then the shared handling runs, which logs, may post the
                        // generic toast and stops the queue.
                        handler.sendEmptyMessage(436);
                        super.onErrorResponse(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // Caching is off so each refresh reaches the server.
        objectRequest.setShouldCache(false);
        objectRequest.setRetryPolicy(KolibriApp.retryPolicy);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(objectRequest);
    }

    /**
     * Stops every request still in the queue and clears the reference, so the lazy checks before
     * each add create a new queue.
     */
    public void stopRequestQueue(){
        if(requestQueue!=null){
            requestQueue.stop();
            requestQueue=null;
        }
    }

    /**
     * The toolbar Up arrow uses the same path as Back, leading to ActivityRemoteList.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
