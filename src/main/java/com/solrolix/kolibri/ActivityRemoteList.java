/*
 * Shows the doctor's list of remote patients, first from an encrypted local cache file and then
 * from a fresh server fetch. getRemoteList fetches the list with Volley and turns each item into a
 * record keyed by its integer _id. It keeps the stored history of patients already in the cache,
 * writes the map to remoteBase.data and encrypts it. The network callbacks never touch views
 * directly. They post numbered messages to a Handler on the main thread, which toggles the online
 * title, the add button, the spinner and the adapter. onResume loads the cache and starts a fetch
 * each time the screen returns.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.Adapters.RemotePatientsListAdapter;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRemoteList extends AppCompatActivity {

    public ListView patientsList ;
    public FloatingActionButton addPatient;
    public RemotePatientsListAdapter remotePatientsListAdapter;
    public SharedPreferences sharedPreferences;
    public Toolbar toolbar;
    public LinkedHashMap data;
    public RequestQueue requestQueue;
    public Handler handler;
   /**
    * Returns null when the cache file has not been written yet. Otherwise the file holds a map
    * from patient id to a record map with "data", "sync" and "history" entries, as built in
    * getRemoteList.
    */
   public static LinkedHashMap LoadRemote(Context context){
        LinkedHashMap _data= null;
        File file = new File(context.getFilesDir(),"remoteBase.data");
        if(file.exists()){
        _data = (LinkedHashMap)KolibriApp.cryptoUtils.decryptObjectFromFileData(file,context);
        return _data;}
        else return null;
    }

    public AlertDialog dialog;
    public SwipeRefreshLayout mySwipeRefreshLayout;
    public Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        context = getApplicationContext();
       patientsList = (ListView) findViewById(R.id.remoteList);
       addPatient = findViewById(R.id.addPatient);

        TextView tarif = findViewById(R.id.tarifniyplan);
        TextView docData = findViewById(R.id.docdata);
        TextView patients = findViewById(R.id.patients);
        TextView tests = findViewById(R.id.tests);
        TextView costPerTest = findViewById(R.id.costpertest);
        TextView costPerPatient = findViewById(R.id.costperpatient);
        ProgressBar patientsPB = findViewById(R.id.patientsPB);
        ProgressBar testsPB = findViewById(R.id.testsPB);
        TextView daisLeft = findViewById(R.id.daysleft);


       mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
       mySwipeRefreshLayout.setOnRefreshListener(new  SwipeRefreshLayout.OnRefreshListener() {
           @Override
           public void onRefresh() {

               getRemoteList();
           }
       });
        addPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityRemoteList.this, ActivityQr.class);
                startActivity(i);
            }
        });
        // Preferences file "l" holds the token, the login fields and the "offline" flag shared
        // with the network callbacks.
        sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        setBarTitle(toolbar,true);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // 45: offline, 46: online, 436: request failed, 993: loading, 341: list loaded
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what){
                    case 45:
                        setBarTitle(toolbar,false);
                        addPatient.setEnabled(false);
                        break;
                    case 436:
                        mySwipeRefreshLayout.setRefreshing(false);
                        patientsList.setVisibility(View.VISIBLE);
                        Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
                        patientsList.setEnabled(true);
                        break;
                    case 993:
                        patientsList.setVisibility(View.GONE);
                        // Turns the indicator on only when the fetch was started by onResume
                        // rather than by a swipe.
                        if(!mySwipeRefreshLayout.isRefreshing())mySwipeRefreshLayout.setRefreshing(true);
                        break;
                    case 46:
                        setBarTitle(toolbar,true);
                        addPatient.setEnabled(true);
                        break;
                    case 341:
                        // Rebuilds the adapter from the file just saved rather than from memory,
                        // so the list always matches what was persisted.
                        remotePatientsListAdapter = new RemotePatientsListAdapter(ActivityRemoteList.this, LoadRemote(ActivityRemoteList.this));
                        patientsList.setAdapter(remotePatientsListAdapter);
                        mySwipeRefreshLayout.setRefreshing(false);
                        patientsList.setEnabled(true);
                        patientsList.setVisibility(View.VISIBLE);
                        break;


                }
                // Returning false lets the message fall through to handleMessage, which Handler
                // leaves empty unless overridden.
                return false;
            }
        });

    }

    public final void getRemoteList() {
        // Hides the list and shows the refresh indicator before the request is queued.
        handler.sendEmptyMessage(993);
        SharedPreferences sharedPref = (SharedPreferences) getSharedPreferences("l", Context.MODE_PRIVATE);
        // With no stored token the header becomes just "Bearer ".
        String token = sharedPref.getString("token", "");


        // The query asks for up to 1000 records and excludes those whose _deleted field is true.
        String request = KolibriApp.domain+"/api/remote_patient?&max_results=1000&where=_deleted==false";

        JsonObjectRequest jsArrayRequest = new JsonObjectRequest
            (Request.Method.GET,
                request,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        response.toString();

                        // A successful response marks the app online, and onResume reads this flag
                        // to pick the title.
                        sharedPreferences.edit().putBoolean("offline", false).commit();
                        try {
                            LinkedHashMap remote = null;
                        File remoteBase = new File(context.getFilesDir(), "remoteBase.data");
                        // The existing cache is decrypted only to recover each known patient's
                        // history.
                        if(remoteBase.exists())
                            remote = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(remoteBase, context);
                            Map<Integer, LinkedHashMap> map_data = new LinkedHashMap();
                            Map<String, String> patient_data = new LinkedHashMap<String, String>();
                            Map<String, Object> map_one = new LinkedHashMap<String, Object>();
                            Map<String, Object> sync_data = new LinkedHashMap<String, Object>();
                            Map<Timestamp, LinkedHashMap> history_data = new TreeMap<Timestamp, LinkedHashMap>();
                            int patient_id = 0;
                            String key = "";
                            JSONObject jsonobject;

                            JSONArray jsonArray = response.getJSONArray("_items");

                            // Every field is stored as a string through getString, and only _id is
                            // also parsed as an int to key the record. For example, an item with
                            // _id 7 and name "A" becomes map_data[7] = {data: {_id: "7", name:
                            // "A", lastsync: now}, sync: {...}, history: {}}.
                            for(int i = 0; i < jsonArray.length(); i++){
                                jsonobject = jsonArray.getJSONObject(i);
                                Iterator iter = jsonobject.keys();
                                while(iter.hasNext()){
                                    key = iter.next().toString();
                                    if (key.equals("_id"))
                                        patient_id = jsonobject.getInt(key);
                                    String str_value = jsonobject.getString(key);
                                    patient_data.put(key, str_value);
                                }

                                patient_data.put("lastsync", new Timestamp(new java.util.Date().getTime()).toString());
                                map_one.put("data", patient_data);
                                sync_data.put("lastsync", new Timestamp(new java.util.Date().getTime()));
                                map_one.put("sync", sync_data);
                                map_one.put("history", history_data);
                                map_data.put(patient_id, (LinkedHashMap) map_one);
                                // New maps are made after each item because the record just stored
                                // still refers to the old ones. Reusing them would make every
                                // patient share the same data.
                                patient_data = new LinkedHashMap<String, String>();
                                map_one = new LinkedHashMap<String, Object>();
                                sync_data = new LinkedHashMap<String, Object>();
                                history_data = new TreeMap<Timestamp, LinkedHashMap>();

                            }
                            Iterator it = map_data.keySet().iterator();

                            // keep the locally stored history of patients that were already known
                            if(remote != null)
                            while (it.hasNext())
                            {
                                 // Keys were added as Integer by map_data.put, so the cast unboxes
                                 // them to look them up in the old cache.
                                 int key_record = (int)it.next();

                                 if(remote.containsKey(key_record)){

                                     TreeMap<Timestamp,LinkedHashMap> history = (TreeMap<Timestamp,LinkedHashMap>)((LinkedHashMap) remote.get(key_record)).get("history");

                                     // Replaces the fresh empty history with the one from the old
                                     // cache, so a server refresh never discards local history for
                                     // a patient the server still returns. Patients missing from
                                     // the new response are dropped along with their history.
                                     map_data.get(key_record).remove("history");
                                     map_data.get(key_record).put("history", history);


                                     }

                            }



                            new File(context.getFilesDir(), "").mkdir();

                            // save writes the map as a serialized object, and only afterwards is
                            // the file handed to encryptFile. This order is needed because
                            // LoadRemote reads it back through decryptObjectFromFileData.
                            save(map_data);
                            KolibriApp.cryptoUtils.encryptFile(new File(context.getFilesDir(),"remoteBase.data"),context);

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sent even after a JSONException, in which case 341 simply reloads
                        // whatever file is currently on disk.
                        handler.sendEmptyMessage(341);
                        handler.sendEmptyMessage(46);
                        // The queue is stopped and cleared after each success, so the next call to
                        // getRemoteList builds a new one.
                        stopRequestQueue();
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());

                        // networkResponse is null for failures with no HTTP reply, such as a
                        // timeout or no connection.
                        NetworkResponse response = error.networkResponse;
                        // can get more details such as response.headers

                        handler.sendEmptyMessage(436);
                        sharedPreferences.edit().putBoolean("offline", true).commit();
                        handler.sendEmptyMessage(45);
                        if (response != null&&response.data != null) {
                            switch (response.statusCode) {
                                case 422:
                                    String json = new String(response.data);
                                    json=trimMessage(json,"message");
                                    break;

                                case 500:
                                    String json2 = new String(response.data);
                                    json2=trimMessage(json2,"message");
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();

                // The token is read once when the request is built, so a token changed later is
                // not picked up by this request.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Volley's cache is turned off, so every refresh goes to the server.
        jsArrayRequest.setShouldCache(false);
        jsArrayRequest.setRetryPolicy(KolibriApp.retryPolicy);

        // The queue is created lazily, and stopRequestQueue clears it to null after a successful
        // load.
        if (requestQueue==null ) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(jsArrayRequest);

    }

    // Extracts the value of the given key from a JSON error body
    private static String trimMessage(String json, String key) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patienlistmenu, menu);
        MenuItem search = menu.findItem(R.id.appSearchBar);
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
               // Filtering is delegated to the adapter's Filter on every keystroke. It depends on
               // onResume having already set remotePatientsListAdapter.
               remotePatientsListAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the reconnect dialog here avoids leaking its window once the activity is
        // gone.
        if (dialog!=null)dialog.dismiss();
        stopRequestQueue();
        data = null;
        remotePatientsListAdapter = null;
    }

@Override

public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

        case R.id.action_settings:
            startActivity(new Intent(ActivityRemoteList.this, ActivitySettings.class));
            return true;
        case R.id.system_settings:
            startActivity(new Intent(ActivityRemoteList.this, ActivitySystemSettings.class));
            return true;
        case R.id.profile_settings:
            startActivity(new Intent(ActivityRemoteList.this, ActivityProifileSettings.class));
            return true;

        case R.id.reconnect: {
            // The dialog returned by reconnect is kept so onDestroy can dismiss it.
            dialog = ActivityMainMenuDoc.reconnect(this,dialog);


            return true;
        }

        case R.id.action_logout:
            // Logging out blanks the token, user id and stored credentials before
            // KolibriApp.logoutClean runs. The screen is then finished so back cannot return to
            // this list.
            SharedPreferences pref = ActivityRemoteList.this.getSharedPreferences("l", MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("token", "");
            edit.putString("user_id", "");
            edit.putString("pwd", "");
            edit.putString("lgn", "");
            edit.commit();
            KolibriApp.logoutClean(ActivityRemoteList.this);
            startActivity(new Intent(ActivityRemoteList.this, ActivityLogin.class));
            ActivityRemoteList.this.finish();
            return true;
        case R.id.toSite: {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the web version of the same list in an external browser, under the same domain
            // the API uses.
            intent.setData(Uri.parse(KolibriApp.domain+"/main/doctor/remote-patients/list"));
            startActivity(intent);
            return true;
        }


    }
    return super.onOptionsItemSelected(item);
}
    /**
     * Static so other screens can reuse it. The online and offline titles are what tell the user
     * which state the list is in.
     */
    public static void setBarTitle(Toolbar toolbar,boolean onLine){
        if(onLine){
        toolbar.setTitle(R.string.remote_patients_list_title);
        }
        else toolbar.setTitle(R.string.offile_title);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResume(){
        super.onResume();
        KolibriApp.activityResumed();
        // Runs the PIN or biometric check on every return to the screen.
        PinCodeUtils.biometricAccess(this);
        if(KolibriApp.settingsLocaleFlag){
            // The flag is cleared before recreate(), so the recreated instance's onResume does not
            // recreate it again.
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }
         // An absent "offline" flag is treated as offline until a fetch succeeds.
         if(sharedPreferences.getBoolean("offline",true)) handler.sendEmptyMessage(45);
         else handler.sendEmptyMessage(46);

        // The cached list is shown at once (null if there is no cache), and getRemoteList then
        // replaces it when the server replies.
        data = LoadRemote(ActivityRemoteList.this);
        //Apply to ListView our custom ArrayAdapter, e.g. RemotePatientsListAdapter
        remotePatientsListAdapter = new RemotePatientsListAdapter(this, (LinkedHashMap<Integer, HashMap>) data);

        patientsList.setAdapter(remotePatientsListAdapter);

        getRemoteList();

    }
    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();// you've left this activity. Now you don't know if you'll come back
    }
    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow goes through the same path as the back key.
        onBackPressed();
        return true;
    }
@Override
public void onBackPressed()
{  startActivity(new Intent(ActivityRemoteList.this, ActivityMainMenuDoc.class));
    ActivityRemoteList.this.finish();
}
    private void save(Map<?, ?> obj) {

        FileOutputStream output;
        File remoteBase = new File(context.getFilesDir(), "remoteBase.data");
        // The old file is deleted first, so the write starts from an empty file. If the write then
        // throws, the error is only printed and no cache file is left.
        if(remoteBase.exists())remoteBase.delete();

        try (FileOutputStream fileStream = output = new FileOutputStream(remoteBase);
             ObjectOutputStream objStream = new ObjectOutputStream(fileStream)) {
            objStream.writeObject(obj);
            objStream.close();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public  void stopRequestQueue(){
        if (requestQueue != null) {
            // Stopping the queue ends its worker threads, and the null lets getRemoteList create a
            // fresh one on the next refresh.
            requestQueue.stop();
            requestQueue = null;

        }
    }





}
