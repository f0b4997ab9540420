/*
 * Runs the account and system settings screen: it loads the cached profile from the encrypted
 * user.data file and the settings from shared preferences into input fields, spinners and a units
 * radio group. Each of the three buttons starts a worker thread with the same pattern. The thread
 * posts message 4 to open a wait dialog, sends a Volley PATCH through patchUser or patchSystem,
 * and polls the volatile flag_response and flag_error fields every 20 ms. It then sends a GET
 * through user or getSystemSettings to refresh stored data, and polls again. The Volley listeners
 * set those flags, store etags and profile data, and post result codes to mHandler. mHandler shows
 * toasts and dismisses the dialog on the main thread.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request bodies, flags, the wait dialog and the preferences file are shared by all three button
 * flows. Two flows started close together would overwrite each other's requestBody and flag
 * values.
 */
public class ActivitySystemSettings extends AppCompatActivity 
{
    /**
     * Appended to the PATCH URL in patchSystem. It starts as the value stored in preferences and
     * is replaced by the id that getSystemSettings receives.
     */
    public String system_setting_Id;
    public Button buttonChangeEmail;
    public Button buttonChangePassword;
    public Button buttonInterface;
    public EditText editTextEmail;
    public EditText editTextPassword;
    public RequestQueue requestQueue;
    /**
     * Holds the JSON text that patchSystem or patchUser builds just before queueing a request. The
     * getBody overrides read it when Volley sends, so the last caller's text is what goes out.
     */
    public String requestBody;
    public EditText newPasswordEditText;
    public EditText currentPasswordEditText;
    /**
     * Read from preferences with "0" as the default. It is appended to the /api/user/ URL in both
     * patchUser and user.
     */
    public String user_id = "";
    /**
     * Chooses the URL and the parsing branch in user(): 4 reads the medical_staff list, 3 and
     * every other value read the single user object.
     */
    public int user_type = 0;
    public TextView changeEmailTextView;
    public TextView changePasswordTextView;
    /**
     * Written by Volley listeners and read by the polling worker threads, so both flags are
     * volatile so that the worker sees the writes. The worker clears them before each request.
     */
    public volatile boolean flag_error = false;
    public volatile boolean flag_response = false;
    public SharedPreferences sharedPreferences;
    public RadioGroup radio_switch_units;
    /**
     * Set only by the radio group listener, to "mmol" or "mg". It stays null when neither button
     * has been checked, and patchSystem sends whatever it holds.
     */
    public String units;
    public Context context;
    /**
     * Created when message 4 arrives and dismissed by each result message. It is null until the
     * first request.
     */
    public AlertDialog dialog;
    public Context mContext;
    /**
     * Built in onCreate, so it runs its callback on the main thread. Worker threads and listeners
     * post bare message codes to it.
     */
    public Handler mHandler;
    /**
     * Loaded from preferences with "error" as the default. It only drives which radio button is
     * checked at start.
     */
    public String test_units;
    /**
     * The decrypted profile from user.data, or an empty object when the file is missing or
     * unreadable.
     */
    public JSONObject user_data;
    public String country;
    public String currency;
    public String language;
    public Spinner countrySpinner;
    public Spinner languageSpinner;
    public Spinner currencySpinner;
    /**
     * Rebuilt from scratch by each patch method; its string form becomes requestBody.
     */
    public JSONObject tempObj;
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        this.finish();
        
    }
    /**
     * Wires views and listeners and fills them from stored data. The order matters: the radio
     * listener and mHandler must exist before the fields are filled and before any button can
     * start a thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_systemsettings);
        mContext = getApplicationContext();
        // All tokens, ids, etags and settings used on this screen are read from and written to
        // this one private preferences file.
        sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        Intent intent = getIntent();
        requestQueue = Volley.newRequestQueue(this);
        int pat_id = intent.getIntExtra("pat_id", 0);
        // With nothing stored, user_id is "0" and system_setting_Id is empty. The URLs built from
        // them then end in "/0" or with a trailing slash.
        user_id = sharedPreferences.getString("user_id", "0");
        user_type = sharedPreferences.getInt("user_type", 0);
        system_setting_Id = sharedPreferences.getString("system_setting_Id", "");
        Toolbar toolbar;
        
        toolbar = findViewById(R.id.toolbar1);
        toolbar.setTitle(R.string.SYSTEM_SETTINGS);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        changeEmailTextView = findViewById(R.id.changeEmailTextView);
        changePasswordTextView = findViewById(R.id.changePasswordTextView);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        currentPasswordEditText = findViewById(R.id.currentPasswordEditText);
        buttonChangePassword = findViewById(R.id.buttonChangePassword);
        buttonChangeEmail = findViewById(R.id.buttonChangeEmail);
        buttonInterface = findViewById(R.id.buttonInterface);
        RadioButton rb;
        context = this.getApplicationContext();
        JSONObject encObj = new JSONObject();
        // A missing file, or decrypted text that is not valid JSON, leaves encObj empty. In that
        // case the login_email lookup below throws and the email field stays blank.
        File file = new File(mContext.getFilesDir(), "user.data");
        if (file.exists()) {

            try {
                encObj = new JSONObject(KolibriApp.cryptoUtils.decryptStringFromFileData(file, context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        user_data = encObj;
        radio_switch_units = findViewById(R.id.radio_switch_units);
        // Registered before the stored units are applied below, so the programmatic toggle of a
        // radio button runs this listener and sets units. For example, a stored "mg" toggles
        // togglemg, which sets units to "mg".
        radio_switch_units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                    case R.id.togglemmol:
                        units = "mmol";
                        break;
                    case R.id.togglemg:
                        units = "mg";
                        break;
                    // clearCheck reports checkedId -1, which lands here and leaves units
                    // unchanged.
                    default:
                        break;
                }
            }
        });
        // Every input field gets its own watcher holding a reference to that field.
        editTextEmail.addTextChangedListener(new SystemSettingsTextWatcher(editTextEmail));
        editTextPassword.addTextChangedListener(new SystemSettingsTextWatcher(editTextPassword));
        newPasswordEditText.addTextChangedListener(new SystemSettingsTextWatcher(newPasswordEditText));
        currentPasswordEditText.addTextChangedListener(new SystemSettingsTextWatcher(currentPasswordEditText));
        // Maps message codes to UI actions. Code 4 opens the wait dialog. Codes 1, 2 and 3 show
        // success toasts for email, password and interface changes. Code 34 shows a general error.
        // Codes 35 and 36 show the wrong-password toast and color the email flow's password field
        // or the current-password field red. Every code except 4 also dismisses the dialog if one
        // exists.
        mHandler = new Handler(new Handler.Callback() 
        {
            @Override
            public boolean handleMessage(Message msg) 
            {
                switch (msg.what) 
                {
                    case 1:
                        Toast.makeText(context, getResources().getText(R.string.PENDING_EMAIL), Toast.LENGTH_LONG).show();
                        if (dialog != null) 
                        {
                            dialog.dismiss();
                        }
                        break;
                    case 2:
                        Toast.makeText(context, getResources().getText(R.string.PASS_CHANGE_SUCCESS), Toast.LENGTH_LONG).show();
                        if (dialog != null) 
                        {
                            dialog.dismiss();
                        }
                        break;
                    case 3:
                        Toast.makeText(context, getResources().getText(R.string.SUCCESS), Toast.LENGTH_SHORT).show();
                        if (dialog != null) 
                        {
                            dialog.dismiss();
                        }
                        break;
                    case 34:
                        Toast.makeText(context, getResources().getText(R.string.error_toast), Toast.LENGTH_SHORT).show();
                        if (dialog != null) 
                        {
                            dialog.dismiss();
                        }
                        break;
                    case 35:
                        Toast.makeText(context, getResources().getText(R.string.WRONG_PASSWORD), Toast.LENGTH_SHORT).show();
                        // Code 35 comes from a 401 in patchUser for the email flow and from any
                        // 401 in user(). Either way it colors the email section's password field.
                        editTextPassword.setTextColor(Color.RED);
                        if (dialog != null) 
                        {
                            dialog.dismiss();
                        }
                        break;
                    case 36:
                        Toast.makeText(context, getResources().getText(R.string.WRONG_PASSWORD), Toast.LENGTH_SHORT).show();
                        currentPasswordEditText.setTextColor(Color.RED);
                        if (dialog != null) 
                        {
                            dialog.dismiss();
                        }
                        break;
                    case 4:
                        // The dialog returned here is the one the later result codes dismiss.
                        dialog = ActivityAddStaff.showWaitDialog(ActivitySystemSettings.this);
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which for a
                // plain Handler does nothing more.
                return false;
            }
        });
        // The "error" defaults are not entries of the resource arrays. The indexOf lookups below
        // then return -1, which is passed to setSelection as is.
        country = sharedPreferences.getString("country", "error");
        currency = sharedPreferences.getString("currency", "error");
        language = sharedPreferences.getString("language", "error");
        test_units = sharedPreferences.getString("test_units", "error");

        try {
            // The profile may be stored wrapped in an _items array, as the medical_staff response
            // is, or as a bare user object. The first item is used in the wrapped case.
            JSONObject profile = user_data.has("_items") ? user_data.getJSONArray("_items").getJSONObject(0) : user_data;
            editTextEmail.setText(profile.getString("login_email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty stored value clears the group. The default "error" or any other text matches no
        // branch, so nothing is checked and units stays null.
        if (test_units.equals(""))
        {

            radio_switch_units.clearCheck();
        } else if (test_units.equals("mmol")) {
            rb = findViewById(R.id.togglemmol);
            rb.toggle();
        } else if (test_units.equals("mg")) {
            rb = findViewById(R.id.togglemg);
            rb.toggle();
        }
        countrySpinner = findViewById(R.id.countrySpinner);
        languageSpinner = findViewById(R.id.languageSpinner);
        currencySpinner = findViewById(R.id.currencySpinner);
        Spinner spinner;
        // The country spinner is display only. It is disabled and later given a one-entry adapter
        // holding the stored country's name.
        spinner = findViewById(R.id.countrySpinner);
        spinner.setEnabled(false);
        spinner = languageSpinner;
        // The language list is displayed from R.array.langs. The selection here and the lookup in
        // patchSystem both index R.array.entire_langs by position, so the two arrays must have the
        // same length and order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.langs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        languageSpinner = spinner;
        spinner = currencySpinner;
        adapter = ArrayAdapter.createFromResource(this, R.array.currency, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        currencySpinner = spinner;
        // Currency uses the same array for display, selection and the value sent. The stored
        // currency string therefore maps straight to its position.
        String[] c = getResources().getStringArray(R.array.currency);
        currencySpinner.setSelection(Arrays.asList(c).indexOf(currency));
        String[] l = getResources().getStringArray(R.array.entire_langs);
        languageSpinner.setSelection(Arrays.asList(l).indexOf(language));
        // The decrypted country list is cached on KolibriApp and loaded only if no earlier screen
        // has loaded it. A missing file leaves it null, and the lookup below then fails with a
        // caught NullPointerException.
        if (KolibriApp.countries == null) {
            File counFile = new File(context.getFilesDir(), "countries.data");
            if (counFile.exists()) {
                try {
                    KolibriApp.countries = new JSONArray((String) KolibriApp.cryptoUtils.decryptObjectFromFileData(counFile, context));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The single-element array is the whole adapter data set. It keeps the empty string if the
        // lookup fails for any of the three caught reasons.
        String[] country2 = new String[]{""};

        try {
            // The stored country is a 1-based id, so "3" selects element 2 of the countries array.
            // Without a stored id the spinner shows an empty entry.
            country2[0] = ((JSONObject) KolibriApp.countries.get(Integer.parseInt(sharedPreferences.getString("country", "")) - 1)).getString("name");
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }


        spinner = countrySpinner;

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, country2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter2);

        countrySpinner = spinner;
        // Validation runs on the main thread and colors fields red or black. The prepared thread
        // starts only when the email is valid, the password field is not empty, and the password
        // has at least 5 characters.
        buttonChangeEmail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                // The email flow: open the dialog, PATCH the user with code 234, and wait. On
                // success, post code 1. Then GET the user record to refresh the cached profile,
                // and wait again.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() 
                    {

                        mHandler.sendEmptyMessage(4);

                        try {
                            // Both flags are cleared before the request, so values left by an
                            // earlier run cannot end the wait early.
                            flag_response = false;
                            flag_error = false;
                            patchUser(234);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Exits when the success listener sets flag_response or the error listener
                        // sets flag_error. The error listener has already posted its own message
                        // code, so only the success path posts code 1 here.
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
                            mHandler.sendEmptyMessage(1);
                        }
                        // flag_response is still true from the PATCH, so it is cleared again just
                        // before the GET. Otherwise the second loop would end immediately.
                        flag_error = false;


                        try {
                            flag_response = false;
                            // The refresh runs even when the PATCH failed, because flag_error was
                            // reset above. It rewrites the stored profile and user.data.
                            user();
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

                // The same formatting is applied again in patchUser when the body is built.
                // Validation and the request therefore see the same address.
                String email = ActivityLogin.formatEmail(editTextEmail.getText().toString());
                if (email.equals("")) 
                {

                }
                boolean flag_email = ActivityLogin.isValidEmail(email);
                if (!flag_email) 
                {
                    changeEmailTextView.setTextColor(Color.RED);
                    editTextEmail.setTextColor(Color.RED);
                    Toast.makeText(ActivitySystemSettings.this, getResources().getText(R.string.email_incorrect), Toast.LENGTH_SHORT).show();
                } else 
                {
                    changeEmailTextView.setTextColor(Color.BLACK);
                    editTextEmail.setTextColor(Color.BLACK);
                }
                // Despite its name, after this block flag_empty is true when the password field
                // has text and false when it is empty.
                boolean flag_empty = editTextPassword.getText().toString().equals("");
                if (flag_empty) 
                {
                    flag_empty = false;

                } else 
                {
                    flag_empty = true;
                }
                if (!flag_empty) 
                {
                    changeEmailTextView.setTextColor(Color.RED);
                    Toast.makeText(ActivitySystemSettings.this, getResources().getText(R.string.ALL_REQUIRED), Toast.LENGTH_SHORT).show();
                } else 
                {
                    changeEmailTextView.setTextColor(Color.BLACK);
                }
                boolean flag_pass = false;
                // A password of 5 or more characters passes. For example, "abcd" fails and "abcde"
                // passes.
                if (editTextPassword.getText().toString().length() < 5) 
                {

                } else 
                {
                    flag_pass = true;
                }
                if (!flag_pass) 
                {
                    changeEmailTextView.setTextColor(Color.RED);
                    Toast.makeText(ActivitySystemSettings.this, getResources().getText(R.string.PASSWORD), Toast.LENGTH_SHORT).show();
                } else 
                {
                    changeEmailTextView.setTextColor(Color.BLACK);
                }
                // Non-short-circuit & is used, but every flag is already computed above, so the
                // result matches &&. The thread starts only when all three are true.
                if (flag_email & flag_empty & flag_pass) 
                {
                    thread.start();
                }
            }
        });
        // The password flow requires both the new and the current password to be at least 5
        // characters. It then runs the same PATCH, wait, GET and wait sequence with code 235 and
        // success code 2.
        buttonChangePassword.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                final Thread thread = new Thread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {

                        mHandler.sendEmptyMessage(4);

                        try {
                            flag_response = false;
                            flag_error = false;
                            // Code 235 makes patchUser send the new and current passwords. A 401
                            // answer then posts code 36, which colors the current-password field.
                            patchUser(235);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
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
                        if (!flag_error) {
                            mHandler.sendEmptyMessage(2);
                        }
                        flag_error = false;


                        try {
                            flag_response = false;
                            user();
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

                boolean flag_new = false;
                if (newPasswordEditText.getText().toString().length() < 5) 
                {

                } else 
                {
                    flag_new = true;
                }

                if (!flag_new) 
                {
                    newPasswordEditText.setTextColor(Color.RED);
                    changePasswordTextView.setTextColor(Color.RED);
                    Toast.makeText(ActivitySystemSettings.this, getResources().getText(R.string.PASSWORD), Toast.LENGTH_LONG).show();
                } else 
                {
                    changePasswordTextView.setTextColor(Color.BLACK);
                    newPasswordEditText.setTextColor(Color.BLACK);
                }
                boolean flag_current = false;
                if (currentPasswordEditText.getText().toString().length() < 5) 
                {

                } else 
                {
                    flag_current = true;
                }

                if (!flag_current) 
                {
                    currentPasswordEditText.setTextColor(Color.RED);
                    changePasswordTextView.setTextColor(Color.RED);
                    Toast.makeText(ActivitySystemSettings.this, getResources().getText(R.string.PASSWORD), Toast.LENGTH_LONG).show();
                } else 
                {
                    changePasswordTextView.setTextColor(Color.BLACK);
                    currentPasswordEditText.setTextColor(Color.BLACK);
                }
                if (flag_current & flag_new) 
                {

                    thread.start();
                }
            }
        });
        // The interface flow has no validation, so each click starts a thread. It PATCHes the
        // currency, language and units, posts code 3 on success, and then reloads the settings
        // into fields and preferences.
        buttonInterface.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                final Thread thread = new Thread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {

                        mHandler.sendEmptyMessage(4);

                        try {
                            flag_response = false;
                            flag_error = false;
                            patchSystem();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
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
                        if (!flag_error) {
                            mHandler.sendEmptyMessage(3);
                        }
                        flag_error = false;


                        try {
                            flag_response = false;
                            // The reload updates the fields and preferences, but not the spinners
                            // or radio group already on screen.
                            getSystemSettings();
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
                thread.start();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
     }
     
     /**
      * Each pause and resume is reported to KolibriApp. Each return to the foreground also calls
      * PinCodeUtils.biometricAccess with this activity.
      */
     @Override
     public void onPause()
     {
         super.onPause();
         KolibriApp.activityPaused();
     }
     
     @Override
     public void onResume()
     {
         super.onResume();
         KolibriApp.activityResumed();
         PinCodeUtils.biometricAccess(this);
     }

    /**
     * Sends a PATCH to /api/system_settings/<system_setting_Id> with the chosen currency, language
     * and units, guarded by If-Match with the stored settings etag. Success stores the returned
     * etag and sets flag_response. Any error sets flag_error and posts code 34.
     */
    public  void patchSystem() throws IOException, JSONException
    {
        String url =  KolibriApp.domain+"/api/system_settings/" + system_setting_Id ;
        tempObj = null;
        tempObj = new JSONObject();
        String[] currency_array = getResources().getStringArray(R.array.currency);
        // The selected position indexes the string array directly. For example, position 2 sends
        // the third entry of R.array.currency.
        tempObj.put("currency", currency_array[currencySpinner.getSelectedItemPosition()]);
        String[] language_array = getResources().getStringArray(R.array.entire_langs);
        tempObj.put("language", language_array[languageSpinner.getSelectedItemPosition()]);
        // When units is null, Android's JSONObject.put removes the key, so the body then carries
        // only currency and language.
        tempObj.put("test_units", units);

        // requestBody must be set before the request is queued, because getBody reads it when
        // Volley sends. Passing a null JSON object below leaves the body entirely to that
        // override.
        requestBody = tempObj.toString();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, url, null,
                new Response.Listener<JSONObject>()
                {
                    public void onResponse(JSONObject response) 
                    {
                         String val2 = response.toString();
                         SharedPreferences.Editor ed = sharedPreferences.edit();
                         try {
                             // Stored under the same key that getHeaders reads for If-Match, so
                             // the next settings PATCH sends the new etag. commit writes
                             // synchronously before flag_response releases the waiting thread.
                             ed.putString("_etag_system_setting_Id", (String) response.get("_etag")).commit();
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                        flag_response = true;
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String val = null;
                // Set before the status switch, so the waiting thread can stop as soon as this
                // listener runs.
                flag_error = true;
                NetworkResponse networkResponse = null;
                Log.e("VOLLEY", error.toString());
                networkResponse = error.networkResponse;
                if (networkResponse != null 
                        && networkResponse.data != null)
                {
                    try 
                    {
                        Log.e("VOLLEY", new String(networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException exception)
                    {
                        exception.printStackTrace();
                    }

                    // Every status, listed or not, posts code 34, as does a response with no body.
                    switch (networkResponse.statusCode) 
                    {
                        case 401:

                            mHandler.sendEmptyMessage(34);
                            break;
                        case 406:

                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:

                            mHandler.sendEmptyMessage(34);
                            break;

                        // A 422 body is read into a local here, and a general error is posted.
                        case 422:

                            val = new String(networkResponse.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:

                            mHandler.sendEmptyMessage(34);
                            break;
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else
                {
                    mHandler.sendEmptyMessage(34);
                }
            }
        }) 
        {
            @Override
            public byte[] getBody()
            {
                try 
                {
                    // Sends the body as UTF-8 bytes. A null requestBody means the PATCH goes out
                    // with no body.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) 
                {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
                    return null;
                }
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
                Map<String, String> params = new HashMap<>();
                // A missing token yields the header value "Bearer " with nothing after it.
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                // If no settings etag is stored yet, If-Match is sent as an empty string.
                params.put("If-Match", sharedPreferences.getString("_etag_system_setting_Id", ""));
                return params;
            }
        };
        // Caching is off and the app-wide retry policy from KolibriApp is used. All four request
        // methods here set both the same way.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Reads the settings list and takes its first item. It copies the id, country, currency,
     * language, test_units and etag into fields and preferences, and sets flag_response whether or
     * not parsing succeeded.
     */
    public  void getSystemSettings() throws IOException 
    {

        JsonObjectRequest jsonObjReq;
        String url = KolibriApp.domain+"/api/system_settings/";
        jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,  new Response.Listener<JSONObject>() 
        {
            public void onResponse(JSONObject response) 
            {
                String val = response.toString();
                JSONArray items;
                try 
                {
                    // An empty or missing _items array throws here. Nothing is stored, but
                    // flag_response is still set below, so the waiting thread ends.
                    items = response.getJSONArray("_items");
                    JSONObject temp = items.getJSONObject(0);

                    system_setting_Id = temp.getString("id");
                    country = temp.getString("country");
                    currency = temp.getString("currency");
                    language = temp.getString("language");
                    test_units = temp.getString("test_units");
                    SharedPreferences.Editor ed = sharedPreferences.edit();
                    // The etag from this GET becomes the If-Match value for the next patchSystem
                    // call.
                    ed.putString("_etag_system_setting_Id", temp.getString("_etag"));
                    ed.putString("country", country);
                    ed.putString("system_setting_Id", system_setting_Id);
                    ed.putString("currency", currency);
                    ed.putString("language", language);
                    ed.putString("test_units", test_units);
                    ed.commit();

                } catch (JSONException e) 
                {
                    e.printStackTrace();
                }
                flag_response = true;
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                String val = null;

                NetworkResponse networkResponse = null;

                Log.e("VOLLEY", error.toString());
                networkResponse = error.networkResponse;
                if (networkResponse != null 
                        && networkResponse.data != null)
                {
                    // Statuses 400, 401, 406, 500 and 502 post code 34. A 422 or any other status
                    // posts nothing, so no toast follows.
                    switch (networkResponse.statusCode) 
                    {
                        case 400:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 401:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 406:

                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 422:
                            val = new String(networkResponse.data);
                            break;
                        case 500:
                            mHandler.sendEmptyMessage(34);
                            break;
                        default:
                            break;
                    }
                }
                // Set after the switch on every error path, including errors with no network
                // response, so the polling loop always ends.
                flag_error = true;

            }
        }) 
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));

                return params;
            }
        };
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Sends a PATCH to /api/user/<user_id>. Code 234 sends the formatted email with the password.
     * Code 235 sends the new password under "_pass_hash" and the current one under "password". Any
     * other code sends an empty object. The If-Match etag is the one stored under "_etag".
     */
    public void patchUser(int code) throws IOException, JSONException 
    {
        String url = KolibriApp.domain+"/api/user/" + user_id;
        tempObj = null;
        tempObj = new JSONObject();

        switch (code) {
            case 234:
                tempObj.put("login_email", ActivityLogin.formatEmail(editTextEmail.getText().toString()));
                tempObj.put("password", editTextPassword.getText().toString());
                break;
            case 235:
                tempObj.put("_pass_hash", newPasswordEditText.getText().toString());
                tempObj.put("password", currentPasswordEditText.getText().toString());
                break;
            // With an unknown code, tempObj stays empty and the body is "{}".
            default:
                break;
        }
        requestBody = tempObj.toString();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, url, null,
                new Response.Listener<JSONObject>()
                {
                    public void onResponse(JSONObject response) 
                    {
                        String str = response.toString();
                        try {
                            sharedPreferences.edit().putString("_etag", (String) response.get("_etag")).commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Set after the etag is stored, so a following patchUser call sends the
                        // new value.
                        flag_response = true;
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) 
            {
                String val = null;
                flag_error = true;
                NetworkResponse networkResponse = null;
                Log.e("VOLLEY", error.toString());
                networkResponse = error.networkResponse;
                if (networkResponse != null
                        && networkResponse.data != null)
                {
                    try 
                    {
                        Log.e("VOLLEY", new String(networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException exception)
                    {
                        exception.printStackTrace();
                    }

                    switch (networkResponse.statusCode) 
                    {
                        case 400:

                            mHandler.sendEmptyMessage(34);
                            break;
                        // code is the method parameter captured by this listener. Only 235, the
                        // password flow, gets 36, which colors the current-password field. Every
                        // other code gets 35, which colors the email flow's password field.
                        case 401:
                            if (code != 235) 
                            {
                                mHandler.sendEmptyMessage(35);
                            } else 
                            {
                                mHandler.sendEmptyMessage(36);
                            }


                            break;
                        case 406:

                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:
                            mHandler.sendEmptyMessage(34);
                            break;

                        case 422:

                            val = new String(networkResponse.data);
                            mHandler.sendEmptyMessage(34);
                            break;
                        case 500:

                            mHandler.sendEmptyMessage(34);
                            break;
                        default:
                            mHandler.sendEmptyMessage(34);
                            break;
                    }
                } else
                {
                    // A failure with no HTTP response, such as a timeout, also posts 34.
                    mHandler.sendEmptyMessage(34);
                }

            }
        }) {
            @Override
            public byte[] getBody()  
            {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee)
                {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
                    return null;
                }
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                // The user etag is kept under "_etag", apart from the settings etag; a successful
                // PATCH stores the response's new one.
                params.put("If-Match", sharedPreferences.getString("_etag", ""));
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Reloads the signed-in account and caches it. User type 4 reads the medical_staff list, and
     * every other type reads /api/user/<user_id>. The matching branch copies chosen fields into
     * preferences and rewrites user.data as an encrypted copy of the full response. flag_response
     * is set after any branch, even one that failed to parse.
     */
    public void user() throws IOException 
    {

        JsonObjectRequest jsonObjReq;
        String url;
        // This local shadows the field, but it names the same preferences file, so both see the
        // same data.
        SharedPreferences sharedPreferences = getSharedPreferences("l", MODE_PRIVATE);
        if (user_type != 4) 
        {
            url = KolibriApp.domain+"/api/user/" + user_id;
        } else 
        {
            url = KolibriApp.domain+"/api/medical_staff/";
        }
        // One editor is created here and captured by the listener. Values are put on it only when
        // the response arrives, and each branch commits them.
        SharedPreferences.Editor ed = sharedPreferences.edit();
        jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,  new Response.Listener<JSONObject>() 
        {
            public void onResponse(JSONObject response) {
                String val = response.toString();
                JSONArray items;
                File file;
                switch (user_type) 
                {
                    case 3:
                        try 
                        {
                            Timestamp timestamp = new Timestamp(new Date().getTime());
                            String time = timestamp.toString();
                            boolean ACTIVATED;
                            boolean BLOCK;
                            // Each getInt, getString or getBoolean throws JSONException if its key
                            // is missing. That skips the rest of this branch, including the commit
                            // and the file write, though flag_response is still set.
                            int _id = response.getInt("_id");


                            int _self_patient = response.getInt("_self_patient");
                            ACTIVATED = response.getBoolean("activated");


                            // JSONObject.NULL.equals(null) is true, so a JSON null here counts as
                            // not blocked. A present value must be a boolean.
                            if (response.get("block").equals(null)) 
                            {

                                BLOCK = false;
                            } else 
                            {

                                BLOCK = response.getBoolean("block");
                            }
                            String balance = response.getString("balance");

                            int exist_patient = response.getInt("exist_patient");
                            int failed_tests = response.getInt("failed_tests");
                            int free_patients = 0;

                            // A JSON null count is stored as 0. The same pattern is used for
                            // free_staff and free_tests below.
                            if (response.get("free_patients").equals(null)) 
                            {

                            } else 
                            {
                                free_patients = response.getInt("free_patients");
                            }
                            int free_patients_left = response.getInt("free_patients_left");
                            int free_staff = 0;
                            if (response.get("free_staff").equals(null)) 
                            {

                            } else 
                            {
                                free_staff = response.getInt("free_staff");
                            }
                            int free_staff_left = response.getInt("free_staff_left");
                            int free_tests = 0;

                            if (response.get("free_tests").equals(null)) 
                            {

                            } else 
                            {
                                free_tests = response.getInt("free_tests");
                            }
                            int free_tests_left = response.getInt("free_tests_left");
                            String full_name = response.getString("full_name");
                            String login_email = response.getString("login_email");
                            int unviewed_measurements = response.getInt("unviewed_measurements");
                            int exist_staff = response.getInt("exist_staff");
                            String sex = "";
                            // getString returns the text "null" for a JSON null, so this test
                            // turns a null sex into an empty string.
                            if (response.getString("sex").equals("null")) 
                            {

                            } else 
                            {
                                sex = response.getString("sex");

                            }

                            int bonus_measurement = response.getInt("bonus_measurement");
                            int bonus_patient = response.getInt("bonus_patient");
                            int bonus_staff = response.getInt("bonus_staff");
                            int successful_test = response.getInt("successful_test");
                            ed.putInt("free_staff", free_staff);
                            ed.putInt("free_staff_left", free_staff_left);
                            ed.putInt("user_type", user_type);
                            ed.putBoolean("activated", ACTIVATED);
                            ed.putBoolean("block", BLOCK);
                            ed.putString("balance", balance);
                            ed.putInt("exist_patient", exist_patient);
                            ed.putInt("free_patients", free_patients);
                            ed.putInt("free_patients_left", free_patients_left);
                            ed.putInt("free_tests", free_tests);
                            ed.putInt("free_tests_left", free_tests_left);
                            ed.putString("full_name", full_name);
                            ed.putInt("successful_test", successful_test);
                            ed.putInt("unviewed_measurements", unviewed_measurements);
                            ed.putInt("exist_staff", exist_staff);
                            ed.putInt("bonus_patient", bonus_patient);
                            ed.putInt("bonus_measurement", bonus_measurement);
                            ed.putInt("bonus_staff", bonus_staff);
                            // Preferences are committed before the file is touched, so a file
                            // write failure does not undo them.
                            ed.commit();
                            final File dir = new File(context.getFilesDir(), "");
                            dir.mkdir();
                            file = new File(context.getFilesDir(), "user.data");
                            // The old file is deleted and the raw response text is written, then
                            // encryptFile is called on the same file. onCreate reads user.data
                            // back through decryptStringFromFileData.
                            if (file.exists()) 
                            {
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

                            KolibriApp.cryptoUtils.encryptFile(file, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            // Staff accounts come back as a list, and the profile fields are taken
                            // from its first item. An empty list throws, which skips the whole
                            // branch.
                            items = response.getJSONArray("_items");
                            JSONObject temp = items.getJSONObject(0);

                            int _id = temp.getInt("_id");
                            int failed_tests = temp.getInt("failed_tests");

                            int free_patients = 0;

                            if (response.get("free_patients").equals(null)) 
                            {

                            } else {

                                free_patients = response.getInt("free_patients");
                            }
                            int free_tests = 0;


                            if (response.get("free_tests").equals(null)) 
                            {

                            } else 
                            {
                                free_tests = response.getInt("free_tests");
                            }
                            int bonus_measurement = temp.getInt("bonus_measurement");
                            int bonus_patient = temp.getInt("bonus_patient");
                            int free_tests_left = temp.getInt("free_tests_left");
                            String full_name = temp.getString("full_name");
                            String login_email = temp.getString("login_email");
                            String sex = "";
                            if (!temp.getString("sex").equals("null")) 
                            {
                                sex = temp.getString("sex");
                            }
                            String phone = temp.getString("phone");
                            String test_units = temp.getString("test_units");
                            String language = temp.getString("language");
                            int exist_patient = temp.getInt("exist_patient");
                            int staff_id;
                            // The staff record's _id is stored as staff_id, a key that only this
                            // branch writes.
                            staff_id = _id;
                            int successful_test = temp.getInt("successful_test");

                            ed.putInt("staff_id", staff_id);
                            ed.putInt("free_patients", free_patients);
                            ed.putInt("exist_patient", exist_patient);
                            ed.putInt("user_type", user_type);
                            ed.putInt("free_tests", free_tests);
                            ed.putInt("failed_tests", failed_tests);
                            ed.putInt("free_tests_left", free_tests_left);
                            ed.putString("full_name", full_name);
                            ed.putInt("successful_test", successful_test);
                            ed.putString("language", language);
                            ed.putInt("bonus_patient", bonus_patient);
                            ed.putInt("bonus_measurement", bonus_measurement);
                            ed.commit();
                            final File dir = new File(context.getFilesDir(), "");
                            dir.mkdir();

                            file = new File(context.getFilesDir(), "user.data");
                            if (file.exists()) 
                            {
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

                            KolibriApp.cryptoUtils.encryptFile(file, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Covers user types other than 3 and 4, including the default 0 when no type
                    // is stored.
                    default:
                        try {
                            Timestamp timestamp = new Timestamp(new Date().getTime());
                            String time = timestamp.toString();
                            boolean ACTIVATED;
                            boolean BLOCK;
                            int _id = response.getInt("_id");

                            int _self_patient = response.getInt("_self_patient");
                            ACTIVATED = response.getBoolean("activated");

                            // The null check here uses the "null" text from getString, where the
                            // type 3 branch compares the value with null. Both treat a JSON null
                            // as not blocked.
                            if (response.getString("block").equals("null")) 
                            {

                                BLOCK = false;
                            } else 
                            {

                                BLOCK = response.getBoolean("block");
                            }
                            String balance = response.getString("balance");

                            int exist_patient = response.getInt("exist_patient");
                            int failed_tests = response.getInt("failed_tests");
                            int free_patients = 0;

                            if (response.get("free_patients").equals(null)) 
                            {

                            } else 
                            {
                                free_patients = response.getInt("free_patients");
                            }
                            int free_patients_left = response.getInt("free_patients_left");
                            int free_tests = 0;

                            if (response.get("free_tests").equals(null)) 
                            {

                            } else 
                            {
                                free_tests = response.getInt("free_tests");
                            }
                            int free_tests_left = response.getInt("free_tests_left");
                            int bonus_measurement = response.getInt("bonus_measurement");
                            String full_name = response.getString("full_name");
                            String login_email = response.getString("login_email");
                            String sex = "";
                            if (response.getString("sex").equals("null")) 
                            {

                            } else 
                            {
                                sex = response.getString("sex");

                            }
                            int successful_test = response.getInt("successful_test");
                            ed.putInt("failed_tests", failed_tests);
                            ed.putInt("user_type", user_type);
                            ed.putBoolean("activated", ACTIVATED);
                            ed.putBoolean("block", BLOCK);
                            ed.putString("balance", balance);
                            ed.putInt("exist_patient", exist_patient);
                            ed.putInt("free_patients", free_patients);
                            ed.putInt("free_patients_left", free_patients_left);
                            ed.putInt("free_tests", free_tests);
                            ed.putInt("free_tests_left", free_tests_left);
                            ed.putString("full_name", full_name);
                            ed.putInt("successful_test", successful_test);
                            // The full name is stored a second time under pat_name.
                            ed.putString("pat_name", full_name);
                            ed.putInt("bonus_measurement", bonus_measurement);
                            ed.commit();
                            final File dir = new File(context.getFilesDir(), "");
                            dir.mkdir();
                            file = new File(context.getFilesDir(), "user.data");
                            if (file.exists()) 
                            {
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

                            KolibriApp.cryptoUtils.encryptFile(file, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Set after the switch whatever the branch outcome, so the worker thread stops
                // polling once the response has been handled.
                flag_response = true;
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) 
            {
                String val = null;

                NetworkResponse networkResponse = null;

                Log.e("VOLLEY", error.toString());
                networkResponse = error.networkResponse;

                if (networkResponse != null 
                        && networkResponse.data != null)
                {

                    switch (networkResponse.statusCode) 
                    {
                        case 400:

                            mHandler.sendEmptyMessage(34);
                            break;
                        // A 401 here always posts 35, whichever button started the refresh, so it
                        // colors the email flow's password field.
                        case 401:

                            mHandler.sendEmptyMessage(35);
                            break;

                        case 406:

                            mHandler.sendEmptyMessage(34);
                            break;
                        case 502:

                            mHandler.sendEmptyMessage(34);
                            break;

                        case 422:

                            // A 422 only reads the body and posts no message. Other unlisted
                            // statuses also post nothing.
                            val = new String(networkResponse.data);
                            break;
                        case 500:

                            mHandler.sendEmptyMessage(34);
                            break;
                        default:
                            break;
                    }
                }
                // Set on every error, with or without a network response, ending the worker's
                // second polling loop.
                flag_error = true;
            }
        }) 
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();

                params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                return params;
            }
        };
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * The toolbar's up arrow takes the same path as the back button and closes the screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * One instance is attached to each of the four input fields in onCreate, and it keeps the
     * field it watches in view. None of its callbacks change the field or any shared state.
     */
    public final class SystemSettingsTextWatcher implements TextWatcher
    {
        public View view;
        public SystemSettingsTextWatcher(View view)
        {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after)
        {
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count)
        {
        }
        public void afterTextChanged(Editable s)
        {
            String str = s.toString();
            int id = view.getId();
        }
    }
}
