/*
 * Shows one medical staff member's name, email and phone, read from the locally stored staff list,
 * above a searchable list of locally stored patients. It also offers menu actions to delete or
 * edit that member, open the web site, resync, change settings or log out. Deleting sends an HTTP
 * DELETE guarded by the member's ETag; a background thread then waits on the shared result flag
 * before getStaff("") refetches the whole staff list and overwrites staff.data. Both network paths
 * report to the UI through handler: message 1 shows a wait dialog, 2 closes it and leaves through
 * onBackPressed, and 5 shows an error toast. Back navigation writes the patient map back to
 * patients.data before switching to the staff list.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.Adapters.StaffPermissionPatientListAdapterRecycler;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStaff extends AppCompatActivity {

    /**
     * Application context set in onCreate; LoadPatients, SavePatients and getStaff resolve their
     * files under its files directory.
     */
    public Context context;
    public Intent intent;
    public String staff_id, token, staff_name;
    /**
     * Filled from the cached record's "_etag" in delStaff and read later in getHeaders, which
     * Volley calls away from the main thread.
     */
    public volatile String staff_etag;
    public StaffPermissionPatientListAdapterRecycler mAdapter;
    /**
     * staff_data first holds the whole staff map (Integer id to {"data": fields}); after onCreate
     * it holds only the selected member's field map. data is the patient map from patients.data,
     * shared with the adapter and saved on back.
     */
    public LinkedHashMap staff_data, data;
    public LinearLayoutManager mLayoutManager;
    public RequestQueue requestQueue=null;
    /**
     * Set true by either callback of getStaff or delStaff; the delete thread spins until it is
     * true. It starts false and no code here sets it back.
     */
    public volatile boolean result=false;
    /**
     * dialog holds the delete confirmation and is then replaced by the wait dialog from message 1;
     * alertDialog holds whatever ActivityMainMenuDoc.reconnect returns. Both are dismissed in
     * onDestroy.
     */
    public AlertDialog dialog, alertDialog;
    public TextView docdata;
    /**
     * Panel with the member's details; it is hidden while the search field has focus or its text
     * changes.
     */
    public View textPanel;
    /**
     * Created at the end of onCreate on the main thread, so messages posted from the delete thread
     * or from Volley callbacks run on the UI thread.
     */
    public Handler handler;

    /**
     * Constant 0, read only by the handler and click listener classes that follow.
     */
    public static final int classInit = 0;

    /**
     * Returns null when patients.data does not exist, so callers must accept a null map; otherwise
     * the decrypted object is cast to LinkedHashMap, which throws ClassCastException if another
     * type was stored.
     */
    public static LinkedHashMap LoadPatients(Context cont) {
        LinkedHashMap staff = null;
        File file = new File(cont.getFilesDir(), "patients.data");
        if (file.exists()) {
            staff = (LinkedHashMap) (KolibriApp.cryptoUtils.decryptObjectFromFileData(file, cont));
        }
        return staff;
    }

    /**
     * Writes only when patients.data already exists: the old file is deleted, pats is serialized
     * into a new one, and that file is encrypted in place. If the file is missing, nothing is
     * written and false is returned. The local result hides the field of the same name, so the
     * delete flag is untouched.
     */
    public boolean SavePatients(Object pats) {
        boolean result = false;
        File file = new File(context.getFilesDir(), "patients.data");
        if (file.exists()) {
            file.delete();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(pats);
                oos.flush();
                oos.close();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after the stream is closed, so the full serialized object is on disk before
            // encryption; it also runs when writing threw, and the return value stays false in
            // that case.
            KolibriApp.cryptoUtils.encryptFile(file, context);
        }
        return result;
    }

    /**
     * An empty staff_id requests the whole list, limited to full_name, sex, login_email and phone
     * and excluding records whose _deleted is true; any other id requests that single record. The
     * Authorization header uses the token field, which only delStaff fills, so delStaff must run
     * first.
     */
    public void getStaff(String staff_id) throws IOException {
        String URL;
        if (staff_id.equals("")) {
            URL = KolibriApp.domain + "/api/medical_staff?projection={%22full_name%22:1,%22sex%22:1,%22login_email%22:1,%22phone%22:1}&where=_deleted==false";
        } else {
            URL = KolibriApp.domain + "/api/medical_staff/" + staff_id;
        }
        Request request = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String str_resp = response.toString();
                        try {
                            // Builds id -> {"data": fields}. Example: _items [{"_id": 7,
                            // "full_name": "A"}] gives {7: {"data": {"_id": "7", "full_name": "A",
                            // "lastsync": now}}}.
                            Map<Integer, Map<String, Object>> data = new LinkedHashMap<>();
                            Map<String, Object> item = new LinkedHashMap<>();
                            Map<String, Object> _i = new LinkedHashMap<>();
                            int i, prime;
                            // Both URLs are parsed from an "_items" array; if it is missing, the
                            // JSONException is caught, staff.data keeps its old contents, and
                            // message 2 is still sent.
                            JSONArray jsonArray = response.getJSONArray("_items");
                            // prime is not reset for each item, so an item without "_id" is stored
                            // under the previous item's id (0 for the first) and replaces that
                            // entry.
                            for (i = 0, prime = 0; i < jsonArray.length(); i++) {
                                JSONObject c = jsonArray.getJSONObject(i);
                                Iterator<String> keys = c.keys();
                                while (keys.hasNext()) {
                                    String ind = keys.next().toString();
                                    if (ind.equals("_id")) {
                                        prime = c.getInt(ind);
                                    }
                                    // Every value is stored as a string, so a JSON null becomes
                                    // "null"; onCreate checks for that text in the phone field.
                                    item.put(ind, c.getString(ind));
                                }
                                // Stamps each record with the local time at which this response
                                // was parsed.
                                item.put("lastsync", new Timestamp(new Date().getTime()).toString());
                                _i.put("data", item);
                                data.put(prime, _i);
                                // Fresh maps for the next item, so no two entries share the same
                                // map object.
                                item = new LinkedHashMap<>();
                                _i = new LinkedHashMap<>();
                            }
                            /// сохраняем в файл
                            File dir = new File(context.getFilesDir(), "");
                            dir.mkdir();
                            File file = new File(context.getFilesDir(), "staff.data");
                            if (file.exists()) {
                                // Deleting first means the new list fully replaces the old one
                                // instead of being merged with it.
                                file.delete();
                            }
                            try {
                                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                                oos.writeObject(data);
                                oos.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Encrypts the file even if writing it failed, as SavePatients does.
                            KolibriApp.cryptoUtils.encryptFile(file, context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Message 2 cancels the wait dialog and leaves through onBackPressed, so a
                        // successful refetch always ends this screen.
                        result = true;
                        handler.sendEmptyMessage(2);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // Set before any status handling, so the waiting delete thread can go on even on
                // failure.
                result = true;
                if ((error.networkResponse != null) && (error.networkResponse.data != null)) {
                    int statusCode = error.networkResponse.statusCode;
                    String error_message;
                    switch (statusCode) {
                        // 401 has no statements or break and falls through to the 500 case, so it
                        // also shows the error toast.
                        case 401:

                        case 500: // "Internal Server Error"
                            handler.sendEmptyMessage(5);
                            break;
                        case 406:
                            handler.sendEmptyMessage(5);
                            break;
                        case 502:

                            handler.sendEmptyMessage(5);
                            break;
                        case 422:
                            error_message = new String(error.networkResponse.data);
                            handler.sendEmptyMessage(5);
                            break;
                        case 400:
                            handler.sendEmptyMessage(5);
                            break;
                        // Any other status that comes with a body also shows the error toast.
                        default:

                            // unexpected
                            handler.sendEmptyMessage(5);
                            break;
                    }
                } else {
                    // No network response at all, for example a timeout or no connection, also
                    // shows the error toast.
                    handler.sendEmptyMessage(5);
                }
            }
        }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        //запрос
        request.setShouldCache(false);
        // Uses the app-wide retry policy; caching is off, so each call goes to the server.
        request.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back action without calling super: saves patients, opens the staff
        // list and finishes this activity.
        SavePatients(data);
        Intent intent = new Intent(ActivityStaff.this, ActivityStaffList.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String phone, email="";
        SharedPreferences offline;
        FloatingActionButton addPatient;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff);

        intent = getIntent();

        staff_id = intent.getStringExtra("staff_id");
        context = getApplicationContext();

        /// Получаем список сотрудников
        staff_data = ActivityStaffList.LoadStaff(context);
        /// Берём данные выбранного сотрудника
        staff_data=(LinkedHashMap)staff_data.get(Integer.parseInt(staff_id));
        staff_data=(LinkedHashMap)staff_data.get("data");

        staff_name=(String)staff_data.get("full_name");
        email=(String)staff_data.get("login_email");
        // Shows "-" when the phone is empty or was stored as the text "null". The single |
        // evaluates both comparisons.
        if((staff_data.get("phone").equals("null")) | (staff_data.get("phone").equals(""))){
            phone="-";
        } else {
            phone=(String)staff_data.get("phone");
        }

        // Must exist before any request is queued; getStaff and delStaff both add to this queue.
        requestQueue = Volley.newRequestQueue(this);
        final RecyclerView patientList = (RecyclerView)findViewById(R.id.patientList);
        Button exitButton = (Button)findViewById(R.id.logout);

        textPanel=findViewById(R.id.textPanel);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanks the four session strings and commits synchronously before opening the
                // login screen; unlike the menu logout, it does not call KolibriApp.logoutClean.
                SharedPreferences session = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor session_e = session.edit();
                session_e.putString("token", "");
                session_e.putString("user_id", "");
                session_e.putString("pwd", "");
                session_e.putString("lgn", "");
                session_e.commit();

                Intent intent = new Intent(ActivityStaff.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            }
        });

        addPatient = (FloatingActionButton)findViewById(R.id.addPatient);
        addPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button only goes back to the staff list, which saves patients on the
                // way.
                onBackPressed();
            }
        });

        docdata=(TextView)findViewById(R.id.docdata);

        offline=getSharedPreferences("l", MODE_PRIVATE);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar1);
        myToolbar.setTitle(R.string.PERMISSION);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        docdata.setText(getString(R.string.FULL_NAME)+": "+staff_name+"\n"+
                getString(R.string.prompt_email)+": "+email+"\n"+
                getString(R.string.PHONE_1)+": "+phone
        );

        // A missing "offline" preference counts as offline, which changes the title and disables
        // the add button.
        if (offline.getBoolean("offline", true)) {
            myToolbar.setTitle(R.string.offile_title);
            addPatient.setEnabled(false);
        }

        // Null when patients.data does not exist; the adapter then gets an empty map.
        data = LoadPatients(context);
        if (data == null) data = new LinkedHashMap();

        patientList.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        patientList.setLayoutManager(mLayoutManager);
        mAdapter = new StaffPermissionPatientListAdapterRecycler(this, data, staff_id);
        patientList.setAdapter(mAdapter);

        // Case 1 shows a wait dialog, case 2 cancels the current dialog and goes back, and case 5
        // dismisses any dialog and shows an error toast. Case 2 calls cancel without a null check,
        // so it relies on message 1 having run first, as it does in delStaff.
        handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 1:
                        AlertDialog.Builder bb = new AlertDialog.Builder(ActivityStaff.this);
                        View view = getLayoutInflater().inflate(R.layout.dialog_wait, null);
                        bb.setView(view);
                        dialog = bb.create();
                        dialog.show();
                        break;
                    case 2:
                        dialog.cancel();
                        onBackPressed();
                        break;
                    case 5:
                        if (dialog != null)
                            dialog.dismiss();
                        Toast.makeText(ActivityStaff.this, R.string.error_toast, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.staffmenu, menu);
        MenuItem searchItem = menu.findItem(R.id.appSearchBar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting shows the details panel again; returning false leaves the
                // SearchView's own submit handling in place.
                if(textPanel.getVisibility()==View.GONE)
                    textPanel.setVisibility(View.VISIBLE);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke filters the adapter and hides the details panel so that the list
                // has more room.
                mAdapter.getFilter().filter(s);
                if(textPanel.getVisibility()!=View.GONE)
                    textPanel.setVisibility(View.GONE);
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search item expand; collapsing brings the panel back.
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(textPanel.getVisibility()==View.GONE)
                    textPanel.setVisibility(View.VISIBLE);
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gained hides the panel and focus lost shows it; the visibility checks skip
                // redundant updates.
                if (hasFocus) {
                    if(textPanel.getVisibility()!=View.GONE)
                        textPanel.setVisibility(View.GONE);
                }else{
                    if(textPanel.getVisibility()==View.GONE)
                        textPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dialogs are dismissed here because a dialog still showing after its activity is
        // destroyed leaks its window.
        data=null;

        if (dialog!=null)
            dialog.dismiss();
        if (alertDialog != null)
            alertDialog.dismiss();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.toSite:
                //Открыть веб-версию во внешнем браузере
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                // Opens the doctor patient list of the configured domain in an external browser.
                launchBrowser.setData(Uri.parse(KolibriApp.domain+"/main/doctor/patients/list"));
                startActivity(launchBrowser);
                return true;
            case R.id.reconnect:
                // кнопка принудительной синхронизации
                alertDialog = ActivityMainMenuDoc.reconnect(ActivityStaff.this, alertDialog);
                return true;
            case R.id.action_delete_staff:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_stop_test, null);
                TextView delMess  = view.findViewById(R.id.textView2);
                // Puts the member's name into the confirmation text before the remote-delete note.
                delMess.setText(getString(R.string.DELETE_STAFF)+ ":" + staff_name + "?\n" +
                        getString(R.string.REMOTE_STAFF));

                builder.setView(view);
                builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // delStaff only queues the request and posts message 1, so the thread
                        // spins every 10 ms on result and then queues the full list refetch; the
                        // thread ends once getStaff returns.
                        delStaff(staff_id);
                        // ждём ответа на удаление, затем обновляем список сотрудников
                        new Thread(new Runnable() {
                            public void run() {
                                while(!result){
                                    try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
                                }
                                try {
                                    getStaff("");
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });

                // Stored in dialog, which message 1 from delStaff then overwrites with the wait
                // dialog.
                dialog = builder.create();
                dialog.show();
                return true;
            case R.id.action_edit_staff:
                // Редактирование профиля сотрудника
                Intent editIntent = new Intent(this, ActivityStaffProfileDoc.class);
                // Passes the same id on and finishes, so this screen is not left on the back
                // stack.
                editIntent.putExtra("staff_id", staff_id);
                startActivity(editIntent);
                finish();
                return true;
            case R.id.action_logout:
                // Выходим
                SharedPreferences session = getSharedPreferences("l", MODE_PRIVATE);
                SharedPreferences.Editor session_e = session.edit();
                session_e.putString("token", "");
                session_e.putString("user_id", "");
                session_e.putString("pwd", "");
                session_e.putString("lgn", "");
                session_e.commit();

                // чистим всёнафиг
                KolibriApp.logoutClean(ActivityStaff.this);

                startActivity(new Intent(this, ActivityLogin.class));
                finish();
                return true;
            case R.id.action_settings:
                //менеджер настроек
                startActivity(new Intent(this, ActivitySettings.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Message 1 is queued first, so the wait dialog appears on the next main-loop pass. The token
     * read here is stored in the field that getStaff reuses. Success only sets result; leaving the
     * screen happens after the following getStaff.
     */
    private void delStaff(String staff_id) {
        handler.sendEmptyMessage(1);

        /// получаем токен
        SharedPreferences session = getSharedPreferences("l", MODE_PRIVATE);
        token = session.getString("token", "");
        // The server compares If-Match against the record's current ETag: the cached record's,
        // which the edit screen reloads; it opens this screen with no "staff_etag" extra.
        staff_etag = (String) staff_data.get("_etag");

        final String URL = KolibriApp.domain+"/api/medical_staff/"+staff_id;

        Request request = new JsonObjectRequest(Request.Method.DELETE, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                result=true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // Set before status handling, so the waiting thread goes on to getStaff even when
                // the delete fails.
                result=true;
                String error_message;
                // 500, 406, 502, 422, 401 and any other status with a body show the error toast,
                // and a missing network response also shows the toast.
                if ((error.networkResponse != null) && (error.networkResponse.data != null)) {
                    switch (error.networkResponse.statusCode) {
                        case 500: //"Internal Server Error"

                            handler.sendEmptyMessage(5);

                            break;
                        case 406:

                            handler.sendEmptyMessage(5);
                            break;
                        case 502:
                            handler.sendEmptyMessage(5);
                            break;

                        case 422: //Unprocessable Entity
                            error_message = new String(error.networkResponse.data);

                            handler.sendEmptyMessage(5);
                            break;
                        case 401:

                            handler.sendEmptyMessage(5);
                            break;
                        default:
                            handler.sendEmptyMessage(5);
                            break;
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // Sends the ETag read in delStaff; the request carries no body.
                params.put("If-Match", staff_etag);
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };
        //запрос
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(request);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same path as back, including the save.
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports pause and resume to KolibriApp, which keeps app-wide state on whether an
        // activity is in the foreground.
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        // The biometric or PIN check runs on every resume, not only on first launch.
        PinCodeUtils.biometricAccess(this);
        if (KolibriApp.settingsLocaleFlag) {
            // The flag is cleared before recreate so that the new instance's onResume does not
            // recreate again.
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }
    }
}
