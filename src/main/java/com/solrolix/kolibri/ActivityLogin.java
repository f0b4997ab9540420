/*
 * Login screen that checks credentials against the server, then fetches the account's settings,
 * profile, tariff plan and patient lists before the app moves on. onCreate sets up crash reporting
 * and permissions, seeds preference defaults, and wires the buttons. If a login and password are
 * already stored, it logs in at once. attemptLogin validates the form and starts UserLoginTask,
 * whose worker thread drives the request* accessors. The static get* methods form a callback chain
 * in which each success handler queues the next request. Results land in the public fields, which
 * later requests read (token, user_id, user_type, _self_patient). Failures become message codes
 * that the Handler h turns into toasts or a dialog on the main thread.
 */
package com.solrolix.kolibri;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class ActivityLogin extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public  TextView ver;
    /**
     * Editor for the preferences file "l". A successful login writes "lgn" and "pwd" through it,
     * and onCreate reads them back to prefill the form and log in automatically.
     */
    public SharedPreferences.Editor edik;
    public TextView signup,forgot;

    /**
     * Volatile so that values written where Volley delivers replies are visible to the login
     * worker thread that reads them.
     */
    public volatile String language,currency;
    public volatile String country;

    /**
     * Non-null while a login attempt is in progress, and attemptLogin returns early while it is
     * set. It is cleared by a failed login reply, by handler code 11, by the signOut error path
     * and by onCancelled, which lets the user try again.
     */
    public UserLoginTask mAuthTask = null;

    // UI references.
    public EditText mEmailView,mPasswordView;
    public View mProgressView,email_login_form;
    /**
     * Starts at 66 and is replaced only when the login reply carries "user_type", because optInt
     * falls back to the current value. The value 4 sends profile and staff requests to the medical
     * staff collection.
     */
    public int user_type=66;
    public int patId = 0;
    /**
     * Count of remote patient items from the last reply, or 0 when the reply has no "_items"
     * array.
     */
    public int remoteId= 0;
    /**
     * Set by onStart and cleared by onStop, so it tells whether the screen is currently visible.
     */
    public volatile boolean started = true;
    public String sex ="";
    public final String[] emails ={"1","2","3","4"};

    /**
     * Set to true by the login and logout success callbacks, and cleared in doInBackground before
     * the worker thread starts, so that a waiting thread reacts only to a fresh reply.
     */
    public volatile boolean flag_response = false;
    /**
     * Set to true once the server has accepted the credentials.
     */
    public volatile boolean flagAutorize = false;
    public Context context;
    public SharedPreferences sharedPreferences;
    public volatile String _status = "";
    /**
     * Bearer token from the login reply. Every follow-up request puts it in its Authorization
     * header, so those requests must be queued only after login has answered.
     */
    public volatile String token = "";
    public volatile String user_id = "";
    public volatile String _etag = "";
    public volatile String test_units;
    public volatile String system_setting_Id;
    /**
     * Self patient id from the user profile. When non-zero, getPatients also fetches that single
     * patient.
     */
    public volatile int _self_patient = 0;
    public ProgressBar progressBar;
    /**
     * Built in onCreate with the no-argument constructor, so it is bound to the main thread's
     * Looper. Code running off the main thread posts message codes here instead of touching views
     * directly.
     */
    public Handler h;

    /**
     * The one Volley queue every request in this class goes through. onDestroy cancels whatever is
     * still pending in it.
     */
    public RequestQueue requestQueue;
    /**
     * Holds the most recent login request built by sendLoginRequest or requestLogin.
     */
    public JsonObjectRequest jsObjRequest;
    // Read by the click lambdas; any value.
    public static int classInit;

    public void onCreate(Bundle savedInstanceState)
    {
        // Crash reporting is initialised before the layout and the network setup, so failures
        // later in this method are already covered by the report configuration.
        super.onCreate(savedInstanceState);

        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);

        builder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder.class)
                .setEnabled(true);

        builder.setBuildConfigClass(org.acra.BuildConfig.class)
                .setReportFormat(StringFormat.JSON);

        ACRA.init(this.getApplication(), builder);
        setContentView(R.layout.activity_login);
        // Request code 0 is matched in onRequestPermissionsResult. A refusal there sends the user
        // to ActivityPermission and closes this screen.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        Intent intent = new Intent();
        String packageName = this.getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(android.content.Context.POWER_SERVICE);
        // The system exemption prompt opens only when the app is not already excluded from battery
        // optimisation, so later launches skip it.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }

        ver = findViewById(R.id.ver);

        Button btn_setting = findViewById(R.id.settings);
        btn_setting.setOnClickListener(new ActivityLoginSettingsClickListener(this));

        signup = findViewById(R.id.signup);
        forgot = findViewById(R.id.forgot);
        signup.setOnClickListener(new ActivityLoginSignUpClickListener(this));

        forgot.setOnClickListener(new ActivityLoginForgotPasswordClickListener(this));
        // The application context serves toasts from the handler, while dialogs and activity
        // starts use ActivityLogin.this, because a dialog needs an activity window.
        context = getApplicationContext();

        progressBar = findViewById(R.id.login_progress);
        ColorStateList stateList = ColorStateList.valueOf(getColor(R.color.buttonPressedG));
        progressBar.setProgressTintList(stateList);
        email_login_form  = findViewById(R.id.email_login_form);

        h = new Handler()
        {
            public void handleMessage(Message message)
            {
                // Maps codes to user feedback. 555 and 11 mean connectivity problems, 567 a
                // rejected login, 10 an account without a tariff plan, 12 a server address that is
                // not HTTPS, and 13 a failed step in the data chain. Any other code matches no
                // case.
                switch (message.what)
                {
                    case 555:

                        Toast.makeText(ActivityLogin.this, R.string.Check_internet2, Toast.LENGTH_LONG).show();
                        break;
                    case 567:

                        Toast.makeText(context, getString(R.string.error_incorrect_password), Toast.LENGTH_LONG).show();
                        // attemptLogin disabled these links when the attempt began, so a rejected
                        // login turns them back on.
                        signup.setEnabled(true);
                        forgot.setEnabled(true);
                        break;
                    case 10:

                        // Code 10 is posted when the tariff plan reply has no items. The dialog
                        // then offers to enter an activation key or to buy a plan.
                        Toast.makeText(context, getString(R.string.SYSTEM_NOT_ACTIVATED), Toast.LENGTH_LONG).show();
                        // A screen the user has left has no window for the dialog.
                        if (isFinishing() || isDestroyed()) break;
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.dialog_stop_test, null);
                        TextView descr = dialogLayout.findViewById(R.id.textView2);
                        CharSequence text =ActivityLogin.this.context.getResources().getText(R.string.ACTIVATION);
                        descr.setText(text);
                        builder.setView(dialogLayout);
                        // Opens ActivityQr with the current token so that the key can be entered
                        // for this account, then closes the login screen.
                        builder.setNegativeButton(R.string.ENTER_KEY, (dialog, which) -> {

                            Intent intent = new Intent(ActivityLogin.this, ActivityQr.class);
                            intent.putExtra("token", token);
                            startActivity(intent);
                            finish();
                        });

                        builder.setPositiveButton(R.string.BUY_A_PLAN, (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(KolibriApp.domain+"/main/plans/"));
                            dialog.dismiss();
                            startActivity(intent);
                            finish();

                        });

                        // Cancelling the dialog is handled by
                        // ActivityLoginActivationCancelListener, which is given an
                        // ActivityLoginHandlerRef wrapping this activity instead of the activity
                        // itself.
                        builder.setOnCancelListener(new ActivityLoginActivationCancelListener(new ActivityLoginHandlerRef(ActivityLogin.this)));

                        AlertDialog alert = builder.create();
                        alert.show();

                        break;

                    case 11:

                        // Hides the spinner and clears mAuthTask, so that the sign-in button can
                        // start a new attempt.
                        showProgress(false);
                        Toast.makeText(ActivityLogin.this, R.string.Check_internet1, Toast.LENGTH_SHORT).show();
                        mAuthTask = null;
                        break;

                    case 12:

                        Toast.makeText(context, getString(R.string.http_not_allow), Toast.LENGTH_LONG).show();

                        break;

                    case 13:

                        Toast.makeText(ActivityLogin.this, ActivityLogin.this.context.getString(R.string.Something_went_wrong), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Defaults are written only when a key is missing, so a value the user already chose is
        // kept. commit() writes synchronously before the screen continues.
        if (!getSharedPreferences("Klbr", Context.MODE_PRIVATE).contains("enable_noise_check")) {
            getSharedPreferences("Klbr", Context.MODE_PRIVATE).edit().putBoolean("enable_noise_check", true).commit();
        }

        if (!getSharedPreferences("Klbr", Context.MODE_PRIVATE).contains("show_results_by_color")) {
            getSharedPreferences("Klbr", Context.MODE_PRIVATE).edit().putBoolean("show_results_by_color", false).commit();
        }


        // Set up the login form.

        mEmailView = findViewById(R.id.email);
        // Volley
        requestQueue = Volley.newRequestQueue(ActivityLogin.this);
        requestQueue.start();
        mPasswordView = findViewById(R.id.password);

        // AUTO LOGIN ***************************************&********

        sharedPreferences = getSharedPreferences("l", Context.MODE_PRIVATE);
        edik = sharedPreferences.edit();

        // Returns an empty string when nothing has been saved, and in that case the email field is
        // left as the layout defines it.
        String enteredLogin = sharedPreferences.getString("lgn", "");

        if(!enteredLogin.equals(""))
        {
            mEmailView.setText(enteredLogin);
        }

        ver.setText("Ver ".concat(getResources().getString(R.string.ver)));



        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                if (id == 6)
                {
                     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(mPasswordView.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                     String tmpStringUlogin = mEmailView.getText().toString();

                     if(!isValidEmail(formatEmail(tmpStringUlogin)))
                     {
                        Toast.makeText(context, getString(R.string.VALIDATION_EMAIL), Toast.LENGTH_SHORT).show();
                     }

                    return true;
                }
                return false;
            }
        });


        Button mEmailSignInButton =  findViewById(R.id.email_sign_in_button);
        // Checks the raw field text against Patterns.EMAIL_ADDRESS. attemptLogin then normalises
        // the address with formatEmail and applies its own checks.
        mEmailSignInButton.setOnClickListener(view ->
        {

            if(isValidEmail(mEmailView.getText()))
            {
                attemptLogin();
            }
            else
            {
                Toast.makeText(context, getString(R.string.VALIDATION_EMAIL), Toast.LENGTH_SHORT).show();
            }

        });

        mProgressView = findViewById(R.id.login_progress);

        // Auto login runs only when both a saved login and a saved password exist. In that case
        // attemptLogin is called straight from onCreate, before the user touches anything.
        String tmpStringLPassword = sharedPreferences.getString("pwd", "");
        if(!enteredLogin.equals("") && !tmpStringLPassword.equals(""))
        {
            mPasswordView.setText(tmpStringLPassword);
            mEmailView.setText(enteredLogin);
            if(isValidEmail(mEmailView.getText()))
            {
                attemptLogin();
            } else {
                Toast.makeText(context, R.string.VALIDATION_EMAIL, Toast.LENGTH_LONG).show();
            }
        }
        // AUTO LOGIN ***************************************&*******

        CheckBox showPasswordCheckBox =  findViewById(R.id.passwordCheckBox);
        showPasswordCheckBox.setOnCheckedChangeListener(new ActivityLoginShowPasswordListener(this));
    }

    /**
     * Checks that the server answers over HTTPS; plain HTTP is refused.
     */
    public static boolean checkConnection(ActivityLogin login)
    {
        // Blocking network I/O with a 2.5 second connect timeout, so it must run off the main
        // thread. Android rejects network access on the main thread. It returns true only when the
        // server answers with HTTP 200; every other outcome returns false.
        try
        {
            URL url = new URL(KolibriApp.domain);
            boolean isHttps = KolibriApp.domain.toLowerCase().startsWith("https");
            if (isHttps)
            {
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(2500);
                connection.connect();
                if (KolibriApp.domain.toLowerCase().startsWith("https"))
                {
                    connection.connect();
                    if (connection.getResponseCode() == 200)
                    {
                        connection.disconnect();
                        return true;
                    }
                    connection.disconnect();
                }
                else
                {
                    if (connection.getResponseCode() == 200)
                    {
                        return true;
                    }
                    connection.disconnect();
                }
            }
            else
            {
                // Code 12 makes the handler show the "http not allowed" toast, and the method then
                // returns false.
                login.h.sendEmptyMessage(12);
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            // A malformed address and an I/O failure post the same code, 1365, and the method
            // returns false.
            login.h.sendEmptyMessage(1365);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            login.h.sendEmptyMessage(1365);
        }
        return false;
    }

    public static void sendLoginRequest(ActivityLogin login, String email, String password)
    {
        // First link of the callback chain. A successful login leads to system settings, then
        // currency, countries, user profile, tariff plan, additional information, staff (for
        // user_type 4 only), patients, and finally the self patient and remote patients. Every
        // step after login sends the bearer token, and any failing step posts code 13.
        String url = KolibriApp.domain + "/api/login";
        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("username", email);
            jsonBody.put("password", password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String requestBody = jsonBody.toString();

        // jsonRequest is null, so getBody is overridden to send the prepared JSON string as UTF-8
        // bytes.
        login.jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            login.token = response.optString("token");
            login.user_id = response.optString("user_id");
            // A reply without "user_type" keeps the current value. Before any login that is 66.
            login.user_type = response.optInt("user_type", login.user_type);
            // The credentials are saved only after the server has accepted them, so the next
            // onCreate can log in automatically with them.
            login.edik.putString("lgn", email).commit();
            login.edik.putString("pwd", password).commit();
            login.flagAutorize = true;
            login.flag_response = true;
            getSystemSettings(login);
        }, error -> {
            // Clearing mAuthTask and hiding the spinner puts the form back in its idle state. Code
            // 567 then shows the incorrect-password toast and re-enables the links.
            login.mAuthTask = null;
            login.showProgress(false);
            login.h.sendEmptyMessage(567);
        }) {
            @Override
            public byte[] getBody()
            {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }
        };
        login.jsObjRequest.setShouldCache(false);
        login.jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(login.jsObjRequest);
    }

    public static void getRemotePatients(ActivityLogin login)
    {
        // Fetches at most 1000 non-deleted remote patients in one page. For example, a reply whose
        // "_items" has 3 entries sets remoteId to 3.
        String url = KolibriApp.domain + "/api/remote_patient?&max_results=1000&where=_deleted==false";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONArray items = response.optJSONArray("_items");
            login.remoteId = items != null ? items.length() : 0;
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getSystemSettings(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/system_settings/";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONArray items = response.optJSONArray("_items");
            // Only the first settings record is read. When there is none, the previous field
            // values stay, and the chain still moves on to currency.
            JSONObject settings = items != null ? items.optJSONObject(0) : null;
            if (settings != null)
            {
                login.system_setting_Id = settings.optString("_id");
                login.test_units = settings.optString("test_units");
                login.language = settings.optString("language");
            }
            getCurrency(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getUser(ActivityLogin login)
    {
        // medical staff users read their own profile from a separate collection
        String url = login.user_type != 4 ? KolibriApp.domain + "/api/user/" + login.user_id
                : KolibriApp.domain + "/api/medical_staff/";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            // Each field falls back to its current value when the reply lacks it. A missing
            // "self_patient" therefore keeps 0, and later no single patient is fetched.
            login.sex = response.optString("sex", login.sex);
            login._etag = response.optString("_etag", login._etag);
            login._self_patient = response.optInt("self_patient", login._self_patient);
            getTarificationPlan(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getTarificationPlan(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/user_tarification_plan?embedded={%22plan%22:1}";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONArray items = response.optJSONArray("_items");
            JSONObject plan = items != null ? items.optJSONObject(0) : null;
            // An empty or missing plan list stops the chain here and raises the activation dialog
            // (code 10). Otherwise the plan's status is stored and the chain continues.
            if (plan == null)
            {
                login.h.sendEmptyMessage(10);
                return;
            }
            login._status = plan.optString("status");
            getAdditionalInformation(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getCurrency(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/currency/";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONArray items = response.optJSONArray("_items");
            // Stores the id of the first currency record only. An empty list leaves currency
            // unchanged but still continues to countries.
            JSONObject item = items != null ? items.optJSONObject(0) : null;
            if (item != null)
            {
                login.currency = item.optString("_id");
            }
            getCountries(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getCountries(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/country?max_results=250";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONArray items = response.optJSONArray("_items");
            // Asks for up to 250 countries but keeps only the first record's "_id".
            JSONObject item = items != null ? items.optJSONObject(0) : null;
            if (item != null)
            {
                login.country = item.optString("_id");
            }
            getUser(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getMedicalStaff(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/medical_staff?projection={%22full_name%22:1,%22sex%22:1,%22login_email%22:1,%22phone%22:1}&where=_deleted==false";
        // The staff list reply is not read here. This step only orders the chain, so that patients
        // are fetched after it.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            getPatients(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getAdditionalInformation(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/additional_information/";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            // Only user_type 4 goes through the extra staff step; every other type goes straight
            // to patients.
            if (login.user_type == 4)
            {
                getMedicalStaff(login);
            }
            else
            {
                getPatients(login);
            }
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getPatients(ActivityLogin login)
    {
        String url = KolibriApp.domain + "/api/patient?max_results=1000&where=_deleted==false&sort=full_name";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            // The self patient request and the remote patients request are queued from the same
            // callback, so their replies can arrive in either order.
            if (login._self_patient != 0)
            {
                getPatient(login, login._self_patient);
            }
            getRemotePatients(login);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static void getPatient(ActivityLogin login, int id)
    {
        String url = KolibriApp.domain + "/api/patient/" + id;
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            // Uses the reply's "_id" when it is present, and otherwise the id that was requested.
            login.patId = response.optInt("_id", id);
        }, error -> login.h.sendEmptyMessage(13)) {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + login.token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    // Accessors the login thread (UserLoginTaskRunnable) calls one after another. Each
    // queues one request built from its listener, error listener and request classes; the
    // listeners store the replies and set flag_response, which the thread waits on.

    public static boolean isServerReachable(ActivityLogin login)
    {
        // Blocks for as long as checkConnection does, so it belongs on the worker thread and not
        // on the main thread.
        return checkConnection(login);
    }

    public static void requestLogin(ActivityLogin login, String email, String password)
    {
        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("username", email);
            jsonBody.put("password", password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Sends the same body as sendLoginRequest, but the reply handling lives in
        // ActivityLoginAuthListener and ActivityLoginAuthErrorListener, which receive the
        // credentials so they can act on them.
        login.jsObjRequest = new ActivityLoginAuthRequest(KolibriApp.domain + "/api/login", new ActivityLoginAuthListener(login, email, password), new ActivityLoginAuthErrorListener(login, email, password), jsonBody.toString());
        queue(login, login.jsObjRequest);
    }

    public static void requestSystemSettings(ActivityLogin login)
    {
        queue(login, new ActivityLoginSystemSettingsRequest(login, KolibriApp.domain + "/api/system_settings/", new ActivityLoginSystemSettingsListener(login), new ActivityLoginSystemSettingsErrorListener(login)));
    }

    public static void requestCurrencyRates(ActivityLogin login)
    {
        queue(login, new ActivityLoginCurrencyRequest(login, KolibriApp.domain + "/api/currency/", new ActivityLoginCurrencyListener(login), new ActivityLoginCurrencyErrorListener(login)));
    }

    public static void requestUserProfile(ActivityLogin login)
    {
        // medical staff users read their own profile from a separate collection
        String url = login.user_type != 4 ? KolibriApp.domain + "/api/user/" + login.user_id
                : KolibriApp.domain + "/api/medical_staff/";
        // The URL is built from user_id and user_type as they are at call time, so the login reply
        // must already have been stored.
        queue(login, new ActivityLoginUserProfileRequest(login, url, new ActivityLoginUserProfileListener(login), new ActivityLoginUserProfileErrorListener(login)));
    }

    public static void requestTariffPlan(ActivityLogin login)
    {
        queue(login, new ActivityLoginTariffPlanRequest(login, KolibriApp.domain + "/api/user_tarification_plan?embedded={%22plan%22:1}", new ActivityLoginTariffPlanListener(login), new ActivityLoginTariffPlanErrorListener(login)));
    }

    public static void requestCountries(ActivityLogin login)
    {
        queue(login, new ActivityLoginCountriesRequest(login, KolibriApp.domain + "/api/country?max_results=250", new ActivityLoginCountriesListener(login), new ActivityLoginCountriesErrorListener(login)));
    }

    public static void requestRemotePatients(ActivityLogin login)
    {
        queue(login, new ActivityLoginRemotePatientsRequest(login, KolibriApp.domain + "/api/remote_patient?&max_results=1000&where=_deleted==false", new ActivityLoginRemotePatientsListener(login), new ActivityLoginRemotePatientsErrorListener(login)));
    }

    public static void requestStaff(ActivityLogin login)
    {
        queue(login, new ActivityLoginStaffRequest(login, KolibriApp.domain + "/api/medical_staff?projection={%22full_name%22:1,%22sex%22:1,%22login_email%22:1,%22phone%22:1}&where=_deleted==false", new ActivityLoginStaffListener(login), new ActivityLoginStaffErrorListener(login)));
    }

    public static void requestAdditionalInfo(ActivityLogin login)
    {
        queue(login, new ActivityLoginAdditionalInfoRequest(login, KolibriApp.domain + "/api/additional_information/", new ActivityLoginAdditionalInfoListener(login), new ActivityLoginAdditionalInfoErrorListener(login)));
    }

    public static void requestPatients(ActivityLogin login)
    {
        queue(login, new ActivityLoginPatientsRequest(login, KolibriApp.domain + "/api/patient?max_results=1000&where=_deleted==false&sort=full_name", new ActivityLoginPatientsListener(login), new ActivityLoginPatientsErrorListener(login)));
    }

    public static void requestSelfPatient(ActivityLogin login, int id)
    {
        // id is normally the _self_patient value from the user profile, which gives the URL
        // /api/patient/<id>.
        queue(login, new ActivityLoginSelfPatientRequest(login, KolibriApp.domain + "/api/patient/" + id, new ActivityLoginSelfPatientListener(login), new ActivityLoginSelfPatientErrorListener(login)));
    }

    public static void queue(ActivityLogin login, Request<?> request)
    {
        // Every request* accessor ends here. Caching is off, so each call reaches the server, and
        // all requests share the app-wide retry policy.
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        login.requestQueue.add(request);
    }

    public static String formatEmail(String email)
    {
        StringBuilder longStr = new StringBuilder(email);

        //Remove White Space
        String email1 = longStr.toString().replace(" ","");

        //Convert All Character In LowerCase
        return email1.toLowerCase();
    }

    public void attemptLogin()
    {
        // A second tap while an attempt is running does nothing, because mAuthTask stays set until
        // the attempt ends or fails.
        if (mAuthTask != null)
        {
            return;
        }


        // Reset errors.

        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.

        String email = formatEmail(mEmailView.getText().toString());

        String password = mPasswordView.getText().toString();

        boolean cancel = false;

        View focusView = null;

        // Check for a valid password, if the user entered one.

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            mPasswordView.setError(getString(R.string.PASSWORD));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.

        if (TextUtils.isEmpty(email))
        {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }
        else if (!isEmailValid(email))
        {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel)
        {
            focusView.requestFocus();
        }
        else
        {
            // Show a progress spinner, and kick off a background task to perform the user login attempt.

            signup.setEnabled(false);
            forgot.setEnabled(false);
            showProgress(true);

            mAuthTask = new UserLoginTask(email, password);
            // The cast passes one null parameter rather than a null varargs array.
            mAuthTask.execute((Void) null);
        }
    }

    public static boolean isEmailValid(String email)
    {
        // Looser than isValidEmail: any string containing '@' passes, so "a@" is accepted.
        return email.contains("@");
    }

    public static boolean isValidEmail(CharSequence target)
    {
        // Returns false for null; otherwise the whole text must match Android's EMAIL_ADDRESS
        // pattern.
        if (target == null)
        {
            return false;
        }
        else
        {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    private boolean isPasswordValid(String password)
    {
        return password.length() > 4;
    }

    public void onStart()
    {
        super.onStart();
        started = true;
    }

    public void onStop()
    {
        super.onStop();
        started = false;
    }

    public void onBackPressed()
    {
        // Closes this activity and every activity below it in the same task, instead of returning
        // to a previous screen.
        finishAffinity();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show)
    {
        // Visibility is set right away and again when each fade ends. The swap takes effect
        // immediately, and the end state stays correct after the config_shortAnimTime fade.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        email_login_form.setVisibility(show ? View.GONE : View.VISIBLE);
        email_login_form.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
        {
            public void onAnimationEnd(Animator animation)
            {
                email_login_form.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
            public void onAnimationEnd(Animator animation)
            {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Sends GET /api/logout with the current bearer token. Success only sets flag_response.
     * Failure resets the login form and, for a 422 reply, reads the body's "message" field through
     * trimMessage.
     */
    public void signOut()
    {
        String url = KolibriApp.domain + "/api/logout";

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                response.toString();
                flag_response = true;

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                mAuthTask = null;

                mPasswordView.setError(getString(R.string.PASS_EMAIL));
                mPasswordView.requestFocus();
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null && networkResponse.data != null) {
                    final String body = new String(networkResponse.data, StandardCharsets.UTF_8);
                    if (networkResponse.statusCode == 422) {
                        final String message = trimMessage(body, "message");
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Returns the string under key, or null when json is not a JSON object or the key is missing,
     * because getString throws in that case. For example, {"message":"bad"} with key "message"
     * gives "bad".
     */
    public static String trimMessage(String json, String key) {
        String trimmedString = null;

        try {
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return trimmedString;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        // Queries the email rows of the device owner's profile contact, with primary addresses
        // first. Column order follows ProfileQuery.PROJECTION.
        return new CursorLoader(ActivityLogin.this,

                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.PROJECTION,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",  new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    public void onDestroy()
    {
        super.onDestroy();
        // The login chain's pending requests are dropped with the screen.
        if (requestQueue != null) requestQueue.cancelAll(request -> true);
        jsObjRequest = null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and an empty list is passed on.
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 0:

                // An empty result array also counts as a refusal, so a cancelled prompt sends the
                // user to ActivityPermission as well.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    startActivity(new Intent(this,ActivityPermission.class));
                    finish();
                }
                break;

            case 1:

                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    startActivity(new Intent(this,ActivityPermission.class));
                    finish();
                }

            default:
        }
    }

    public interface ProfileQuery
    {
        String[] PROJECTION = {ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY,};

        /**
         * Index into PROJECTION: 0 is the email address column read in onLoadFinished.
         */
        int ADDRESS = 0;
    }

    private void addEmailsToAutoComplete(List<String> emailAddressCollection)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ActivityLogin.this,android.R.layout.simple_dropdown_item_1line,emailAddressCollection);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * The background step only starts a separate thread running UserLoginTaskRunnable and returns
     * at once, so onPostExecute runs before any reply arrives. The spinner is hidden later by the
     * reply and error paths, not by this task.
     */
    public final class UserLoginTask extends AsyncTask<Void, Void, Boolean>
    {
        public final ActivityLogin activity = ActivityLogin.this;
        public final String mEmail;
        public final String mPassword;

        public UserLoginTask(String email, String password)
        {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Cleared before the thread starts, so that a reply left over from an earlier attempt
            // cannot satisfy the new thread's wait.
            flag_response = false;
            Thread thread = new Thread(new UserLoginTaskRunnable(this));
            thread.start();

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {
            // Resets the same state as a failed attempt, so the form can be used again after
            // cancellation.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
