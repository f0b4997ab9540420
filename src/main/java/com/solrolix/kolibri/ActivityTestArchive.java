/*
 * Shows a patient's measurement history from the server, keeps it in an encrypted local cache, and
 * opens one measurement's full result. onResume reads the session from the "l" preferences and
 * calls getTestArchive, which fetches the list, merges it into testArchive.data under pat_id,
 * writes and encrypts the file, then posts 341. Case 341 rebuilds the list adapter from that file
 * through loadTestArchive. Case 435 fetches one measurement by id, turns it into a
 * TestInfo/Parameters map, saves it with Test.saveLastResultData and posts 567, which starts
 * ActivityResult. Every UI change goes through the one handler, and both requests share a lazily
 * created queue that stopRequestQueue discards after each reply.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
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
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the results and logout view ids handled in onClick,
 * besides the anonymous listeners set up in onCreate.
 */
public class ActivityTestArchive extends AppCompatActivity implements View.OnClickListener {

    /**
     * The single message loop for every UI change in this screen. It is created in onCreate and
     * handed to RemoteHistoryListAdapter, so no message can be posted before onCreate has run.
     */
    public Handler handler;
    private ListView historyList;
    /**
     * Both this button and the swipe gesture only call getTestArchive.
     */
    public FloatingActionButton reload;
    private Intent intent;
    /**
     * Created on first use and set back to null by stopRequestQueue, so every place that adds a
     * request checks for null first and builds a new queue.
     */
    private RequestQueue requestQueue = null;
    private Context context;
    private Toolbar toolbar;
    /**
     * sharedPreferences is the "Klbr" file (lang, name, pol); offline is the "l" file (token,
     * user_type, pat_id, selfpatient, show_failed). Case 567 and action_logout reassign offline,
     * but always to the same "l" file.
     */
    private SharedPreferences sharedPreferences, offline;
    /**
     * Filled in onResume from the cached file, before the network refresh begins.
     */
    public TreeMap testHistory;
    /**
     * Holds either the wait dialog from message 1 or the one returned by
     * ActivityMainMenuDoc.reconnect. It is dismissed in onDestroy.
     */
    public AlertDialog dialog;
    /**
     * Read in onResume. It picks the toolbar header and the menu resource. onBackPressed reads
     * user_type again straight from the preferences.
     */
    private int user_type;
    private String pat_name, pat_gender, token;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private ProgressBar listProgress;
    /**
     * patient_id comes from "selfpatient" in onCreate and goes into both request URLs and the
     * saved result. pat_id comes from "pat_id" in onResume and is the key of the cached archive.
     */
    private int patient_id = 0, pat_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_archive);

        // The application context is used for files, toasts and the Volley queue. Dialogs and the
        // 5 toast use the activity itself.
        context = getApplicationContext();
        reload = this.findViewById(R.id.reload);
        mySwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        listProgress = this.findViewById(R.id.listProgress);
        historyList = this.findViewById(R.id.historyList);
        toolbar = this.findViewById(R.id.toolbar1);
        sharedPreferences = getSharedPreferences("Klbr", MODE_PRIVATE);
        offline = getSharedPreferences("l", MODE_PRIVATE);
        // Read only once here, so a later change to "selfpatient" takes effect only when the
        // activity is created again.
        patient_id = offline.getInt("selfpatient", 0);

        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is not null
        // at this point.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Created on the thread that runs onCreate, so every case below runs on the main thread
        // and may touch views. Volley also delivers its callbacks on the main thread, so a message
        // posted from a callback runs only after that callback returns.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    // Opens one measurement. The list is hidden behind the progress bar until case
                    // 567 leaves the screen or case 436 restores it.
                    case 435:
                        historyList.setVisibility(View.INVISIBLE);
                        listProgress.setVisibility(View.VISIBLE);
                        String patient_id1 = "";
                        // msg.obj must be a String holding a decimal id. Any other object type or
                        // text throws here, before any request is made.
                        int measurement_id = Integer.parseInt((String) msg.obj);
                        String patientid = patient_id1 + patient_id;
                        SharedPreferences offline = getSharedPreferences("l", MODE_PRIVATE);
                        // The token and language are read fresh from the preferences here rather
                        // than taken from the fields, and the language falls back to "en".
                        String token = offline.getString("token", "");
                        SharedPreferences sharedPreferences = getSharedPreferences("Klbr", MODE_PRIVATE);
                        String lang = sharedPreferences.getString("lang", "en");
                        // %22 and %20 are URL-encoded quote and space, so embedded is a JSON
                        // object that asks the server to inline the parameter and disease
                        // sub-documents. The where filter limits the result to patient_id.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                                KolibriApp.domain + "/api/measurements/" + measurement_id + "?embedded={%22measurements_parameters%22:true,%20%22measurement_diseases%22:true}&where=_patient_id==" + patientid + "&embedded={%22measurements_parameters%22:true,%20%22measurement_diseases%22:true}", null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // This message is queued, and it runs only after
                                        // onResponse returns, so saveLastResultData has finished
                                        // writing results.klb before case 567 starts
                                        // ActivityResult.
                                        handler.sendEmptyMessage(567);
                                        saveResult(response, patient_id, context);
                                        // Releases the queue built for this request. The next
                                        // request builds a new one.
                                        stopRequestQueue();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Logs the server's error body as UTF-8 when there is one.
                                try {
                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        Log.e("VOLLEY", new String(error.networkResponse.data, "UTF-8"));
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // 436 is always sent first so the list comes back. A toast for the
                                // status follows: 409 gives the 437 message, the listed statuses
                                // give the generic error, and any other status or a missing
                                // response gives only 436.
                                handler.sendEmptyMessage(436);
                                if (error.networkResponse != null)
                                    if (error.networkResponse.data != null) {
                                        String data = error.networkResponse.data.toString();
                                        switch (error.networkResponse.statusCode) {
                                            case 400:
                                                handler.sendEmptyMessage(5);
                                                break;
                                            case 401:
                                                handler.sendEmptyMessage(5);
                                                break;
                                            case 406:
                                                handler.sendEmptyMessage(5);
                                                break;
                                            case 409:
                                                handler.sendEmptyMessage(437);
                                                break;
                                            case 422:
                                                String responseBody = new String(error.networkResponse.data);
                                                handler.sendEmptyMessage(5);
                                                break;
                                            case 500:
                                                handler.sendEmptyMessage(5);
                                                break;
                                            case 502:
                                                handler.sendEmptyMessage(5);
                                                break;
                                        }
                                    }
                                stopRequestQueue();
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
                        // Caching is off so a measurement is always fetched again. Both requests
                        // use the app-wide retry policy from KolibriApp.
                        jsonObjectRequest.setShouldCache(false);
                        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
                        // stopRequestQueue sets the queue to null, so it may have to be rebuilt
                        // here.
                        if (requestQueue == null) {
                            requestQueue = Volley.newRequestQueue(context);
                        }
                        requestQueue.add(jsonObjectRequest);

                        break;
                    // Undoes what 435 and 993 changed: it stops the refresh spinner, shows the
                    // list again, hides the progress bar and tells the user the load failed.
                    case 436:

                        mySwipeRefreshLayout.setRefreshing(false);
                        historyList.setVisibility(View.VISIBLE);
                        listProgress.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.remote_unable_to_load_results_toast, Toast.LENGTH_SHORT).show();
                        historyList.setEnabled(true);
                        break;
                    // Sent at the start of getTestArchive. The list stays hidden until 341 shows
                    // it again or 436 restores it.
                    case 993:
                        historyList.setVisibility(View.GONE);
                        if (!mySwipeRefreshLayout.isRefreshing())
                            mySwipeRefreshLayout.setRefreshing(true);
                        break;
                    // Passes the patient details from onResume to ActivityResult. It commits
                    // selfpatient synchronously before startActivity, so the next screen reads the
                    // stored value, and it then finishes this activity.
                    case 567:
                        intent = new Intent(ActivityTestArchive.this, ActivityResult.class);
                        intent.putExtra("pat_id", pat_id);
                        intent.putExtra("pat_gender", pat_gender);
                        intent.putExtra("pat_name", pat_name);
                        offline = getSharedPreferences("l", MODE_PRIVATE);
                        SharedPreferences.Editor edt = offline.edit();
                        edt.putInt("selfpatient", patient_id);
                        edt.commit();
                        startActivity(intent);
                        ActivityTestArchive.this.finish();
                        break;
                    // Shows a wait dialog. Case 2 cancels it, so message 1 must be handled before
                    // 2, or dialog is still null.
                    case 1:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTestArchive.this);
                        builder.setView(getLayoutInflater().inflate(R.layout.dialog_wait, null));
                        dialog = builder.create();
                        dialog.show();
                        break;
                    case 2:
                        dialog.cancel();
                        // After closing the wait dialog, this follows onBackPressed's routing by
                        // user type.
                        onBackPressed();
                        break;
                    case 5:

                        Toast.makeText(ActivityTestArchive.this, R.string.error_toast, Toast.LENGTH_SHORT).show();
                        break;
                    case 437:
                        Toast.makeText(context, "You are already connected to this user", Toast.LENGTH_SHORT).show();
                        break;
                    case 438:
                        Toast.makeText(context, "User with this email don't exist", Toast.LENGTH_SHORT).show();
                        break;
                    case 1078:
                        Toast.makeText(context, getString(R.string.remote_cant_view_failed_test), Toast.LENGTH_SHORT).show();
                        break;
                    // The list is rebuilt from the cached file, not from the reply. If the write
                    // failed, whatever the file held before is shown. The adapter gets the handler
                    // so it can post messages back here.
                    case 341:
                        TreeMap history = loadTestArchive(pat_id);
                        RemoteHistoryListAdapter adapter = new RemoteHistoryListAdapter(ActivityTestArchive.this, history, handler);
                        historyList.setAdapter(adapter);
                        historyList.setEnabled(true);
                        historyList.setVisibility(View.VISIBLE);
                        break;
                }
                // Returning false lets Handler.handleMessage also run after this callback.
                return false;
            }
        });
        // A swipe calls getTestArchive, which sends 993 to keep the spinner running until 341 or
        // 436 turns it off.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            getTestArchive();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getTestArchive();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Refreshes the cached history for pat_id from the server. The reply is merged into the
     * encrypted testArchive.data file and the list is redrawn through message 341. Failures end in
     * message 436 and may add a toast. It uses the token field, so onResume must have run first.
     */
    public void getTestArchive() throws IOException {
        handler.sendEmptyMessage(993);
        // Newest first by _created, capped at 100 items, for patient_id.
        String req = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]&where=_patient_id=="+patient_id+"&max_results=100";
        // show_failed defaults to true, so the broader query is used until the user unchecks the
        // menu item.
        SharedPreferences sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        // only successful measurements when failed ones are hidden
        if (!sharedPreferences.getBoolean("show_failed", true))
            req = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]&where=_patient_id=="+patient_id+"%20and%20succeeded==true&max_results=100";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                req, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String g = response.toString();
                        JSONArray jsonArray;

                        // The existing file is read first so that other patients' entries already
                        // stored in it are kept when the file is rewritten.
                        File path = new File(context.getFilesDir(), "testArchive.data");
                        LinkedHashMap mapData;
                        if (path.exists()) {
                            mapData = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(path, context);
                        } else
                            mapData = new LinkedHashMap();
                        if (mapData == null)
                            mapData = new LinkedHashMap();

                        try {
                            LinkedHashMap measurementMap = new LinkedHashMap();
                            // The cache is keyed by pat_id, boxed as an Integer. An existing entry
                            // is updated and a new one is created otherwise.
                            if (mapData.containsKey(pat_id))
                                measurementMap = (LinkedHashMap) mapData.get(pat_id);
                            // The comparator is reversed, so the highest _id comes first: ids 7,
                            // 12, 9 are stored as 12, 9, 7.
                            AbstractMap map = new TreeMap<Integer, AbstractMap>(Collections.reverseOrder());
                            Iterator keys;
                            AbstractMap map1 = (LinkedHashMap) measurementMap.get("data");
                            if (map1 == null)
                                map1 = new LinkedHashMap();
                            AbstractMap testInfo = new LinkedHashMap();
                            jsonArray = response.getJSONArray("_items");
                            JSONObject jsonObject;
                            String key = "";
                            AbstractMap _item = new LinkedHashMap();
                            int _id = 0;
                            // Each item is flattened into a map of strings, so nested JSON values
                            // are stored as their JSON text. A new _item map is made after each
                            // put so items never share a map.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                keys = jsonObject.keys();
                                while (keys.hasNext()) {
                                    key = keys.next().toString();
                                    if (key.equals("_id"))
                                        _id = jsonObject.getInt(key);
                                    _item.put(key, "" + jsonObject.get(key));
                                }

                                map.put(_id, _item);
                                _item = new LinkedHashMap();
                            }
                            // The sync time is kept as a Timestamp object under "sync". The whole
                            // "history" map is replaced, so items no longer returned by the server
                            // drop out of the cache.
                            map1.put("lastsync", new Timestamp(new Date().getTime()).toString());
                            testInfo.put("lastsync", new Timestamp(new Date().getTime()));
                            measurementMap.put("sync", testInfo);
                            measurementMap.put("history", map);
                            mapData.put(pat_id, measurementMap);

                            map1 = new LinkedHashMap();
                            testInfo = new LinkedHashMap();
                            File directory = new File(context.getFilesDir(), "");
                            if (!directory.exists()) {
                                directory.mkdir();
                            }
                            path = new File(context.getFilesDir(), "testArchive.data");
                            // The old file is removed so the new serialized map does not mix with
                            // the previous encrypted content.
                            if (path.exists()) {
                                path.delete();
                            }
                            ObjectOutputStream os = null;

                            try {
                                // Java serialization needs every stored object to be Serializable.
                                // LinkedHashMap, TreeMap, Timestamp, String and the
                                // Collections.reverseOrder comparator all are.
                                os = new ObjectOutputStream(new FileOutputStream(path));
                                os.writeObject(mapData);
                                os.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The serialized file is then handed to cryptoUtils.encryptFile.
                            // Readers go through decryptObjectFromFileData to get the map back.
                            KolibriApp.cryptoUtils.encryptFile(path, context);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing failed, so the spinner always stops and 341
                        // redraws the list from whatever the file now holds.
                        mySwipeRefreshLayout.setRefreshing(false);
                        handler.sendEmptyMessage(341);
                        stopRequestQueue();

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // Unlike the 435 error path, this one sends no 437 for status 409.
                handler.sendEmptyMessage(436);
                if (error.networkResponse != null)
                    if (error.networkResponse.data != null) {
                        String data = error.networkResponse.data.toString();
                        switch (error.networkResponse.statusCode) {
                            case 400:
                                handler.sendEmptyMessage(5);
                                break;
                            case 401:
                                handler.sendEmptyMessage(5);
                                break;
                            case 406:
                                handler.sendEmptyMessage(5);
                                break;
                            case 422:
                                String responseBody = new String(error.networkResponse.data);
                                handler.sendEmptyMessage(5);
                                break;
                            case 500:
                                handler.sendEmptyMessage(5);
                                break;
                            case 502:
                                handler.sendEmptyMessage(5);
                                break;
                        }
                    }
                stopRequestQueue();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns the cached history for pat_id in a TreeMap. If there is no file, it returns an empty
     * map in reverse order. If the file decrypts to null, it returns an empty map in natural
     * order. If the file has no entry for pat_id, get("history") gives null and null is returned.
     */
    public TreeMap loadTestArchive(int patient_id) {
        LinkedHashMap mapData;
        File path = new File(context.getFilesDir(), "testArchive.data");
        TreeMap measurementsHistory;
        if (path.exists()) {

            mapData = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(path, context);
            LinkedHashMap measurementMap = new LinkedHashMap();
            measurementsHistory = new TreeMap<Integer, LinkedHashMap>();
            if (mapData != null) {
                if (mapData.containsKey(pat_id))
                    measurementMap = (LinkedHashMap) mapData.get(pat_id);

                measurementsHistory = (TreeMap) measurementMap.get("history");
            }
        } else {
            measurementsHistory = new TreeMap<Integer, LinkedHashMap>(Collections.reverseOrder());
        }
        return measurementsHistory;
    }

    /**
     * Turns one measurement as GET /api/measurements/{id} returns it, with the parameters and
     * diseases embedded, into the TestInfo/Parameters map that ActivityResult reads, and saves it
     * in results.klb under patient_id. Case 435 here and ActivityRemote's StringListener call it.
     */
    public static void saveResult(JSONObject response, int patient_id, Context context) {
        // Overwritten by every parsed disease, finding or parameter row; handbook starts as "-".
        String method = "", handbook = "-";
        // The result map for Test.saveLastResultData. It holds two
        // keys: TestInfo, a flat map of strings, and Parameters, a
        // map from group name to a list of 12-slot rows.
        LinkedHashMap mapData = new LinkedHashMap();
        String executor = "";
        // Any field the response lacks keeps its zero, false or
        // empty default, and that default is what gets stored in
        // testInfo.
        int num = 0, id = 0, id_patient = 0, count_of_diseases = 0, count_of_findings = 0, sourcesignal_usefulpercentage_value = 0, sourcesignal_noisestd_value = 0, threshold = 0, reliability = 0;
        String _etag = "", _updated = "", timestamp = "", timezone = "", caption = "", note = "", units = "";
        boolean viewed = false, remote_viewed = false;
        String code = "", short_name = "", name = "";
        String key_d = "", key_f = "";
        float value = 0;

        AbstractMap testInfo = new LinkedHashMap();
        AbstractMap params = new LinkedHashMap();
        String key = "";
        List<String[]> diseaseParams = new ArrayList<String[]>();
        List<String[]> measureParams = new ArrayList<String[]>();
        // One try wraps the whole parse. A JSONException stops
        // parsing at that point, but the testInfo and params
        // filled so far are still saved and 567 is still sent.
        try {
            if (response.has("executor")) {
                executor = response.getString("executor");
            }
            if (response.has("num")) {
                num = response.getInt("num");
            }

            if (response.has("_etag")) {
                _etag = response.getString("_etag");
            }
            if (response.has("_id")) {
                id = response.getInt("_id");
            }
            if (response.has("_patient_id")) {
                id_patient = response.getInt("_patient_id");
            }

            if (response.has("_updated")) {
                // Appended to an empty string, so this just copies
                // the server text.
                _updated = _updated + response.getString("_updated");
            }
            if (response.has("count_of_diseases")) {
                count_of_diseases = response.getInt("count_of_diseases");
            }
            if (response.has("timestamp")) {
                timestamp = response.getString("timestamp");
            }
            if (response.has("timezone")) {
                timezone = response.getString("timezone");
            }
            if (response.has("count_of_findings")) {
                count_of_findings = response.getInt("count_of_findings");
            }
            if (response.has("viewed")) {
                viewed = response.getBoolean("viewed");
            }
            // org.json's get throws for a missing key and never
            // returns null. A JSON null passes this check, and
            // getString then gives the text "null".
            if (response.has("status_text") && response.get("status_text") != null) {
                caption = response.getString("status_text");
            }
            if (response.has("remote_viewed")) {
                remote_viewed = response.getBoolean("remote_viewed");
            }
            if (response.has("note") && response.get("note") != null) {
                note = response.getString("note");
            }
            if (response.has("custom_glucose")) {
                // A JSON null reads back as the text "null" and is
                // stored as "0". Otherwise getInt is used, which
                // truncates fractions: 112 gives "112" and 5.7 gives
                // "5".
                testInfo.put("custom_glucose", "" + (response.getString("custom_glucose").equals("null") ? 0 : response.getInt("custom_glucose")));
            }
            if (response.has("custom_pressure")) {
                testInfo.put("custom_pressure", "" + (response.getString("custom_pressure").equals("null") ? 0 : response.getInt("custom_pressure")));
            }


            if (response.has("sourcesignal_usefulpercentage_value")) {
                sourcesignal_usefulpercentage_value = response.getInt("sourcesignal_usefulpercentage_value");

            }
            if (response.has("sourcesignal_noisestd_value")) {
                sourcesignal_noisestd_value = response.getInt("sourcesignal_noisestd_value");
            }

            // Every TestInfo value is stored as a String, so
            // numbers and booleans are turned into text here.
            testInfo.put("executor", executor);
            testInfo.put("num", "" + num);
            testInfo.put("_etag", _etag);
            testInfo.put("_id", "" + id);
            testInfo.put("_patient_id", "" + id_patient);
            testInfo.put("timezone", timezone);
            testInfo.put("timestamp", timestamp);
            testInfo.put("_updated", "" + _updated);
            testInfo.put("count_of_diseases", "" + count_of_diseases);
            testInfo.put("count_of_findings", "" + count_of_findings);
            testInfo.put("sourcesignal_noisestd_value", "" + sourcesignal_noisestd_value);
            testInfo.put("sourcesignal_usefulpercentage_value", "" + sourcesignal_usefulpercentage_value);
            testInfo.put("viewed", "" + viewed);
            testInfo.put("note", note);
            testInfo.put("remote_viewed", "" + remote_viewed);
            testInfo.put("status_text", caption);

            // Required: if measurement_diseases is missing,
            // getJSONObject throws, and neither the diseases, the
            // findings nor the parameters are parsed.
            JSONObject mResponse = response.getJSONObject("measurement_diseases");
            JSONObject mResponse1 = null;
            JSONObject mResponse2 = null;
            // The diseases object nests two levels deep. Only the
            // first key at each level is followed, and the second
            // one, key_d, becomes the name of the disease group in
            // params.
            if (count_of_diseases > 0) {
                mResponse1 = mResponse.getJSONObject("diseases");

                key = mResponse1.keys().next();
                mResponse2 = mResponse1.getJSONObject(key);
                key_d = mResponse2.keys().next().toString();
                mResponse1 = mResponse2.getJSONObject(key_d);
                Iterator keysToCopyIterator2 = mResponse1.keys();
                while (keysToCopyIterator2.hasNext()) {
                    try {
                        key = keysToCopyIterator2.next().toString();
                        mResponse2 = mResponse1.getJSONObject(key);
                        code = mResponse2.getString("code");
                        threshold = mResponse2.getInt("threshold");
                        // value is read as text, parsed as a float, and
                        // truncated to an int in slot 2, so "73.9" is stored
                        // as "73".
                        value = Float.parseFloat(mResponse2.getString("value"));
                        name = mResponse2.getString("name");
                        reliability = 0;

                        // Row layout shared by all three row kinds: 0 code,
                        // 1 threshold, 2 value, 3 name, 4 norm max, 5 norm
                        // min, 6 reliability, 7 short name, 8 units, 9
                        // reliability or norm status, 10 method, 11 handbook
                        // link. Disease rows leave 4 to 7 empty and put "%"
                        // in 8.
                        String[] str = new String[12];
                        str[0] = "" + code;
                        str[1] = "" + threshold;
                        str[2] = "" + (int) value;
                        str[3] = "" + name;
                        str[4] = str[5] = str[6] = str[7] = "";
                        str[8] = "%";
                        str[9] = "" + reliability;
                        str[10] = "";
                        handbook = mResponse2.getString("handbook_link");
                        str[11] = "" + handbook;
                        diseaseParams.add(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Findings use the same two-level nesting as diseases.
            // key_f names the group and mResponse2 becomes the
            // object holding the entries.
            if (count_of_findings > 0) {
                mResponse1 = mResponse.getJSONObject("findings");
                key = mResponse1.keys().next();
                mResponse2 = mResponse1.getJSONObject(key);
                key_f = mResponse2.keys().next().toString();
                mResponse2 = mResponse2.getJSONObject(key_f);
                Iterator keysToCopyIterator3 = mResponse2.keys();
                while (keysToCopyIterator3.hasNext()) {
                    try {
                        key = keysToCopyIterator3.next().toString();
                        // mResponse is not needed once findings has been
                        // taken from it, so it is reused for each finding
                        // entry.
                        mResponse = mResponse2.getJSONObject(key);
                        threshold = mResponse.getInt("threshold");
                        value = Float.parseFloat(mResponse.getString("value"));
                        name = mResponse.getString("name");
                        reliability = 0;
                        String[] str = new String[12];
                        // Only finding rows fill slot 10 with
                        // measurement_method. Disease and parameter rows
                        // leave it empty.
                        method = mResponse.getString("measurement_method");
                        str[10] = method;
                        handbook = mResponse.getString("handbook_link");
                        str[11] = handbook;
                        code = mResponse.getString("code");
                        str[0] = code;
                        str[1] = "" + threshold;
                        str[2] = "" + (int) value;
                        str[3] = "" + name;
                        str[4] = str[5] = str[6] = str[7] = "";
                        str[8] = "%";
                        str[9] = "" + reliability;
                        measureParams.add(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // key_d and key_f stay empty when their count is zero,
            // so a group is added only if its branch ran. Both
            // groups come before the parameter groups in this
            // LinkedHashMap.
            if (!key_d.equals(""))
                params.put(key_d, diseaseParams);
            if (!key_f.equals(""))
                params.put(key_f, measureParams);

            // response is no longer needed for top-level fields,
            // so it now points at the parameters object. Each key
            // there holds an object whose first key names a group,
            // such as paramsKey, and whose value holds the
            // entries.
            response = response.getJSONObject("measurements_parameters");
            Iterator keysToCopyIterator = response.keys();
            String paramsKey = "";
            // 0 - within norm, 1 - below norm, 2 - above norm
            int paramStatus = 0;
            while (keysToCopyIterator.hasNext()) {
                key = "" + keysToCopyIterator.next();
                mResponse1 = response.getJSONObject(key);
                Iterator groupKeysIterator = mResponse1.keys();
                if (groupKeysIterator.hasNext()) {
                    paramsKey = groupKeysIterator.next().toString();
                    mResponse1 = mResponse1.getJSONObject(paramsKey);
                }
                // Entry keys are parsed as integers so that rows
                // follow numeric order: keys "10", "2", "1" become
                // 1, 2, 10 rather than the string order "1", "10",
                // "2". The keys must be decimal integers.
                TreeMap sortedParamsMap = new TreeMap();
                Iterator keysToCopyIterator1 = mResponse1.keys();

                while (keysToCopyIterator1.hasNext()) {
                    String keyd = (String) keysToCopyIterator1.next();
                    sortedParamsMap.put(Integer.parseInt(keyd), mResponse1.getJSONObject(keyd));
                }
                String normMax = "", normMin = "", valueString = "";
                List<String[]> params1 = new ArrayList<String[]>();
                Iterator<Integer> it = sortedParamsMap.keySet().iterator();
                while (it.hasNext()) {
                    String[] str = new String[12];

                    mResponse2 = (JSONObject) sortedParamsMap.get(it.next());

                    name = mResponse2.getString("name");
                    normMax = mResponse2.getString("norm_max");
                    normMin = mResponse2.getString("norm_min");
                    reliability = mResponse2.getInt("reliability");
                    short_name = mResponse2.getString("short_name");
                    threshold = mResponse2.getInt("threshold");
                    handbook = mResponse2.getString("handbook_link");
                    // A JSON null for units becomes an empty string
                    // rather than the text "null".
                    units = (mResponse2.getString("units").equals("null") ? "" : mResponse2.getString("units"));
                    valueString = mResponse2.getString("value");
                    // The status is computed only when value, norm_min
                    // and norm_max are all present and the value is
                    // numeric. Both bounds count as within the norm.
                    // Example with min 3.5 and max 5.5: a value of 3.4
                    // gives 1, 3.5 or 5.5 gives 0, and 6.1 gives 2.
                    if (!normMin.equals("null") & !normMax.equals("null") & !valueString.equals("null")) {
                        paramStatus = 0;
                        if (NumberUtils.isNumber(valueString)) {
                            value = Float.parseFloat(valueString);
                            float normMin1 = Float.parseFloat(normMin);
                            float normMax1 = Float.parseFloat(normMax);
                            if (value < normMin1)
                                paramStatus = 1;
                            else if (value >= normMin1 & value <= normMax1)
                                paramStatus = 0;
                            else if (value > normMax1)
                                paramStatus = 2;
                        }
                    } else
                        paramStatus = 0;
                    // Parameter rows have no code and keep the server's
                    // value text in slot 2 without truncation, unlike
                    // disease and finding rows. Slot 9 holds the norm
                    // status here.
                    str[0] = "";
                    str[1] = "" + threshold;
                    str[2] = valueString;
                    str[3] = "" + name;
                    str[4] = "" + normMax;
                    str[5] = "" + normMin;
                    str[6] = "" + reliability;
                    str[7] = "" + short_name;
                    str[8] = "" + units;
                    str[9] = "" + paramStatus;
                    str[10] = "";
                    str[11] = "" + handbook;
                    params1.add(str);
                }
                // Each group is stored under its own name. If two
                // top-level entries share a group name, the later
                // list replaces the earlier one.
                params.put(paramsKey, params1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // mapData's key order is TestInfo and then Parameters.
        mapData.put("TestInfo", testInfo);
        mapData.put("Parameters", params);
        mapData.put("TestInfo", testInfo);
        mapData.put("Parameters", params);
        Test.saveLastResultData("results.klb", mapData, patient_id, context);
    }

    @Override
    public void onBackPressed() {
        // The default here is 1, so with no stored user_type, or with type 1 or any other value,
        // Back does nothing and the screen stays open. Types 2, 3 and 4 open a fixed screen and
        // finish this one.
        switch (offline.getInt("user_type", 1)) {
            case 1:
                break;
            case 2:
                intent = new Intent(this, ActivityMainMenu.class);
                startActivity(intent);
                finish();
                break;
            case 3:
                intent = new Intent(this, ActivityPatient.class);
                startActivity(intent);
                finish();
                break;
            case 4:
                intent = new Intent(this, ActivityPatient.class);
                startActivity(intent);
                finish();
                break;

        }
    }

    @Override
    public void onClick(View view) {

        // These ids belong to views whose listener is set to this activity.
        switch (view.getId()) {
            case R.id.results:
                try {
                    getTestArchive();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.logout:
                // Clears the stored credentials with a synchronous commit before leaving for the
                // login screen. Unlike action_logout, it does not call KolibriApp.logoutClean.
                SharedPreferences offline = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor editor = offline.edit();
                editor.putString("token", "");
                editor.putString("user_id", "");
                editor.putString("pwd", "");
                editor.putString("lgn", "");
                editor.commit();
                this.finish();
                intent = new Intent(ActivityTestArchive.this, ActivityLogin.class);
                startActivity(intent);
                break;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (dialog != null)
            dialog.dismiss();
        sharedPreferences = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with KolibriApp.activityPaused in onPause.
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(this);
        // The flag is cleared before recreate so the new instance does not recreate again. The
        // rest of this method still runs on the current instance.
        if (KolibriApp.settingsLocaleFlag) {
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }
        // The default is 0 here, while onBackPressed uses 1 when the key is missing.
        user_type = offline.getInt("user_type", 0);
        String pat_id_string = offline.getString("user_id", "0");
        pat_id = offline.getInt("pat_id", 0);
        pat_name = offline.getString("pat_name", "KOLIBRI");
        pat_gender = offline.getString("pat_gender", "0");
        String pat_age_string = offline.getString("pat_age", "0");
        token = offline.getString("token", "");
        // Shows cached data before the refresh below replaces it.
        testHistory = loadTestArchive(pat_id);

        ImageView imgGender = (ImageView) findViewById(R.id.toolbarGenderImage);
        TextView pName = (TextView) findViewById(R.id.patientName);

        // Any type other than 2 shows the name and gender from "Klbr" instead of a title. Type 2
        // shows the archive title and hides the patient header.
        if (user_type != 2) {
            toolbar.setTitle("");
            String name = sharedPreferences.getString("name", "");
            String polt = sharedPreferences.getString("pol", "");
            pName.setText(name);
            // Any value other than "male", an empty one included, shows the female image.
            switch (polt) {
                case "male":
                    imgGender.setImageDrawable(getDrawable(R.drawable.male));
                    break;
                case "female":
                    imgGender.setImageDrawable(getDrawable(R.drawable.female));
                    break;
                default:
                    imgGender.setImageDrawable(getDrawable(R.drawable.female));
                    break;
            }
        } else {
            toolbar.setTitle(getString(R.string.TESTS_ARCHIVE));
            imgGender.setVisibility(View.GONE);
            pName.setVisibility(View.GONE);
        }
        // Every resume refetches, so coming back from ActivityResult or the settings reloads the
        // list.
        try {
            getTestArchive();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Type 4 gets the staff menu. Item 0 of either menu is treated as the show-failed toggle
        // and is checked to match the stored flag.
        if (user_type == 4) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.test_archive_menu_staff, menu);

        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.test_archive_menu, menu);
        }
        MenuItem item = menu.getItem(0);
        SharedPreferences sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("show_failed", true))
            item.setChecked(true);
        else
            item.setChecked(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent;
                intent = new Intent(ActivityTestArchive.this, ActivitySettings.class);
                startActivity(intent);
                return true;
            case R.id.reconnect:
                // reconnect receives the current dialog and returns the one this activity should
                // keep, so onDestroy dismisses the right one.
                dialog = ActivityMainMenuDoc.reconnect(ActivityTestArchive.this, dialog);
                return true;
            case R.id.profile_settings:
                // Type 0 does nothing. Type 2 opens the medical card for selfpatient, and type 3
                // opens profile settings.
                switch (user_type) {
                    case 0:
                        break;
                    case 2:
                        SharedPreferences offline = getSharedPreferences("l", MODE_PRIVATE);
                        Intent intent1 = new Intent(ActivityTestArchive.this, ActivityMedicalCard.class);
                        intent1.putExtra("user_type", offline.getInt("user_type", 0));
                        intent1.putExtra("pat_id", offline.getInt("selfpatient", 0));
                        startActivity(intent1);
                        break;
                    case 3:
                        intent = new Intent(ActivityTestArchive.this, ActivityProifileSettings.class);
                        startActivity(intent);
                        break;
                }

                return true;
            case R.id.system_settings:
                intent = new Intent(ActivityTestArchive.this, ActivitySystemSettings.class);
                startActivity(intent);
                return true;
            case R.id.toSite:
                // Opens the app's domain in whatever app handles ACTION_VIEW for that URI.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(KolibriApp.domain));
                startActivity(intent);
                return true;
            case R.id.setting_show_failed:
                // Android does not toggle checkable options items by itself, so the check is
                // flipped here. It is then committed before the refetch so getTestArchive builds
                // its query with the new filter.
                item.setChecked(!item.isChecked());
                SharedPreferences sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("show_failed", item.isChecked()).commit();
                try {
                    getTestArchive();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            // Clears the stored credentials, runs KolibriApp.logoutClean, then opens the login
            // screen and finishes this activity.
            case R.id.action_logout:
                offline = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor editor = offline.edit();
                editor.putString("token", "");
                editor.putString("user_id", "");
                editor.putString("pwd", "");
                editor.putString("lgn", "");
                editor.commit();
                KolibriApp.logoutClean(this);
                intent = new Intent(ActivityTestArchive.this, ActivityLogin.class);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Stops the shared queue and drops it so the next request builds a new one. Both request paths
     * use this queue, so stopping it also halts dispatch of anything else still queued on it.
     */
    public void stopRequestQueue() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
