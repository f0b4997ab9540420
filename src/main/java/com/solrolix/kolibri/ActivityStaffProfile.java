/*
 * Shows and edits a medical staff member's profile: the login email, the password, and the
 * interface settings (phone, language and test units). Each of the three buttons checks its fields
 * on the UI thread, then starts a worker thread. The worker calls patchStaffProfile with change
 * type 1, 2 or 3, polls the volatile flag_response and flag_error fields until a Volley listener
 * sets one, and posts a result code to mHandler. It then runs getStaffProfile and polls again.
 * getStaffProfile reloads the profile into the "l" SharedPreferences and into the encrypted
 * user.data file that onCreate reads at startup. Each request carries a bearer token from those
 * preferences, and PATCH requests also send the stored staff_etag as If-Match.
 */
package com.solrolix.kolibri;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStaffProfile extends AppCompatActivity {

    /**
     * Application context, used to find the files directory when onCreate reads user.data; the
     * context field below holds the same object and serves the Toasts and the file writes in the
     * listeners.
     */
    public Context mContext;

    public TextView changeEmailTextView;
    public TextView changePasswordTextView;

    public EditText editTextEmail;
    public EditText editTextPassword;
    public EditText newPasswordEditText;
    public EditText phoneEditText;
    public EditText currentPasswordEditText;

    public Spinner languageSpinner;
    public RadioGroup radio_switch_units;

    public Button buttonInterface;
    public Button buttonChangeEmail;
    public Button buttonChangePassword;

    /**
     * Preferences file "l", opened in mode 0 (private). edik is a single editor shared by the
     * response listeners of getStaffProfile and user(); each batch of puts ends with commit(),
     * which writes synchronously on the main thread, where Volley delivers responses.
     */
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor edik;
    /**
     * Handshake between the worker threads started by the buttons and the Volley listeners on the
     * main thread. A worker clears both flags, queues a request, and sleeps in 20 ms steps until
     * the success listener sets flag_response or the error listener sets flag_error. volatile
     * makes these writes visible to the worker. The same pair is reused for both requests a click
     * makes.
     */
    public volatile boolean flag_response = false;
    public volatile boolean flag_error = false;

    public Context context;

    /**
     * units holds the unit the radio group currently shows, "mg" or "mmol", and is what the
     * settings PATCH sends; it stays null until a button is checked. test_units and language are
     * the stored values, and they are "error" when the key is absent.
     */
    public String units; public String test_units; public String language;
    /**
     * Last JSON body built by patchStaffProfile; each request sends its own final copy of the
     * body.
     */
    public String requestBody;
    public String phone;

    /**
     * Built in onCreate; it turns result codes posted by the worker threads into Toasts and red
     * text on the UI thread.
     */
    public Handler mHandler;

    /**
     * Read from the "staff_id" preference, 0 if never stored, and appended to the PATCH URL.
     */
    public int user_id;
    /**
     * Chooses the endpoint and the parsing branch in user(); 0 when never stored, which takes the
     * default branch.
     */
    public int user_type = 0;

    public RequestQueue requestQueue;
    /**
     * First element of _items from the decrypted user.data, or an empty JSONObject when the file
     * is missing or cannot be parsed; patchStaffProfile compares the typed email against its
     * login_email.
     */
    public JSONObject user_data;
    public JSONObject tempObj;

    /**
     * Wires the screen in an order that matters. It loads user.data, registers the radio listener
     * before the stored units are toggled, so the toggle fills units, and creates mHandler before
     * any click can start a worker. It then fills the fields from preferences and attaches the
     * three button handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_profile);


        mContext = getApplicationContext();

        // Mode 0 is the private mode; the same file is opened again below to create the shared
        // editor.
        sharedPreferences = getSharedPreferences("l", 0);

        Intent receiverData = getIntent();

        requestQueue = Volley.newRequestQueue(this);

        int pat_id = receiverData.getIntExtra("pat_id", 0);
        user_id = sharedPreferences.getInt("staff_id",0);

        user_type = sharedPreferences.getInt("user_type", 0);

        String snap_uri = sharedPreferences.getString("system_setting_Id", "");

        Toolbar topToolBar = (Toolbar)findViewById(R.id.toolbar1);
        topToolBar.setTitle(R.string.PROFILE);
        setSupportActionBar(topToolBar);

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        changeEmailTextView = findViewById(R.id.changeEmailTextView);
        changePasswordTextView = findViewById(R.id.changePasswordTextView);

        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        phoneEditText = findViewById(R.id.phoneEditText);
        currentPasswordEditText = findViewById(R.id.currentPasswordEditText);

        buttonInterface = (Button) findViewById(R.id.buttonInterface);
        buttonChangeEmail = (Button) findViewById(R.id.buttonChangeEmail);
        buttonChangePassword = (Button) findViewById(R.id.buttonChangePassword);

        context = getApplicationContext();

        sharedPreferences = getSharedPreferences("l", 0);
        edik = sharedPreferences.edit();

        JSONObject tmp = new JSONObject();
        JSONArray tpm_aray =  new JSONArray();

        // Lives in the app's private files directory; getStaffProfile and user() overwrite it with
        // each server response.
        File usData = new File(mContext.getFilesDir(), "user.data");


        // When the file is missing, tmp stays an empty object. The email field is then left blank,
        // because getString below throws and the exception is caught, and any valid address typed
        // later counts as a change.
        if(usData.exists()) {

            String obj = null; //File with user data is stored encrypted and is decrypted here
            try {
                // Expects the envelope {"_items": [...]} that getStaffProfile writes, with the
                // profile at index 0. A JSONException at any step leaves tmp as it was last
                // assigned, which can be the outer object.
                obj = KolibriApp.cryptoUtils.decryptStringFromFileData(usData, context);
                tmp = new JSONObject(obj);
                tpm_aray = tmp.getJSONArray("_items");
                tmp = tpm_aray.getJSONObject(0);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Assigned even when reading failed, so user_data is never null after this point.
        user_data = tmp;

        radio_switch_units = (RadioGroup) findViewById(R.id.radio_switch_units);
        // Maps the checked button id to the unit string sent to the server. clearCheck reports id
        // -1, which falls to default and leaves units unchanged.
        radio_switch_units.setOnCheckedChangeListener(
                (group, checkedId) -> {
                    switch (checkedId) {
                        case R.id.togglemg:
                            units = "mg";
                            break;
                        case R.id.togglemmol:
                            units = "mmol";
                            break;
                        default: break;
                    }
                }
        );

        // Each field gets its own watcher holding that field; the watcher's callbacks change no
        // state of this activity.
        phoneEditText.addTextChangedListener(new ActivityStaffProfile.SystemSettingsTextWatcher(phoneEditText));
        editTextEmail.addTextChangedListener(new ActivityStaffProfile.SystemSettingsTextWatcher(editTextEmail));
        editTextPassword.addTextChangedListener(new ActivityStaffProfile.SystemSettingsTextWatcher(editTextPassword));
        newPasswordEditText.addTextChangedListener(new ActivityStaffProfile.SystemSettingsTextWatcher(newPasswordEditText));
        currentPasswordEditText.addTextChangedListener(new ActivityStaffProfile.SystemSettingsTextWatcher(currentPasswordEditText));

        // Created on the main thread, so it is bound to the main looper and handleMessage runs
        // there. The workers only call sendEmptyMessage, so Toasts and text colors are touched on
        // the UI thread alone. Returning false lets Handler's own empty handleMessage run as well.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // Message codes: 1 email change pending, 2 password changed, 3 settings saved, 5
                // general error, 35 and 36 wrong password. Code 35 turns the email section's password
                // field red and 36 the current password field (0xffff0000 is opaque red ARGB).
                switch (message.what) {
                    // Posted by the error listeners for the listed HTTP statuses of both the PATCH
                    // and the reload.
                    case 5:
                        Toast.makeText(context,getResources().getText(R.string.error_toast),Toast.LENGTH_SHORT).show();
                        break;
                    // Codes 1, 2 and 3 equal the changeType the worker passed to
                    // patchStaffProfile, and they are posted only after a successful PATCH.
                    case 1:
                        Toast.makeText(context,getResources().getText(R.string.PENDING_EMAIL),Toast.LENGTH_LONG).show();

                        break;
                    case 2:
                        Toast.makeText(context,getResources().getText(R.string.PASS_CHANGE_SUCCESS),Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(context,getResources().getText(R.string.SUCCESS),Toast.LENGTH_SHORT).show();
                        break;
                    case 35:
                        Toast.makeText(context,getResources().getText(R.string.WRONG_PASSWORD),Toast.LENGTH_SHORT).show();
                        editTextPassword.setTextColor(0xffff0000);
                        break;
                    case 36:
                        Toast.makeText(context,R.string.WRONG_PASSWORD,Toast.LENGTH_SHORT).show();
                        currentPasswordEditText.setTextColor(0xffff0000);
                        break;
                }
                return false;
            }
        });

        String strcountry = sharedPreferences.getString("country", "error");
        String strcurrency = sharedPreferences.getString("currency", "error");
        // With the default "error", indexOf below finds no entry and returns -1 for the spinner
        // selection.
        language = sharedPreferences.getString("language", "error");
        test_units = sharedPreferences.getString("test_units", "error");
        // onCreate shows this phone as last saved by a reload, not the one in user.data.
        phone = sharedPreferences.getString("phone","");


        try {
            // Throws, and the exception is caught, when user_data is the empty object, which
            // leaves the field blank.
            editTextEmail.setText(user_data.getString("login_email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        phoneEditText.setText(phone);

        // Stored "mmol" toggles the mmol button, and since the listener is already registered,
        // units becomes "mmol". A settings save with no changes then sends "mmol" back. An empty
        // string clears the group. "error" or any other value checks nothing, so units stays null.
        if(test_units.equals("")){
            radio_switch_units.clearCheck();
        } else {
            if(test_units.equals("mmol")){
                RadioButton toggle_mmol = (RadioButton)findViewById(R.id.togglemmol);
                toggle_mmol.toggle();
            }
            if(test_units.equals("mg")){
                RadioButton toggle_mg = (RadioButton)findViewById(R.id.togglemg);
                toggle_mg.toggle();
            }
        }

        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.langs, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        languageSpinner.setAdapter(adapter);
        // The spinner shows R.array.langs, but the stored and sent value comes from
        // R.array.entire_langs at the same position, so the two arrays must match in order and
        // length. Example: if language equals the third entry of entire_langs, indexOf gives 2 and
        // the spinner shows the third entry of langs.
        String[] my_array = getResources().getStringArray(R.array.entire_langs);
        List<String> my_list = Arrays.asList(my_array);
        languageSpinner.setSelection(my_list.indexOf(language));

        // Validation runs on the UI thread. The worker thread is built first but started only when
        // all three checks pass.
        buttonChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs off the UI thread because it blocks in sleep loops: PATCH type 1, wait,
                // post code 1 on success, then reload the profile with getStaffProfile and wait
                // again so the preferences and user.data follow the server.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both flags are cleared before the request is queued, so a listener
                            // that fires quickly is neither missed nor mixed up with an earlier
                            // request's result.
                            flag_response = false;
                            flag_error = false;
                            patchStaffProfile(1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // wait until the request reports success or failure
                        while (!flag_response) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // An error ends the wait without flag_response; the loop ends only
                            // through one of the two listeners.
                            if (flag_error) {
                                break;
                            }
                        }
                        // Code 1 is sent only on success. On failure the error listener has
                        // already posted its own code (5, 35 or 36), or none at all.
                        if (!flag_error) {
                            mHandler.sendEmptyMessage(1);
                        }
                        // Cleared so the reload's wait below is not ended at once by the PATCH's
                        // error; getStaffProfile runs whether the PATCH succeeded or failed.
                        flag_error = false;
                        try {
                            flag_response = false;
                            getStaffProfile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Nothing follows this wait. It keeps the thread alive until the reload
                        // finishes, and the reload's error listener posts code 5 itself.
                        while (!flag_response) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (flag_error) {
                                break;
                            }
                        }
                    }
                });

                // The three flags are computed separately and joined with a non-short-circuit &,
                // so every check runs and each failure shows its own Toast. An empty password
                // shows two, ALL_REQUIRED and PASSWORD.
                boolean flag_email = true, flag_passw = true, flag_length = true;
                String email = editTextEmail.getText().toString();
                // The formatted value is checked here, and patchStaffProfile formats the raw text
                // the same way before sending it.
                String format = ActivityLogin.formatEmail(email);
                if (!ActivityLogin.isValidEmail(format)) {
                    changeEmailTextView.setTextColor(0xffff0000);
                    editTextEmail.setTextColor(0xffff0000);
                    Toast.makeText(ActivityStaffProfile.this,getResources().getText(R.string.email_incorrect),Toast.LENGTH_SHORT).show();
                    flag_email = false;
                }
                else{
                    // 0xff000000 is opaque black, which restores the normal color once the input
                    // is valid.
                    changeEmailTextView.setTextColor(0xff000000);
                    editTextEmail.setTextColor(0xff000000);
                }

                // Each check rewrites the color of changeEmailTextView, so the label keeps the
                // color set by the last check, the length check. A bad email with a 6-character
                // password ends with a black label and a red email field.
                if (editTextPassword.getText().toString().equals("")) {
                    changeEmailTextView.setTextColor(0xffff0000);
                    Toast.makeText(ActivityStaffProfile.this,getResources().getText(R.string.ALL_REQUIRED),Toast.LENGTH_SHORT).show();
                    flag_passw = false;
                }
                else{
                    changeEmailTextView.setTextColor(0xff000000);
                }

                // Example: "abcd" has length 4 and fails, while "abcde" passes. An empty password
                // fails both this check and the previous one.
                if (editTextPassword.getText().toString().length() < 5) {
                    changeEmailTextView.setTextColor(0xffff0000);
                    Toast.makeText(ActivityStaffProfile.this,getResources().getText(R.string.PASSWORD),Toast.LENGTH_SHORT).show();
                    flag_length = false;
                }
                else{
                    changeEmailTextView.setTextColor(0xff000000);
                }

                if(flag_email & flag_passw & flag_length){
                    th.start();
                }
            }
        });

        // Same worker sequence as the email button, with change type 2 and success code 2.
        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            flag_response = false;
                            flag_error = false;
                            patchStaffProfile(2);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // wait until the request reports success or failure
                        while (!flag_response) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (flag_error) {
                                break;
                            }
                        }
                        if (!flag_error) {
                            mHandler.sendEmptyMessage(2);
                        }
                        flag_error = false;
                        try {
                            flag_response = false;
                            getStaffProfile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        while (!flag_response) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (flag_error) {
                                break;
                            }
                        }
                    }
                });
                // Both fields need at least 5 characters, and each failing field turns red with
                // its own Toast. The label keeps the color from the second check, so a short new
                // password with a valid current one leaves it black. patchStaffProfile checks the
                // same limit again before building the body.
                boolean flag_passw_1 = true, flag_passw_2 = true;
                if(newPasswordEditText.getText().toString().length() < 5){
                    newPasswordEditText.setTextColor(0xffff0000);
                    changePasswordTextView.setTextColor(0xffff0000);
                    Toast.makeText(ActivityStaffProfile.this,getResources().getText(R.string.PASSWORD),Toast.LENGTH_LONG).show();
                    flag_passw_2 = false;
                }
                else{
                    changePasswordTextView.setTextColor(0xff000000);
                    newPasswordEditText.setTextColor(0xff000000);
                }
                if(currentPasswordEditText.getText().toString().length() < 5){
                    currentPasswordEditText.setTextColor(0xffff0000);
                    changePasswordTextView.setTextColor(0xffff0000);
                    Toast.makeText(ActivityStaffProfile.this,getResources().getText(R.string.PASSWORD),Toast.LENGTH_LONG).show();
                    flag_passw_1 = false;
                }
                else{
                    changePasswordTextView.setTextColor(0xff000000);
                    currentPasswordEditText.setTextColor(0xff000000);
                }
                if (flag_passw_1 & flag_passw_2) {
                    th.start();
                }
            }
        });

        // No client-side checks here. The worker starts at once with change type 3, sending phone,
        // language and units, and posts code 3 on success.
        buttonInterface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            flag_response = false;
                            flag_error = false;
                            patchStaffProfile(3);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // wait until the request reports success or failure
                        while (!flag_response) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (flag_error) {
                                break;
                            }
                        }
                        if (!flag_error) {
                            mHandler.sendEmptyMessage(3);
                        }
                        flag_error = false;
                        try {
                            flag_response = false;
                            getStaffProfile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        while (!flag_response) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (flag_error) {
                                break;
                            }
                        }
                    }
                });
                th.start();
            }
        });

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Builds one PATCH to this staff member's record and returns as soon as it is queued; the
     * outcome arrives later through the listeners, which set flag_response or flag_error for the
     * waiting worker. changeType picks the body: 1 email, 2 password, 3 interface settings, and
     * any other value sends {}. A JSONException from put reaches the worker, which logs it, and no
     * request is queued.
     */
    public void patchStaffProfile(int changeType) throws IOException, JSONException {

        // With user_id 42 the URL is domain + "/api/medical_staff/42".
        String url = KolibriApp.domain + "/api/medical_staff/" + user_id;

        tempObj = null;
        tempObj = new JSONObject();

        switch (changeType) {
            // Sends the current password under "password" and the new one under "_pass_hash". If
            // either is shorter than 5 characters, the body stays {}.
            case 2:
                boolean flag_passw_1 = newPasswordEditText.getText().length() >= 5;
                boolean flag_passw_2 = currentPasswordEditText.getText().length() >= 5;
                if (flag_passw_1 & flag_passw_2) {
                    tempObj.put("password", currentPasswordEditText.getText().toString());
                    tempObj.put("_pass_hash", newPasswordEditText.getText().toString());
                    break;
                }
                else break;
            case 3:
                // This position in the langs-backed spinner indexes the parallel entire_langs
                // array, so the stored language code is sent rather than the displayed label.
                int languageSelector = languageSpinner.getSelectedItemPosition();

                String[] my_array = getResources().getStringArray(R.array.entire_langs);
                tempObj.put("phone", phoneEditText.getText().toString());
                tempObj.put("language",my_array[languageSelector]);
                // units comes from the radio group. When no button was ever checked it is null,
                // and org.json's put then removes the key, so the body has no test_units.
                tempObj.put("test_units", units);
                break;
            // Only a changed address is sent, together with the password typed in the email
            // section. If the stored login_email matches the formatted input, the body is {}. A
            // new address gives {"login_email": ..., "password": ...}. optString yields "" when
            // user_data has no login_email, so any address counts as changed then.
            case 1:
                String email = editTextEmail.getText().toString();
                String format = ActivityLogin.formatEmail(email);
                if (!user_data.optString("login_email").equals(format)) {
                    tempObj.put("login_email", format);
                    tempObj.put("password", editTextPassword.getText().toString());
                    break;
                }
                break;
        }

        // Kept per request because the request passes a null JSON body to Volley and sends these
        // bytes through the getBody override instead.
        final String body = tempObj.toString();
        requestBody = body;

        // JsonObjectRequest still supplies its JSON content type with UTF-8, while the bytes
        // themselves come from the getBody override below.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.PATCH, url, null,

                (JSONObject response) -> {
                    response.toString();
                    // Email changes skip the etag update here. For every type, the follow-up
                    // getStaffProfile stores a fresh _etag, which the next PATCH sends as
                    // If-Match.
                    if(changeType != 1) {

                        try {
                            // A response without _etag throws, the exception is logged, and the
                            // previous etag stays stored.
                            sharedPreferences.edit().putString("staff_etag", (String) response.get("_etag")).commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Set even when reading _etag failed, so the worker always stops waiting once
                    // a successful response arrives.
                    flag_response = true;
                }

                , (VolleyError error) -> {
            // Set before any message is posted, so the worker can leave its loop while the handler
            // is still showing the error.
            flag_error = true;
            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
                    // Without a network response, as with a timeout or no connection, only
                    // flag_error is set and no Toast appears.
                    if (response != null && response.data != null) {
                        try {
                            String errorMessage = new String(response.data, "UTF-8");
                            Log.e("VOLLEY", errorMessage);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // 400, 406, 500 and 502 post the general error 5. 401 posts 36 for a
                        // password change and 35 otherwise, marking the field whose password was
                        // rejected. 422 and any other status post nothing.
                        switch (response.statusCode) {

                            case 400:
                                mHandler.sendEmptyMessage(5);
                                break;
                            case 401:
                                mHandler.sendEmptyMessage(changeType == 2 ? 36 : 35);
                                break;
                            case 406:
                                mHandler.sendEmptyMessage(5);
                                break;
                            case 422: {
                                String obj = new String(response.data);
                                break;
                            }
                            case 500:
                                mHandler.sendEmptyMessage(5);
                                break;
                            case 502:
                                mHandler.sendEmptyMessage(5);
                                break;
                        }
                    }
                }

        )
        {

            // The token and etag are read from preferences when Volley sends the request, not when
            // it is built. An absent etag sends an empty If-Match header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                headers.put("If-Match", sharedPreferences.getString("staff_etag", ""));
                return headers;
            }

            // Encodes the body this call captured as UTF-8, so a later patch that overwrites
            // requestBody cannot change what this request sends.
            @Override
            public byte[] getBody() {
                try {
                    return body == null ? null : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }
        };

        // Caching is off, so every PATCH reaches the server. The app-wide retry policy from
        // KolibriApp applies, and the request joins the queue created in onCreate.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }


    /**
     * The toolbar's up arrow takes the same path as the system back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Holds the field it was attached to. afterTextChanged reads the text and the id without
     * storing either, and the other two callbacks are empty, so typing changes nothing in the
     * activity.
     */
    public final class SystemSettingsTextWatcher implements TextWatcher

    {
        public View view;

        public SystemSettingsTextWatcher(View view) {

            this.view = view;

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            editable.toString();
            view.getId();
        }
    }

    /**
     * Leaves the screen both for the back button and for the toolbar arrow routed through
     * onSupportNavigateUp.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    /**
     * Reports the pause to KolibriApp; it pairs with activityResumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();
    }

    /**
     * On every return to the foreground, after telling KolibriApp, the activity hands itself to
     * PinCodeUtils.biometricAccess.
     */
    @Override
    public void onResume() {
        super.onResume();

        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(ActivityStaffProfile.this);
    }

    /**
     * Reloads the signed-in staff profile with a GET to /api/system_settings/ and caches it twice:
     * single fields in the "l" preferences and the full response in user.data. Like
     * patchStaffProfile it only queues the request, and its listeners set flag_response or
     * flag_error for the waiting worker.
     */
    public void getStaffProfile() throws IOException {

        String url;

        url = KolibriApp.domain + "/api/system_settings/";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,

                (JSONObject response) -> {
                    response.toString();
                    JSONArray tmp_array;
                    int staff_id; int free_tests; int failed_tests; int bonus_measurement; int free_tests_left; int free_patients; int exist_patient;
                    int bonus_patient; int successful_test;
                    String full_name;
                    String email; String gender; String phone; String test_units; String language;
                    try {
                        // The profile is at index 0 of _items. A missing key or a non-integer
                        // value throws JSONException, which skips every write below, but
                        // flag_response is still set after the catch.
                        tmp_array = response.getJSONArray("_items");
                        JSONObject tmp_object = tmp_array.getJSONObject(0);
                        staff_id = tmp_object.getInt("_id");
                        failed_tests = tmp_object.getInt("failed_tests");
                        // get returns JSONObject.NULL for a JSON null, and its equals is true for
                        // a Java null, so a JSON null is stored as 0. Example: "free_tests": null
                        // stores 0, while "free_tests": 3 stores 3.
                        if(!(tmp_object.get("free_patients").equals(null))){
                            free_patients = tmp_object.getInt("free_patients");
                        }  else {
                            free_patients = 0;
                        }
                        if(!(tmp_object.get("free_tests").equals(null))) {
                            free_tests = tmp_object.getInt("free_tests");
                        } else {
                            free_tests = 0;
                        }


                        bonus_measurement = tmp_object.getInt("bonus_measurement");
                        bonus_patient = tmp_object.getInt("bonus_patient");
                        free_tests_left = tmp_object.getInt("free_tests_left");
                        full_name = tmp_object.getString("full_name");
                        email = tmp_object.getString("login_email");
                        String etag;
                        etag = tmp_object.getString("_etag");
                        // getString renders a JSON null as the text "null", which is why sex is
                        // compared with that string.
                        if (!tmp_object.getString("sex").equals("null")) {
                            gender = tmp_object.getString("sex");
                        }
                        phone = tmp_object.getString("phone");
                        test_units = tmp_object.getString("test_units");
                        language = tmp_object.getString("language");
                        exist_patient = tmp_object.getInt("exist_patient");

                        successful_test = tmp_object.getInt("successful_test");

                        // user_type is written back unchanged from the value onCreate read. All
                        // puts go out in a single commit, so the preferences take the whole reload
                        // together.
                        ActivityStaffProfile.this.edik.putInt("staff_id", staff_id);
                        ActivityStaffProfile.this.edik.putString("staff_etag", etag);
                        ActivityStaffProfile.this.edik.putInt("free_patients", free_patients);
                        ActivityStaffProfile.this.edik.putInt("exist_patient", exist_patient);
                        ActivityStaffProfile.this.edik.putInt("user_type", user_type);
                        ActivityStaffProfile.this.edik.putInt("free_tests", free_tests);
                        ActivityStaffProfile.this.edik.putInt("failed_tests", failed_tests);
                        ActivityStaffProfile.this.edik.putInt("free_tests_left", free_tests_left);
                        ActivityStaffProfile.this.edik.putString("full_name", full_name);
                        ActivityStaffProfile.this.edik.putInt("successful_test", successful_test);
                        ActivityStaffProfile.this.edik.putString("language", language);
                        // onCreate shows phone and units from these two
                        ActivityStaffProfile.this.edik.putString("phone", phone);
                        ActivityStaffProfile.this.edik.putString("test_units", test_units);
                        ActivityStaffProfile.this.edik.putInt("bonus_patient", bonus_patient);
                        ActivityStaffProfile.this.edik.putInt("bonus_measurement", bonus_measurement);
                        ActivityStaffProfile.this.edik.commit();

                        //writing user data from server in local storage file
                        File user_file_path = new File(context.getFilesDir(),"");
                        user_file_path.mkdir();
                        File user_file = new File(context.getFilesDir(), "user.data");

                        // Removes the previous copy before this response, with its _items
                        // envelope, is written in its place.
                        if(user_file.exists()){
                            user_file.delete();
                        }

                        try {
                            // Plain JSON text, as user() and the login write it and onCreate reads it.
                            OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(user_file));
                            outputStream.write(response.toString());
                            outputStream.close();

                        } catch (FileNotFoundException e2) {
                            e2.printStackTrace();
                        }catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // Runs on the same file after the writer is closed, even when the write
                        // failed; onCreate reads the result back with decryptStringFromFileData.
                        KolibriApp.cryptoUtils.encryptFile(user_file, context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Set outside the try block, so the worker stops waiting even when parsing
                    // failed and nothing was saved.
                    flag_response = true;
                }

                , (VolleyError error) -> {

            // Every listed status posts the general error 5, and the 422 body is only read into a
            // local. flag_error is set last, after any message is queued, and it is also set when
            // no network response exists.
            Log.e("VOLLEY", error.toString());

            NetworkResponse response = error.networkResponse;

            if (response != null && response.data != null) {

                            switch (response.statusCode) {

                                case 400:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 401:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 406:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 422: {
                                    String obj = new String(response.data);
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                }
                                case 500:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 502:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                            }
                        }
                        flag_error = true;
                    }

        )

        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                return headers;
            }

        };

        // Caching is off, so the reload always gets the server's current profile and etag.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * A second loader that picks its endpoint by user_type: type 4 lists /api/medical_staff/ and
     * reads the first of _items, while any other type reads /api/user/ followed by user_id. The
     * response listener branches on the same user_type, and each branch saves its fields to
     * preferences, then writes and encrypts the whole response as user.data. flag_response is set
     * after the switch.
     */
    public void user() throws IOException {

        String url;

        if(user_type == 4){
            url = KolibriApp.domain + "/api/medical_staff/";
        } else {
            url = KolibriApp.domain + "/api/user/" + user_id;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,

                (JSONObject response) -> {
                    response.toString();
                    JSONArray tmp_array = null;
                    int bonus_measurement; int free_tests_left; int exist_patient;int bonus_patient;
                    // user_id here is a local variable that shadows the field; the field used to
                    // build the URL is not changed.
                    int user_id; int self_patient;
                    int free_patients_left; int unviewed_measurements;int free_staff_left; int free_staff;
                    int exist_staff; int bonus_staff; int successful_test; int failed_tests;
                    int free_patients; int free_tests;
                    String full_name; String gender; String email; String balance;
                    String phone; String test_units; String language;

                    switch (user_type) {
                        // Besides the patient and test counters, this branch reads the staff
                        // counters (free_staff, free_staff_left, exist_staff, bonus_staff) and
                        // stores activated and block. A JSON null block counts as false.
                        case 3: {

                            try {

                                new Timestamp((new Date()).getTime()).toString();

                                user_id = response.getInt("_id");
                                self_patient = response.getInt("_self_patient");
                                boolean activated = response.getBoolean("activated");
                                boolean block;

                                // The same NULL.equals(null) test as in getStaffProfile maps a
                                // JSON null to the fallback value.
                                if (!response.get("block").equals(null)) {
                                    block = response.getBoolean("block");
                                } else {
                                    block = false;
                                }

                                balance = response.getString("balance");
                                exist_patient = response.getInt("exist_patient");
                                failed_tests = response.getInt("failed_tests");

                                if (!response.get("free_patients").equals(null)) {
                                    free_patients = response.getInt("free_patients");
                                } else {
                                    free_patients = 0;
                                }

                                free_patients_left = response.getInt("free_patients_left");

                                if (!response.get("free_staff").equals(null)) {
                                    free_staff = response.getInt("free_staff");
                                } else {
                                    free_staff = 0;
                                }

                                free_staff_left = response.getInt("free_staff_left");

                                if (!response.get("free_tests").equals(null)) {
                                    free_tests = response.getInt("free_tests");
                                } else {
                                    free_tests = 0;
                                }

                                free_tests_left = response.getInt("free_tests_left");
                                full_name = response.getString("full_name");
                                email = response.getString("login_email");
                                unviewed_measurements = response.getInt("unviewed_measurements");
                                exist_staff = response.getInt("exist_staff");

                                if (!response.getString("sex").equals("null")) {
                                    gender = response.getString("sex");
                                }

                                bonus_measurement = response.getInt("bonus_measurement");
                                bonus_patient = response.getInt("bonus_patient");
                                bonus_staff = response.getInt("bonus_staff");
                                successful_test = response.getInt("successful_test");

                                // This branch does not store staff_id, phone, test_units or
                                // language.
                                ActivityStaffProfile.this.edik.putInt("free_staff", free_staff);
                                ActivityStaffProfile.this.edik.putInt("free_staff_left", free_staff_left);
                                ActivityStaffProfile.this.edik.putInt("user_type", user_type);
                                ActivityStaffProfile.this.edik.putBoolean("activated", activated);
                                ActivityStaffProfile.this.edik.putBoolean("block", block);
                                ActivityStaffProfile.this.edik.putString("balance", balance);
                                ActivityStaffProfile.this.edik.putInt("exist_patient", exist_patient);

                                ActivityStaffProfile.this.edik.putInt("free_patients", free_patients);
                                ActivityStaffProfile.this.edik.putInt("free_patients_left", free_patients_left);

                                ActivityStaffProfile.this.edik.putInt("free_tests", free_tests);
                                ActivityStaffProfile.this.edik.putInt("free_tests_left", free_tests_left);

                                ActivityStaffProfile.this.edik.putString("full_name", full_name);
                                ActivityStaffProfile.this.edik.putInt("successful_test", successful_test);
                                ActivityStaffProfile.this.edik.putInt("unviewed_measurements", unviewed_measurements);
                                ActivityStaffProfile.this.edik.putInt("exist_staff", exist_staff);

                                ActivityStaffProfile.this.edik.putInt("bonus_patient", bonus_patient);
                                ActivityStaffProfile.this.edik.putInt("bonus_measurement", bonus_measurement);
                                ActivityStaffProfile.this.edik.putInt("bonus_staff", bonus_staff);
                                ActivityStaffProfile.this.edik.commit();

                                //writing data in the local storage file

                                File user_file_path = new File(context.getFilesDir(),"");
                                user_file_path.mkdir();
                                File user_file = new File(context.getFilesDir(), "user.data");

                                if(user_file.exists()){
                                    user_file.delete();
                                }

                                try {
                                    FileOutputStream outputStreamWriter = new FileOutputStream(user_file);
                                    OutputStreamWriter writer = new OutputStreamWriter(outputStreamWriter);
                                    writer.write(response.toString());
                                    writer.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                KolibriApp.cryptoUtils.encryptFile(user_file, context);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // Reads the same envelope and fields as getStaffProfile but saves the id
                        // under staff_id. phone and test_units are parsed but not stored, and no
                        // etag is read.
                        case 4: {
                            try {
                                tmp_array = response.getJSONArray("_items");
                                JSONObject tmp_object = tmp_array.getJSONObject(0);
                                user_id = tmp_object.getInt("_id");
                                failed_tests = tmp_object.getInt("failed_tests");

                                if (!tmp_object.get("free_patients").equals(null)) {
                                    free_patients = tmp_object.getInt("free_patients");
                                } else {
                                    free_patients = 0;
                                }

                                if (!tmp_object.get("free_tests").equals(null)) {
                                    free_tests = tmp_object.getInt("free_tests");
                                } else {
                                    free_tests = 0;
                                }

                                bonus_measurement = tmp_object.getInt("bonus_measurement");
                                bonus_patient = tmp_object.getInt("bonus_patient");
                                free_tests_left = tmp_object.getInt("free_tests_left");
                                full_name = tmp_object.getString("full_name");
                                email = tmp_object.getString("login_email");
                                if (!tmp_object.getString("sex").equals("null")) {
                                    gender = tmp_object.getString("sex");
                                }
                                phone = tmp_object.getString("phone");
                                test_units = tmp_object.getString("test_units");
                                language = tmp_object.getString("language");
                                exist_patient = tmp_object.getInt("exist_patient");

                                successful_test = tmp_object.getInt("successful_test");

                                ActivityStaffProfile.this.edik.putInt("staff_id", user_id);
                                ActivityStaffProfile.this.edik.putInt("free_patients", free_patients);
                                ActivityStaffProfile.this.edik.putInt("exist_patient", exist_patient);
                                ActivityStaffProfile.this.edik.putInt("user_type", user_type);
                                ActivityStaffProfile.this.edik.putInt("free_tests", free_tests);
                                ActivityStaffProfile.this.edik.putInt("failed_tests", failed_tests);
                                ActivityStaffProfile.this.edik.putInt("free_tests_left", free_tests_left);
                                ActivityStaffProfile.this.edik.putString("full_name", full_name);
                                ActivityStaffProfile.this.edik.putInt("successful_test", successful_test);
                                ActivityStaffProfile.this.edik.putString("language", language);
                                ActivityStaffProfile.this.edik.putInt("bonus_patient", bonus_patient);
                                ActivityStaffProfile.this.edik.putInt("bonus_measurement", bonus_measurement);
                                ActivityStaffProfile.this.edik.commit();

                                //writing user data from server in local storage file

                                File user_file_path = new File(context.getFilesDir(),"");
                                user_file_path.mkdir();
                                File user_file = new File(context.getFilesDir(), "user.data");

                                if(user_file.exists()){
                                    user_file.delete();
                                }

                                try {
                                    FileOutputStream outputStreamWriter = new FileOutputStream(user_file);
                                    OutputStreamWriter writer = new OutputStreamWriter(outputStreamWriter);
                                    writer.write(response.toString());
                                    writer.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                KolibriApp.cryptoUtils.encryptFile(user_file, context);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // Used for every type other than 3 and 4, including 0 when user_type was
                        // never stored. Here block is compared as text with "null", which gives
                        // the same result as the get/equals(null) test in case 3.
                        default: {
                            try {

                                new Timestamp((new Date()).getTime()).toString();

                                user_id = response.getInt("_id");
                                self_patient = response.getInt("_self_patient");
                                boolean activated = response.getBoolean("activated");
                                boolean block;

                                if (!response.getString("block").equals("null")) {
                                    block = response.getBoolean("block");
                                } else {
                                    block = false;
                                }

                                balance = response.getString("balance");
                                exist_patient = response.getInt("exist_patient");
                                failed_tests = response.getInt("failed_tests");

                                if (!response.get("free_patients").equals(null)) {
                                    free_patients = response.getInt("free_patients");
                                } else {
                                    free_patients = 0;
                                }

                                free_patients_left = response.getInt("free_patients_left");

                                if (!response.get("free_tests").equals(null)) {
                                    free_tests = response.getInt("free_tests");
                                } else {
                                    free_tests = 0;
                                }

                                free_tests_left = response.getInt("free_tests_left");
                                bonus_measurement = response.getInt("bonus_measurement");
                                full_name = response.getString("full_name");
                                email = response.getString("login_email");

                                if (!response.getString("sex").equals("null")) {
                                    gender = response.getString("sex");
                                }

                                successful_test = response.getInt("successful_test");

                                ActivityStaffProfile.this.edik.putInt("failed_tests", failed_tests);
                                ActivityStaffProfile.this.edik.putInt("user_type", user_type);
                                ActivityStaffProfile.this.edik.putBoolean("activated", activated);
                                ActivityStaffProfile.this.edik.putBoolean("block", block);
                                ActivityStaffProfile.this.edik.putString("balance", balance);
                                ActivityStaffProfile.this.edik.putInt("exist_patient", exist_patient);

                                ActivityStaffProfile.this.edik.putInt("free_patients", free_patients);
                                ActivityStaffProfile.this.edik.putInt("free_patients_left", free_patients_left);

                                ActivityStaffProfile.this.edik.putInt("free_tests", free_tests);
                                ActivityStaffProfile.this.edik.putInt("free_tests_left", free_tests_left);

                                ActivityStaffProfile.this.edik.putString("full_name", full_name);
                                ActivityStaffProfile.this.edik.putInt("successful_test", successful_test);
                                // full_name is stored a second time under pat_name in this branch
                                // only.
                                ActivityStaffProfile.this.edik.putString("pat_name", full_name);
                                ActivityStaffProfile.this.edik.putInt("bonus_measurement", bonus_measurement);
                                ActivityStaffProfile.this.edik.commit();

                                //writing data in the local storage file

                                File user_file_path = new File(context.getFilesDir(),"");
                                user_file_path.mkdir();
                                File user_file = new File(context.getFilesDir(), "user.data");

                                if(user_file.exists()){
                                    user_file.delete();
                                }

                                try {
                                    FileOutputStream outputStreamWriter = new FileOutputStream(user_file);
                                    OutputStreamWriter writer = new OutputStreamWriter(outputStreamWriter);
                                    writer.write(response.toString());
                                    writer.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                KolibriApp.cryptoUtils.encryptFile(user_file, context);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    }
                    flag_response = true;
                }

                , (VolleyError error) -> {

            // 401 posts 35, which marks the email section's password field, and the other listed
            // statuses post 5. flag_error is set last, as in getStaffProfile.
            Log.e("VOLLEY", error.toString());

            NetworkResponse response = error.networkResponse;

            if (response != null && response.data != null) {

                            switch (response.statusCode) {

                                case 400:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 401:
                                    mHandler.sendEmptyMessage(35);
                                    break;
                                case 406:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 422: {
                                    String obj = new String(response.data);
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                }
                                case 500:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                                case 502:
                                    mHandler.sendEmptyMessage(5);
                                    break;
                            }
                        }
                        flag_error = true;

                    }

        )

        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                return headers;
            }

        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }
}
