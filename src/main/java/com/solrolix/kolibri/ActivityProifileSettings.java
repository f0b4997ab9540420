/*
 * Lets the current user edit profile data cached in encrypted files (clinic and doctor fields,
 * full name and gender), send the edits to the server, and refresh the caches. onCreate decrypts
 * doc.data, user.data and userpatient.data into JSON objects and fills the form from them. The
 * save button starts a worker thread that runs six Volley requests one after another. Each step
 * waits until that request's listener sets the volatile flag_response or flag_error. The three
 * PATCH steps send form values with an If-Match ETag, and the three GET steps rewrite the cached
 * files and shared preferences. A Handler on the main thread turns numeric messages from the
 * worker and the listeners into the wait dialog, toasts and closing the screen.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UI thread, the save worker thread and the Volley listeners all share these public fields.
 * Only flag_response and flag_error are volatile, and they are the sole signals passed between the
 * worker and the listeners.
 */
public class ActivityProifileSettings extends AppCompatActivity {

    public Context mContext;
    /**
     * Read from the "user_id" preference, with "0" as the default. user() puts it into the URL for
     * user type 3 and for every other type except 4.
     */
    public String user_id = "";
    /**
     * Chooses the URL in user() and which keys that method stores. The Handler's message 1 reads
     * its own fresh copy from preferences instead of this field.
     */
    public int user_type = 0;
    public RadioGroup radioGroupGender;
    public EditText editTextName, phoneEditText, specializationEditText, scienceDegreeEditText, clinicNameEditText, clinicAddressEditText, clinicPhoneEditText, categoryEditText;
    public FloatingActionButton saveFab;
    /**
     * The first seven are loaded from doc.data and copied into the form. gender is set only by the
     * radio group listener and is what syncGender sends.
     */
    public String clinic_address, clinic_name, clinic_phone, doctor_category, doctor_phone, doctor_science_degree, doctor_specialization, gender;
    /**
     * Created in onCreate only when doc.data held clinic_address. The save button is wired in the
     * same block, so requests can only start once this Handler exists.
     */
    public Handler mHandler;
    /**
     * Each request method creates this queue lazily, and stopRequestQueue stops it and sets it to
     * null. A queue therefore usually lives from one request's send until that request's listener
     * runs.
     */
    public RequestQueue requestQueue;
    public AlertDialog dialog;
    /**
     * _id and _user_id come from doc.data and form the syncProfile and syncName URLs.
     * _self_patient comes from preferences and forms the syncGender and patient URLs. Each stays 0
     * when its source lacks the key.
     */
    public int _id = 0, _user_id = 0, _self_patient = 0;
    /**
     * Starts as an empty object, so when the file is missing or unreadable, later lookups throw
     * JSONException (which is caught) instead of failing on null.
     */
    public JSONObject profile_info;
    public JSONObject user_data;
    public JSONObject userpatient;
    public SharedPreferences sharedPreferences;
    /**
     * The PATCH body shared by syncProfile, syncName and syncGender. getBody reads it only when
     * Volley sends the request, so two PATCHes must never be queued at once. The worker's waits
     * between steps keep them apart.
     */
    public String requestBody;
    /**
     * ETag of the additional_information record, sent as If-Match by syncProfile. It is loaded
     * from doc.data and replaced from each successful syncProfile response, so a second save on
     * the same screen sends the newer value.
     */
    public String _etag;
    /**
     * The Volley listeners write these on the main thread and the worker thread polls them.
     * volatile makes each write visible to the polling loop without locking.
     */
    public volatile boolean flag_response = false, flag_error = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilesettings);

        // The application context is used for the files directory, the crypto calls and
        // Volley.newRequestQueue.
        mContext = getApplicationContext();
        // The preferences file "l" supplies user_id, user_type, token and _self_patient. user()
        // later writes refreshed values back into this same file.
        sharedPreferences = getSharedPreferences("l", Context.MODE_PRIVATE);
        getIntent().getIntExtra("pat_id",0);
        user_id = sharedPreferences.getString("user_id", "0");
        user_type = sharedPreferences.getInt("user_type", 0);
        saveFab  = findViewById(R.id.saveFab);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar1);
        mToolbar.setTitle(R.string.PROFILE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        editTextName = (EditText) findViewById(R.id.editTextName);
        TextView genderText = (TextView) findViewById(R.id.genderTextView);
        profile_info=new JSONObject();
        // doc.data is decrypted as an object and cast to String. This matches additionalInfo,
        // which writes it with ObjectOutputStream.writeObject(String) before encryptFile. Text
        // that is not valid JSON leaves profile_info empty.
        final File file_d = new File(mContext.getFilesDir(), "doc.data");
        if (file_d.exists()) {
            try {
                String doc_data = (String) KolibriApp.cryptoUtils
                    .decryptObjectFromFileData(file_d, mContext);
                profile_info = new JSONObject(doc_data);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        }

        user_data=new JSONObject();
        // user.data is read with the string variant because user() writes it as plain text through
        // an OutputStreamWriter, not as a serialized object.
        File usr_d= new File(mContext.getFilesDir(), "user.data");
        if (usr_d.exists()) {
            try {
                String usr_data = KolibriApp.cryptoUtils
                    .decryptStringFromFileData(usr_d, mContext);
                user_data = new JSONObject(usr_data);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        userpatient=new JSONObject();
        // Uses the same object-stream format as doc.data; patient() writes this file. Its _etag
        // field is the If-Match value that syncGender sends.
        final File user_pat= new File(mContext.getFilesDir(), "userpatient.data");
        if (user_pat.exists()) {
            try {
                String userpat = (String) KolibriApp.cryptoUtils
                    .decryptObjectFromFileData(user_pat, mContext);
                userpatient = new JSONObject(userpat);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The gender listener, the Handler, the form filling and the save button listener are all
        // set up only when doc.data produced an object containing clinic_address. Otherwise the
        // toolbar still appears, but the fields stay blank and tapping save does nothing.
        if(profile_info.length()>0 && profile_info.has("clinic_address")) {
            // getString and getInt throw when a key is missing, and the first throw skips every
            // later assignment in this block. For example, if doctor_phone is absent,
            // doctor_science_degree and doctor_specialization stay null, _id stays 0, _etag stays
            // null and _user_id stays 0.
            try {
                clinic_address = profile_info.getString("clinic_address");
                clinic_name = profile_info.getString("clinic_name");
                clinic_phone = profile_info.getString("clinic_phone");
                doctor_category = profile_info.getString("doctor_category");
                doctor_phone = profile_info.getString("doctor_phone");
                doctor_science_degree = profile_info.getString("doctor_science_degree");
                doctor_specialization = profile_info.getString("doctor_specialization");
                _id = profile_info.getInt("_id");
                profile_info.getInt("id");
                _etag =  profile_info.getString("_etag");
                _user_id = profile_info.getInt("_user_id");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            radioGroupGender = (RadioGroup) findViewById(R.id.radio_switch_gender);
            // The listener is registered before the saved sex is applied, so the toggle() call
            // below fires it and sets gender. If sex is "" or any other value, gender stays null
            // until the user picks a radio button.
            radioGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.togglemale:
                            gender = "male";
                            break;
                        case R.id.togglefemale:
                            gender = "female";
                            break;
                    }
                }
            });

            // Message codes: 1 means the save chain finished; 2 shows the offline toast; 3 means
            // the save started (wait dialog shown, button disabled); 34 means a request failed.
            mHandler = new Handler(new Handler.Callback() {
                // The Handler is built without a Looper argument, so it binds to the looper of the
                // thread running onCreate, which is the main thread. Messages sent from the worker
                // thread are therefore handled on the UI thread, where touching views is allowed.
                @Override
                public boolean handleMessage(final Message msg) {
                    switch (msg.what) {
                        case 1:
                            // This reads user_type from preferences rather than the field. When
                            // the chain succeeds, user() has just rewritten that preference. Type
                            // 2 opens ActivityMainMenu, type 0 shows the error toast, and every
                            // type closes this screen.
                            int user_type = sharedPreferences.getInt("user_type", 0);
                            switch (user_type) {
                                case 2:
                                    Intent intent2 = new Intent(ActivityProifileSettings.this, ActivityMainMenu.class);
                                    startActivity(intent2);
                                    if (dialog != null)
                                        dialog.dismiss();
                                    finish();
                                    break;
                                case 0:
                                    saveFab.setEnabled(true);
                                    Toast.makeText(getApplicationContext(), R.string.error_toast, Toast.LENGTH_SHORT).show();
                                    if (dialog != null)
                                        dialog.dismiss();
                                    finish();
                                    break;
                                default:
                                    if (dialog != null)
                                        dialog.dismiss();
                                    finish();
                                    break;
                            }
                            break;
                        case 2:
                            Toast.makeText(ActivityProifileSettings.this, R.string.offline_toast, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            // The wait dialog is stored in dialog so that messages 1 and 34 can
                            // dismiss it. Disabling saveFab stops a second save chain from
                            // starting while one is running. Message 34 enables it again.
                            dialog = ActivityAddStaff.showWaitDialog(ActivityProifileSettings.this);
                            saveFab.setEnabled(false);
                            break;
                        case 34:
                            // request failed with an error status
                            saveFab.setEnabled(true);
                            if (dialog != null)
                                dialog.dismiss();
                            Toast.makeText(ActivityProifileSettings.this, R.string.error_toast, Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Returning false lets the Handler also call its own handleMessage, which does
                    // nothing here because the Handler is not subclassed.
                    return false;
                }
            });
            // The patient id comes from preferences, not from doc.data. user() refreshes the same
            // preference at the end of each successful save.
            _self_patient = sharedPreferences.getInt("_self_patient", 0);

            try {
                // A missing full_name key, including when user.data was absent, only logs the
                // exception and leaves the field empty.
                editTextName.setText(user_data.getString("full_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The saved sex value maps as follows: "" clears the group, while "female" and "male"
            // toggle the matching button. Any other text leaves the radio buttons as the layout
            // defined them, and gender then stays null.
            String manDemoOption = null;
            try {
                manDemoOption = user_data.getString("sex");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(manDemoOption!=null) {
                if (manDemoOption.equals("")) {
                    radioGroupGender.clearCheck();
                } else if (manDemoOption.equals("female")) {
                    ((RadioButton) findViewById(R.id.togglefemale)).toggle();
                } else if (manDemoOption.equals("male")) {
                    ((RadioButton) findViewById(R.id.togglemale)).toggle();
                }
            }


            categoryEditText = (EditText) findViewById(R.id.categoryEditText);
            phoneEditText = (EditText) findViewById(R.id.phoneEditText);
            specializationEditText = (EditText) findViewById(R.id.specializationEditText);
            scienceDegreeEditText = (EditText) findViewById(R.id.scienceDegreeEditText);

            clinicNameEditText = (EditText) findViewById(R.id.clinicNameEditText);
            clinicAddressEditText = (EditText) findViewById(R.id.clinicAddressEditText);
            clinicPhoneEditText = (EditText) findViewById(R.id.clinicPhoneEditText);

            // Fields whose keys were never loaded pass null here, which an EditText shows as empty
            // text.
            clinicAddressEditText.setText(clinic_address);
            clinicNameEditText.setText(clinic_name);
            clinicPhoneEditText.setText(clinic_phone);
            categoryEditText.setText(doctor_category);
            phoneEditText.setText(doctor_phone);
            scienceDegreeEditText.setText(doctor_science_degree);
            specializationEditText.setText(doctor_specialization);

            saveFab.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Message 3 is queued behind this click handler, so the wait dialog appears
                    // only after onClick returns. By then the worker thread may already have sent
                    // its first request.
                    mHandler.sendEmptyMessage(3);
                    // The worker runs six steps in fixed order: PATCH profile, PATCH name, PATCH
                    // gender, then GET patient, GET additional information and GET user, which
                    // refresh the local caches. Each step is queued and then polled until its
                    // listener sets a flag.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both flags are cleared at the start, so leftover state from an
                                // earlier save on this screen cannot end or skip this run.
                                flag_response=false;
                                flag_error=false;
                                syncProfile();
                            }catch (IOException e){
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Polls every 20 ms. flag_response is set only by success listeners;
                            // an error listener sets flag_error and has sent message 34, and the
                            // save ends there.
                            while (flag_response==false) {
                                try {
                                    Thread.sleep(20);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) return;
                            }
                            try {
                                // Only flag_response is cleared between steps. flag_error cannot
                                // be true here, because the previous wait returns as soon as it is
                                // set.
                                flag_response=false;
                                // The name is read from the EditText when this step starts, after
                                // the profile PATCH has succeeded.
                                syncName(editTextName.getText().toString());
                            }catch (IOException e){
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            while (flag_response==false) {
                                try {
                                    Thread.sleep(20);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) return;
                                }
                            try {
                                flag_response=false;
                                // gender may be null if no button was ever checked. JSONObject.put
                                // with a null value removes the key, so the PATCH body is then
                                // just "{}".
                                syncGender(gender);
                            }catch (IOException e){
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            while (flag_response==false) {
                                try {
                                    Thread.sleep(20);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) return;
                            }
                            try {
                                flag_response=false;
                                // The id goes into the URL as decimal text. For example,
                                // _self_patient 57 requests "/api/patient/57".
                                patient(_self_patient + "");
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                            while (flag_response==false) {
                                try {
                                    Thread.sleep(20);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) return;
                            }
                            try {
                                flag_response=false;
                                // additionalInfo's listeners never call stopRequestQueue, so the
                                // queue created here is still set when user() runs and gets
                                // reused.
                                additionalInfo();
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                            while (flag_response==false) {
                                try {
                                    Thread.sleep(20);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) return;
                            }
                            try {
                                flag_response=false;
                                user();
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                            while (flag_response==false) {
                                try {
                                    Thread.sleep(20);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) return;
                            }
                            // Reached only after all six success listeners have fired. Message 1
                            // dismisses the dialog and closes the screen.
                            mHandler.sendEmptyMessage(1);
                        }
                    });
                    thread.start();
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to KolibriApp; onResume reports the matching resume.
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        // Runs on every resume, including when the user returns to the app from the background.
        PinCodeUtils.biometricAccess(ActivityProifileSettings.this);
    }



    /**
     * Sends the seven clinic and doctor fields as a PATCH to the additional_information record
     * _id. It is called from the worker thread, so the EditText values are read there. The success
     * listener saves the new ETag and signals the worker.
     */
    public void syncProfile() throws IOException,JSONException{
        // With _id still 0 because doc.data lacked it, the request goes to
        // ".../additional_information/0".
        String url = KolibriApp.domain + "/api/additional_information/"+_id;
        JSONObject req = new JSONObject();
        req.put("clinic_address", clinicAddressEditText.getText().toString());
        req.put("clinic_name", clinicNameEditText.getText().toString());
        req.put("clinic_phone", clinicPhoneEditText.getText().toString());
        req.put("doctor_category", categoryEditText.getText().toString());
        req.put("doctor_phone", phoneEditText.getText().toString());
        req.put("doctor_science_degree", scienceDegreeEditText.getText().toString());
        req.put("doctor_specialization", specializationEditText.getText().toString());
        // Only the serialized text is kept. getBody converts it to UTF-8 bytes when Volley sends
        // the request.
        requestBody = req.toString();
        // The request object is null, so JsonObjectRequest supplies no body of its own. The
        // getBody and getBodyContentType overrides below provide the JSON text and its content
        // type.
        JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.PATCH, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                String result = response.toString();
                // flag_response is set before the ETag is read back. The next step, syncName,
                // takes its If-Match from user_data rather than from this field, so that order
                // does not affect it.
                flag_response=true;
                try {
                    _etag = response.getString("_etag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stops this queue and sets it to null; syncName then creates a fresh one.
                stopRequestQueue();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                flag_error=true;
                // networkResponse is null when no HTTP answer arrived, for example on a timeout or
                // with no connection. The else branch covers that case.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    // Every failure raises message 34, whether or not the server answered.
                    switch (response.statusCode){
                        case 422:
                            res = new String(response.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 400:
                        case 401:
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(34);
                }
                stopRequestQueue();
            }
        }
        ){
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
            @Override
            public byte[] getBody() {
                try {
                    // A null body makes Volley send the PATCH with no body.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                // With If-Match, a server that checks ETags answers with an error status when the
                // record changed since _etag was read. That answer reaches the error listener
                // above and sends message 34.
                params.put("If-Match", _etag);
                return params;
            }

        };

        // Caching is turned off so that a repeated save always reaches the network. The retry
        // policy is shared from KolibriApp.
        newRequest.setShouldCache(false);
        newRequest.setRetryPolicy(KolibriApp.retryPolicy);

        // Creates a queue only when none exists, since a stopped queue has been set to null.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);

        requestQueue.add(newRequest);
    }


    /**
     * Sends the chosen gender as "sex" in a PATCH to the patient record _self_patient. Its success
     * listener only signals the worker and stops the queue.
     */
    public void syncGender(String gender) throws IOException,JSONException{
        String url = KolibriApp.domain + "/api/patient/"+_self_patient;
        JSONObject req = new JSONObject();
        req.put("sex", gender);
        requestBody = req.toString();
        JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.PATCH, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                String result = response.toString();
                flag_response=true;

                stopRequestQueue();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // As in the other error listeners, flag_error ends the worker's wait loop and
                // message 34 re-enables saving.
                flag_error=true;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    switch (response.statusCode){
                        case 422:
                            res = new String(response.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 400:
                        case 401:
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(34);
                }
                stopRequestQueue();
            }
        }
        ){
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                // This local variable hides the _etag field, so the profile's ETag is not used
                // here. userpatient is loaded only in onCreate. patient() rewrites
                // userpatient.data but not this object, so every save on this screen sends the
                // ETag read when the screen opened.
                String _etag="";
                try {
                    _etag = userpatient.getString("_etag");
                    // When userpatient has no _etag, the exception is logged and the request goes
                    // out without an If-Match header.
                    params.put("If-Match", _etag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params;
            }

        };

        newRequest.setShouldCache(false);
        newRequest.setRetryPolicy(KolibriApp.retryPolicy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);

        requestQueue.add(newRequest);
    }

    /**
     * Sends the edited full name in a PATCH to the user record _user_id. It follows the same
     * request pattern as syncGender.
     */
    public void syncName(String name) throws IOException,JSONException{
        // _user_id comes from doc.data's _user_id key, not from the user_id preference that user()
        // uses.
        String url = KolibriApp.domain + "/api/user/"+_user_id;
        JSONObject req = new JSONObject();
        req.put("full_name", name);
        requestBody = req.toString();
        JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.PATCH, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                String result = response.toString();
                flag_response=true;
                stopRequestQueue();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                flag_error=true;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String res = new String(response.data);
                    switch (response.statusCode){
                        case 422:
                            res = new String(response.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 400:
                        case 401:
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(34);
                }
                stopRequestQueue();
            }
        }
        ){
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                String _etag="";
                try {
                    // user_data is also loaded only in onCreate. user() rewrites user.data but
                    // leaves this object unchanged, so the ETag sent here is the one read when the
                    // screen opened.
                    _etag = user_data.getString("_etag");
                    params.put("If-Match", _etag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params;
            }

        };

        newRequest.setShouldCache(false);
        newRequest.setRetryPolicy(KolibriApp.retryPolicy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);

        requestQueue.add(newRequest);
    }

    /**
     * Fetches the additional_information list and replaces the encrypted doc.data cache with its
     * first item. That cached item is what onCreate loads the next time this screen opens.
     */
    public void additionalInfo() throws IOException {
        // There is no id in this URL. The response wraps its records in an "_items" array.
        String url = KolibriApp.domain + "/api/additional_information/";
        JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject clinic = null;
                String res = response.toString();
                try {
                         // Only the first record is cached. An empty "_items" array makes
                         // getJSONObject(0) throw, so doc.data is left as it was.
                         clinic = response.getJSONArray("_items").getJSONObject(0);

                         final File mFolder = new File(mContext.getFilesDir(), "");
                         // getFilesDir() already exists, so mkdir normally returns false and
                         // changes nothing.
                         mFolder.mkdir();
                         final File file_d = new File(mContext.getFilesDir(), "doc.data");
                         // The old file is deleted before writing. encryptFile is then given the
                         // newly written plain file to encrypt.
                         if(file_d.exists())
                             file_d.delete();
                         try {
                             // writeObject(String) produces the object-stream format that onCreate
                             // reads back with decryptObjectFromFileData and a cast to String.
                             ObjectOutputStream outdata = new ObjectOutputStream(new FileOutputStream(file_d));
                             outdata.writeObject(clinic.toString());
                             outdata.close();
                         } catch (FileNotFoundException e){
                             e.printStackTrace();
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                         KolibriApp.cryptoUtils
                                 .encryptFile(file_d,
                                         mContext);
                     }catch (JSONException e) {
                            e.printStackTrace();
                         }
                // This is set outside the try block, so the chain continues even when "_items" is
                // missing or empty and nothing was cached.
                flag_response=true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // Unlike the other error listeners, this one does not stop the queue.
                flag_error=true;
                NetworkResponse response = error.networkResponse;
                if (response!=null && response.data!=null) {
                    String res = new String(response.data);
                    switch (response.statusCode){
                        case 422:
                            res = new String(response.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 400:
                        case 401:
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(34);
                }
            }
        }
        ){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                return params;
            }

        };
        newRequest.setShouldCache(false);
        newRequest.setRetryPolicy( KolibriApp.retryPolicy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);

        requestQueue.add(newRequest);
    }

    /**
     * Fetches the patient record for pat_id and replaces the encrypted userpatient.data cache with
     * the whole response.
     */
    public void patient(String pat_id) throws IOException{
        String url = "";
        // pat_id is used as given. The worker passes _self_patient, so 0 requests
        // ".../api/patient/0".
        url = KolibriApp.domain + "/api/patient/"+pat_id;

        JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONObject patient = null;
                String res = response.toString();
                    patient=response;
                    final File mFolder = new File(mContext.getFilesDir(), "");
                    mFolder.mkdir();
                    final File file_d = new File(mContext.getFilesDir(), "userpatient.data");
                    if (file_d.exists())
                        file_d.delete();
                    try {
                        ObjectOutputStream outdata = new ObjectOutputStream(new FileOutputStream(file_d));
                        // The response is stored in the same object-stream format as doc.data, so
                        // onCreate can read both the same way.
                        outdata.writeObject(patient.toString());
                        outdata.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    KolibriApp.cryptoUtils
                            .encryptFile(file_d,
                                    mContext);
                    // Signals the worker only after the file has been written and encrypted.
                    flag_response=true;
                    stopRequestQueue();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                flag_error=true;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data!=null) {
                    String res = new String(response.data);
                    switch (response.statusCode){
                        case 422:
                            res = new String(response.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 400:
                        case 401:
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(34);
                }
                stopRequestQueue();
            }
        }
        ){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                return params;
            }

        };

        newRequest.setShouldCache(false);
        newRequest.setRetryPolicy( KolibriApp.retryPolicy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);

        requestQueue.add(newRequest);
    }
    /**
     * Stops the queue's dispatchers and drops the reference, so the next request method creates a
     * new queue. Calling it again when the queue is already null does nothing.
     */
    public void stopRequestQueue() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }
    /**
     * Fetches the current user (types 3 and default) or the staff list (type 4). It stores
     * selected values in the "l" preferences and replaces the encrypted user.data cache with the
     * raw response text.
     */
    public void user() throws IOException{
        String url = "";

        // Types 3 and default request the same ".../api/user/<user_id>" URL. Type 4 requests the
        // staff list and later reads only its first item.
        switch (user_type) {
            case 3:
                url = KolibriApp.domain + "/api/user/"+user_id;
                break;
            case 4:
                url = KolibriApp.domain + "/api/medical_staff/";
                break;
            default:
                url = KolibriApp.domain + "/api/user/"+user_id;
                break;
        }

        // This editor writes to the same "l" file that sharedPreferences reads, so the Handler's
        // message 1 sees the user_type stored here.
        SharedPreferences.Editor editor = getSharedPreferences("l", MODE_PRIVATE).edit();
        JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                String res = response.toString();
                String t = null;
                // Uses the user_type field captured in onCreate, so the branch always matches the
                // URL chosen above.
                switch(user_type){
                    case 3:
                        try {


                            Timestamp postTimestamp = new Timestamp((new Date()).getTime());
                            t=postTimestamp.toString();
                            int _id = response.getInt("_id");
                            int patient = response.getInt("_self_patient");
                            boolean activated = response.getBoolean("activated");
                            boolean block = false;
                            // JSONObject.NULL.equals(null) is true, so a JSON null skips the read.
                            // For example, "block": null leaves block false, while "block": true
                            // stores true.
                            if (!response.get("block").equals(null)) {
                                block = response.getBoolean("block");
                            }
                            // getString also accepts numbers and returns their text, so a balance
                            // of 12.5 is stored as "12.5".
                            String balance = response.getString("balance");
                            int exist_patient = response.getInt("exist_patient");
                            response.getInt("failed_tests");
                            int free_patients = 0;
                            if (!response.get("free_patients").equals(null)) {
                                free_patients = response.getInt("free_patients");
                            }
                            // Keys read with getInt without a null check must be present and
                            // numeric. If one is missing, the JSONException skips all the puts
                            // below, leaving preferences and user.data unchanged.
                            int free_patients_left = response.getInt("free_patients_left");
                            int free_staff = 0;
                            if (!response.get("free_staff").equals(null)) {
                                free_staff = response.getInt("free_staff");
                            }
                            int free_staff_left = response.getInt("free_staff_left");
                            int free_tests = 0;
                            if (!response.get("free_tests").equals(null)) {
                                free_tests = response.getInt("free_tests");
                            }
                            int free_tests_left = response.getInt("free_tests_left");
                            int bonus_measurement = response.getInt("bonus_measurement");
                            String full_name = response.getString("full_name");
                            String login_email = response.getString("login_email");
                            if (!response.getString("sex").equals("null")) {
                                String sex = response.getString("sex");
                            }
                            int viewed_measurements = response.getInt("unviewed_measurements");
                            int exist_staff = response.getInt("exist_staff");
                            int bonus_patient = response.getInt("bonus_patient");
                            int bonus_staff = response.getInt("bonus_staff");
                            int successful_test = response.getInt("successful_test");

                            // Nothing is written until commit() below, so a failed lookup above
                            // leaves none of these keys changed.
                            editor.putInt("free_staff", free_staff);
                            editor.putInt("free_staff_left", free_staff_left);
                            editor.putInt("user_type", user_type);
                            editor.putBoolean("activated", activated);
                            editor.putBoolean("block", block);
                            editor.putString("balance", balance);
                            editor.putInt("_self_patient", patient);
                            editor.putInt("exist_patient", exist_patient);
                            editor.putInt("free_patients", free_patients);
                            editor.putInt("free_patients_left", free_patients_left);
                            editor.putInt("free_tests", free_tests);
                            editor.putInt("free_tests_left", free_tests_left);
                            editor.putString("full_name", full_name);
                            editor.putInt("successful_test", successful_test);
                            editor.putInt("unviewed_measurements", viewed_measurements);
                            editor.putInt("exist_staff", exist_staff);
                            editor.putInt("bonus_patient", bonus_patient);
                            editor.putInt("bonus_measurement", bonus_measurement);
                            editor.putInt("bonus_staff", bonus_staff);

                            // commit() writes synchronously on the main thread before the file is
                            // written, so preferences are already updated when message 1 reads
                            // user_type.
                            editor.commit();
                            final File mFolder = new File(mContext.getFilesDir(), "");
                            mFolder.mkdir();
                            final File file_d = new File(mContext.getFilesDir(), "user.data");
                            if(file_d.exists())
                                file_d.delete();
                            try {
                                // Written as plain text to match decryptStringFromFileData, which
                                // onCreate uses for user.data.
                                FileOutputStream output= new FileOutputStream(file_d);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(output);
                                myOutWriter.write(response.toString());
                                myOutWriter.close();
                            } catch (FileNotFoundException e){
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            KolibriApp.cryptoUtils
                                    .encryptFile(file_d,
                                            mContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:

                        try {
                            // Only the first staff entry in "_items" is read. An empty array
                            // throws, and nothing in this branch is stored.
                            JSONArray array = response.getJSONArray("_items");
                            JSONObject t2 = array.getJSONObject(0);
                            int _id = t2.getInt("_id");
                            int failed_tests = t2.getInt("failed_tests");
                            int free_patients = 0;
                            // free_patients and free_tests are read from the top level of the
                            // response, while the other values come from the first item.
                            if (!response.get("free_patients").equals(null)) {
                                free_patients = response.getInt("free_patients");
                            }
                            int free_tests = 0;
                            if (!response.get("free_tests").equals(null)) {
                                free_tests = response.getInt("free_tests");
                            }
                            int bonus_measurement = t2.getInt("bonus_measurement");
                            int bonus_patient = t2.getInt("bonus_patient");
                            int free_tests_left = t2.getInt("free_tests_left");
                            String full_name = t2.getString("full_name");
                            String login_email = t2.getString("login_email");
                            if (!t2.getString("sex").equals("null")) {
                                String sex = t2.getString("sex");
                            }
                            String phone = t2.getString("phone");
                            String test_units = t2.getString("test_units");
                            String language = t2.getString("language");
                            int exist_patient = t2.getInt("exist_patient");
                            int successful_test = t2.getInt("successful_test");

                            // The staff record's _id is stored under "staff_id". The
                            // patient-related keys from the other branches are not written here.
                            editor.putInt("staff_id", _id);
                            editor.putInt("free_patients", free_patients);
                            editor.putInt("exist_patient", exist_patient);
                            editor.putInt("user_type", user_type);
                            editor.putInt("free_tests", free_tests);
                            editor.putInt("failed_tests", failed_tests);
                            editor.putInt("free_tests_left", free_tests_left);
                            editor.putString("full_name", full_name);
                            editor.putInt("successful_test", successful_test);
                            editor.putString("language", language);
                            editor.putInt("bonus_patient", bonus_patient);
                            editor.putInt("bonus_measurement", bonus_measurement);
                            editor.commit();
                            final File mFolder = new File(mContext.getFilesDir(), "");
                            mFolder.mkdir();
                            final File file_d = new File(mContext.getFilesDir(), "user.data");
                            if(file_d.exists())
                                file_d.delete();
                            try {
                                FileOutputStream output= new FileOutputStream(file_d);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(output);
                                myOutWriter.write(response.toString());
                                myOutWriter.close();
                            } catch (FileNotFoundException e){
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            KolibriApp.cryptoUtils
                                    .encryptFile(file_d,
                                            mContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        try {


                            Timestamp postTimestamp = new Timestamp((new Date()).getTime());
                            t=postTimestamp.toString();
                            int _id = response.getInt("_id");
                            int patient = response.getInt("_self_patient");
                            boolean activated = response.getBoolean("activated");
                            boolean block = false;
                            // This compares the string form instead: getString returns "null" for
                            // a JSON null, which gives the same result as the equals(null) check
                            // in type 3.
                            if (!response.getString("block").equals("null")) {
                                block = response.getBoolean("block");
                            }
                            String balance = response.getString("balance");
                            int exist_patient = response.getInt("exist_patient");
                            int failed_tests = response.getInt("failed_tests");
                            int free_patients = 0;
                            if (!response.get("free_patients").equals(null)) {
                                free_patients = response.getInt("free_patients");
                            }
                            int free_patients_left = response.getInt("free_patients_left");
                            int free_tests = 0;
                            if (!response.get("free_tests").equals(null)) {
                                free_tests = response.getInt("free_tests");
                            }
                            int free_tests_left = response.getInt("free_tests_left");
                            int bonus_measurement = response.getInt("bonus_measurement");
                            String full_name = response.getString("full_name");
                            String login_email = response.getString("login_email");
                            if (!response.getString("sex").equals("null")) {
                                String sex = response.getString("sex");
                            }
                            int successful_test = response.getInt("successful_test");

                            editor.putInt("failed_tests", failed_tests);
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
                            editor.putInt("_self_patient", patient);
                            // Only this branch also stores full_name under "pat_name".
                            editor.putString("pat_name", full_name);
                            editor.putInt("bonus_measurement", bonus_measurement);

                            editor.commit();
                            final File mFolder = new File(mContext.getFilesDir(), "");
                            mFolder.mkdir();
                            final File file_d = new File(mContext.getFilesDir(), "user.data");
                            if(file_d.exists())
                                file_d.delete();
                            try {
                                FileOutputStream output= new FileOutputStream(file_d);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(output);
                                myOutWriter.write(response.toString());
                                myOutWriter.close();
                            } catch (FileNotFoundException e){
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            KolibriApp.cryptoUtils
                                    .encryptFile(file_d,
                                            mContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Set after the switch even when a JSONException skipped the stores, so a reply
                // missing required keys still lets the chain finish with message 1.
                flag_response=true;
                stopRequestQueue();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // A failure here ends the chain after the three PATCHes have already been applied
                // on the server. Only the local refresh is incomplete.
                flag_error=true;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data!=null) {
                    String res = new String(response.data);
                    switch (response.statusCode){
                        case 422:
                            res = new String(response.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 400:
                        case 401:
                        case 406:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(34);
                }
                stopRequestQueue();
            }
        }
        ){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                return params;
            }

        };

        newRequest.setShouldCache(false);
        newRequest.setRetryPolicy( KolibriApp.retryPolicy);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);

        requestQueue.add(newRequest);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. Choosing no keeps the screen and any save that is
        // running.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.back_pressed_promt);
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // super.onBackPressed finishes the activity. stopRequestQueue then stops any queue
                // still held, so no further queued requests are dispatched from it.
                ActivityProifileSettings.super.onBackPressed();
                stopRequestQueue();
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar's up arrow goes through the same confirmation dialog as the back button.
        onBackPressed();
        return true;
    }
}
