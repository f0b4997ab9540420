/*
 * Runs the sign-up screen: on creation it shows a consent dialog whose eleven boxes must all be
 * ticked, next to a form for full name, email and password. The sign-up button validates the
 * fields and starts UserLoginTask. Its worker thread checks that KolibriApp.domain answers 200,
 * then calls signUp, which posts a JSON body to the register endpoint through the Volley queue
 * built in onCreate. Volley callbacks report back by sending codes 2, 13 or 409 to handler,
 * clearing mAuthTask and setting flag_response, which the worker thread polls. The started flag,
 * kept by onStart and onStop, lets that thread stop waiting once the screen is no longer visible.
 */
package com.solrolix.kolibri;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the loader callbacks for a cursor of the device owner's profile email addresses,
 * built in onCreateLoader and read in onLoadFinished.
 */
public class ActivitySignUp extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Non-null while a sign-up is in progress, and the sign-up button does nothing while it is
     * set; it is cleared by the Volley callbacks, by an unreachable server, or in onCancelled.
     */
    public UserLoginTask mAuthTask;
    public Context context;
    public EditText mEmailView;
    public EditText mNameView;
    public EditText mPasswordView;
    public ProgressBar progressBar;
    public TextView ver;
    public View mProgressView;
    public View email_login_form;
    public Handler handler;
    public int user_type = 66;
    /**
     * Read by the worker thread started in UserLoginTask, so it is volatile; true after onStart
     * and false after onStop.
     */
    public volatile boolean started = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        ver = findViewById(R.id.ver);
        context = getApplicationContext();

        progressBar = findViewById(R.id.login_progress);
        ((TextView) findViewById(R.id.signin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(ActivitySignUp.this, ActivityLogin.class);
                startActivity(intent);
                finish();
            }
        });

        ((Button) findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(ActivitySignUp.this, ActivitySettings.class);
                intent.putExtra("stflg", 2);
                startActivity(intent);
                finish();
            }
        });

        ColorStateList colorStateList = ColorStateList.valueOf(getColor(R.color.buttonPressedG));
        this.progressBar.setProgressTintList(colorStateList);

        this.mNameView = (EditText) findViewById(R.id.fullname_form);
        // The filter gets the text being inserted; if that whole text occurs inside stopList it is
        // replaced by an empty string, otherwise null keeps the input as typed. Typing "@" is
        // dropped, while pasting "ab" is kept because "ab" is not a substring of the list.
        this.mNameView.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence arg0, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
                if (arg0 != null) {
                    String stopList = "_@+=()~#^|$%&*!?;:<>{}\uff01\uff1f\u3002\uff5e\u3001\uff1a\uff03\uff1b\uff05\uff0a\u2014\u2014\u2026\u2026\uff06\u00b7\uff04\ufe49/";
                    if (stopList.contains("" + arg0)) {
                        return "";
                    }
                }
                return null;
            }
        }});
        this.email_login_form = findViewById(R.id.email_login_form);

        // Built on the main thread with no looper argument, so it uses the main looper and
        // messages sent from the worker thread run on the UI thread. Codes: 2 hides progress and
        // shows an error toast, 13 confirms and goes to login, 409 reports an email already in
        // use.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:{
                        showProgress(false);
                        Toast.makeText(ActivitySignUp.this, context.getString(R.string.error_toast), Toast.LENGTH_SHORT).show();
                    }break;
                    case 13: {
                        Toast.makeText(ActivitySignUp.this, context.getString(R.string.EMAIL_VERIFIVATION), Toast.LENGTH_LONG).show();
                        ActivitySignUp.this.startActivity(new Intent(ActivitySignUp.this, ActivityLogin.class));
                        finish();
                    }break;
                    // Sent only from onErrorResponse when the server answers with HTTP status 409.
                    case 409:
                        Toast.makeText(ActivitySignUp.this, R.string.EMAIL_USED, Toast.LENGTH_LONG).show();
                        break;
                    default:break;
                }
            }
        };

        // The consent dialog is shown on every creation of this screen, before the form can be
        // used.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomWithActionBarThemeCompatB)
                .setView(R.layout.dialog_gdpr).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                final Button button =  dialog.findViewById(R.id.buttonaccept);
                  final String[] paragraphs;
                  String text="";
                try {
                    // The whole raw resource is read in one call into a buffer sized by
                    // available(); if reading throws, text stays empty.
                    InputStream is = getResources().openRawResource(R.raw.gdpr);
                    byte[] buffer;
                    buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    text = new String(buffer);
                } catch (Exception e){}
                // Splitting on the marker leaves the text before the first marker at index 0,
                // which is not shown; indexes 1 to 11 fill the eleven text views. For
                // "intro<gdpr>A<gdpr>B", paragraphs is ["intro", "A", "B"], so the resource needs
                // at least eleven markers.
                paragraphs = text.split("<gdpr>");
                text.charAt(1);
                ((TextView)dialog.findViewById(R.id.gdpr1)).setText(paragraphs[1]);
                ((TextView)dialog.findViewById(R.id.gdpr2)).setText(paragraphs[2]);
                ((TextView)dialog.findViewById(R.id.gdpr3)).setText(paragraphs[3]);
                ((TextView)dialog.findViewById(R.id.gdpr4)).setText(paragraphs[4]);
                ((TextView)dialog.findViewById(R.id.gdpr5)).setText(paragraphs[5]);
                ((TextView)dialog.findViewById(R.id.gdpr6)).setText(paragraphs[6]);
                ((TextView)dialog.findViewById(R.id.gdpr7)).setText(paragraphs[7]);
                ((TextView)dialog.findViewById(R.id.gdpr8)).setText(paragraphs[8]);
                ((TextView)dialog.findViewById(R.id.gdpr9)).setText(paragraphs[9]);
                ((TextView)dialog.findViewById(R.id.gdpr10)).setText(paragraphs[10]);
                ((TextView)dialog.findViewById(R.id.gdpr11)).setText(paragraphs[11]);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Uses non-short-circuit &, so all eleven boxes are read; the dialog
                        // closes only when every one is ticked, otherwise a toast appears and the
                        // dialog stays open.
                        if(((CheckBox)dialog.findViewById(R.id.gdpr1checkBox)).isChecked() & ((CheckBox)dialog.findViewById(R.id.gdpr2checkBox)).isChecked() &
                                ((CheckBox)dialog.findViewById(R.id.gdpr3checkBox)).isChecked() & ((CheckBox)dialog.findViewById(R.id.gdpr4checkBox)).isChecked() &
                        ((CheckBox)dialog.findViewById(R.id.gdpr5checkBox)).isChecked() &((CheckBox)dialog.findViewById(R.id.gdpr6checkBox)).isChecked() &
                        ((CheckBox)dialog.findViewById(R.id.gdpr7checkBox)).isChecked() & ((CheckBox)dialog.findViewById(R.id.gdpr8checkBox)).isChecked() &
                        ((CheckBox)dialog.findViewById(R.id.gdpr9checkBox)).isChecked() &((CheckBox)dialog.findViewById(R.id.gdpr10checkBox)).isChecked() &
                                ((CheckBox)dialog.findViewById(R.id.gdpr11checkBox)).isChecked() == true
                        ) {
                            dialog.dismiss();
                        } else {
                            Toast.makeText(context, context.getResources().getText(R.string.gdpr_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // Cancelling the dialog, for example with the back key, leaves sign-up and returns to the
        // login screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Intent intent = new Intent(ActivitySignUp.this, ActivityLogin.class);
                finish();
                startActivity(intent);
            }
        });
        dialog.show();

        this.mEmailView = (EditText) findViewById(R.id.email);
        new DiskBasedCache(getCacheDir(), 1024*1024);
        new BasicNetwork(new HurlStack());
        // Volley.newRequestQueue returns a queue whose dispatchers are already running; signUp
        // reads this field and onDestroy sets it to null.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.start();


mPasswordView = (EditText) findViewById(R.id.password);

        ver.setText("Ver " + getResources().getString(R.string.ver));

        this.mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Action id 6 is IME_ACTION_DONE; on it the keyboard is hidden and the event is
                // consumed, and other actions fall through to default handling.
                if (id != 6) {
                    return false;
                }
                ((InputMethodManager) ActivitySignUp.this.getSystemService("input_method")).hideSoftInputFromWindow(ActivitySignUp.this.mPasswordView.getApplicationWindowToken(), 2);
                return true;
            }
        });

        ((Button) findViewById(R.id.email_sign_up_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The outer check only shows a toast; the field errors below come from the inner
                // checks on the same formatted email.
                if (ActivityLogin.isValidEmail(ActivityLogin.formatEmail(mEmailView.getText().toString()))) {
                    // Guards against a second submission while a task is running; a tap at that
                    // time is ignored with no message.
                    if (ActivitySignUp.this.mAuthTask == null) {
                        boolean cancel;
                        ActivitySignUp.this.mEmailView.setError(null);
                        ActivitySignUp.this.mPasswordView.setError(null);
                        String email = ActivityLogin.formatEmail(ActivitySignUp.this.mEmailView.getText().toString());
                        String password = ActivitySignUp.this.mPasswordView.getText().toString();
                        String fullname = ActivitySignUp.this.mNameView.getText().toString();
                        View focusView = null;
                        cancel = false;
                        // The password is rejected when it is empty or at most 4 characters long.
                        if (TextUtils.isEmpty(password) || password.length() <= 4) {
                            ActivitySignUp.this.mPasswordView.setError(ActivitySignUp.this.getString(R.string.PASSWORD));
                            focusView = ActivitySignUp.this.mPasswordView;
                            cancel = true;
                        }
                        if (TextUtils.isEmpty(email)) {
                            ActivitySignUp.this.mEmailView.setError(ActivitySignUp.this.getString(R.string.ALL_REQUIRED));
                            focusView = ActivitySignUp.this.mEmailView;
                            cancel = true;
                        } else if (!ActivitySignUp.isEmailValid(email)) {
                            ActivitySignUp.this.mEmailView.setError(ActivitySignUp.this.getString(R.string.VALIDATION_EMAIL));
                            focusView = ActivitySignUp.this.mEmailView;
                            cancel = true;
                        }
                        // focusView holds the last failing field; email is checked after password,
                        // so when both fail the email field gets focus.
                        if (cancel) {
                            focusView.requestFocus();
                            return;
                        }
                        // The form is hidden before the task starts, and only the callbacks,
                        // handler code 2 or onCancelled show it again.
                        ActivitySignUp.this.showProgress(true);
                        ActivitySignUp.this.mAuthTask = new UserLoginTask(email, password, fullname);
                        ActivitySignUp.this.mAuthTask.execute(new Void[]{null});
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.VALIDATION_EMAIL), Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.mProgressView = findViewById(R.id.login_progress);
        ((CheckBox) findViewById(R.id.passwordCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    ActivitySignUp.this.mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ActivitySignUp.this.mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    public interface ProfileQuery {
        String[] PROJECTION = new String[]{"data1", "is_primary"};
    }

    /**
     * Does blocking network I/O with a 30-second connect timeout, so it is called from the worker
     * thread in UserLoginTask. It returns true only for status 200; any other code, or a malformed
     * URL or I/O error, gives false.
     */
    public boolean isKolibriAvailable()
    {
        boolean status=false;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(KolibriApp.domain).openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(30000);
            connection.connect();
            int code = connection.getResponseCode();
            if (code == 200) {
                status = true;
                connection.disconnect();
                return new Boolean(true);
            }
            connection.disconnect();
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
            return false;
        } catch (IOException e3) {
            e3.printStackTrace();
            return false;
        }

        return status;
    }

    /**
     * Back always goes to the login screen and closes this one.
     */
    public void onBackPressed() {
        startActivity(new Intent(this, ActivityLogin.class));
        finish();
    }

    /**
     * Reads rows of the device owner's profile data with the email mimetype, primary address
     * first; column 0 is the address and column 1 the primary flag.
     */
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new CursorLoader(this, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), ProfileQuery.PROJECTION, "mimetype = ?", new String[]{"vnd.android.cursor.item/email_v2"}, "is_primary DESC");
    }

    public void onDestroy() {
        super.onDestroy();
        // The queue is stopped and released here; a sign-up thread still running after this finds
        // a null requestQueue inside signUp and sends nothing.
        requestQueue.getCache().clear();
        requestQueue.stop();
        requestQueue = null;
        jsObjRequest= null;
    }

    /**
     * Acts only on request code 0; a first result of 0 means granted and nothing happens, while a
     * denial or an empty result opens ActivityPermission and closes this screen.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == 0) {
            return;
        }
        startActivity(new Intent(this, ActivityPermission.class));
        finish();
    }

    public void onStart() {
        super.onStart();
        this.started = true;
    }

    public void onStop() {
        super.onStop();
        this.started = false;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Collects column 0, the address, from every row in order; an empty cursor yields an empty
     * list.
     */
    public void onLoadFinished(final Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, emails);
    }

    /**
     * Accepts any string with an "@": "a@" passes, "a.b" fails.
     */
    public static boolean isEmailValid(String email) {
        //TODO: Replace this with your own logic
        return email.contains("@");
    }

    @TargetApi(13)
    public final void showProgress(final boolean show) {
        // Visibility 8 is View.GONE and 0 is View.VISIBLE; the form and the progress bar swap,
        // with each visibility set at once and again when its fade ends.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.email_login_form.setVisibility(show ? 8 : 0);
        this.email_login_form.animate().setDuration((long) shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                ActivitySignUp.this.email_login_form.setVisibility(show ? 8 : 0);
            }
        });
        this.mProgressView.setVisibility(show ? 0 : 8);
        this.mProgressView.animate().setDuration((long) shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                ActivitySignUp.this.mProgressView.setVisibility(show ? 0 : 8);
            }
        });
    }

    /**
     * Written by the Volley response callback on the main thread; volatile like flag_response.
     */
    public volatile String _status = "";
    public JsonObjectRequest jsObjRequest;
    public RequestQueue requestQueue;
    /**
     * Set by the success callback to release the worker thread's polling loop in UserLoginTask,
     * and reset by that thread before and after it waits.
     */
    public volatile boolean flag_response = false;

    /**
     * Called from the worker thread, so it only builds and enqueues the request; the result
     * arrives in the Volley listeners below, which post to handler or update views.
     */
    public void signUp(String email, String password,String fullname) throws IOException {

        String resp = KolibriApp.domain + "/api/register";
        // Copying the field gives one snapshot, so the null check and the later add use the same
        // queue even if onDestroy clears the field in between.
        final RequestQueue queue = requestQueue;
        if (queue == null) return;

        JSONObject jsonBody = new JSONObject();
        try {
            // The email entered is sent under the key "username"; a JSONException leaves out the
            // remaining keys and the body is still sent.
            jsonBody.put("fullname", fullname);
            jsonBody.put("username", email);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = jsonBody.toString();

        // No JSON object is given to the constructor; the body comes from the getBody override,
        // which sends requestBody. The request is also kept in jsObjRequest until onDestroy.
        final JsonObjectRequest request = jsObjRequest = new JsonObjectRequest(Request.Method.POST, resp, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        response.toString();
                        // The _status field is taken from the response before it is compared.
                        _status = response.optString("_status");
                        // When "_status" exists, code 13 is sent whatever its value, but mAuthTask
                        // is cleared only for "OK", so another value leaves the sign-up button
                        // blocked.
                        if (response.has("_status")) {
                            if (_status.equals("OK")) {

                                mAuthTask = null;

                            }
                            handler.sendEmptyMessage(13);
                        } else {
                            // A reply without "_status" is treated as a failure: the form returns
                            // and the password field shows a connection error.
                            mAuthTask = null;
                            showProgress(false);
                            mPasswordView.setError(getString(R.string.Check_internet1));
                            mPasswordView.requestFocus();
                        }
                        // Set after either branch, so the worker thread stops polling once any
                        // successful reply is handled.
                        flag_response = true;
                        // Message 13 shows the email-verification toast and opens the login
                        // screen, and it is sent only when the body has "_status".
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("VOLLEY", error.toString());
                // Runs for every failed request, so the form is always restored, even when the
                // error has no HTTP response.
                mAuthTask = null;
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                // With no response or no body, for example on a timeout, nothing further is shown
                // beyond the restored form.
                if (networkResponse != null && networkResponse.data != null) {

                    // 409 sends its own code so the user sees the email-in-use toast; 400, 401,
                    // 406, 422, 500 and 502 all send code 2, and other statuses send nothing.
                    switch (networkResponse.statusCode) {
                        case 401:
                            handler.sendEmptyMessage(2);
                            break;
                        case 406:
                            handler.sendEmptyMessage(2);
                            break;
                        case 400:
                            handler.sendEmptyMessage(2);
                            break;

                        case 422:
                            String jsonError = new String(networkResponse.data);
                            handler.sendEmptyMessage(2);
                            break;
                        case 409:
                            handler.sendEmptyMessage(409);
                            break;
                        case 500:
                            handler.sendEmptyMessage(2);
                            break;
                        case 502:
                            handler.sendEmptyMessage(2);
                            break;
                        default:
                            break;
                    }
                    // Every status except 409, including those with no handler message, also marks
                    // the password field with the email-or-password error and focuses it.
                    if (networkResponse.statusCode != 409) {
                        mPasswordView.setError(getString(R.string.PASS_EMAIL));
                        mPasswordView.requestFocus();
                    }

                }
            }
        })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // Supplies the body built from jsonBody as UTF-8 bytes; null is returned only if UTF-8
            // were unsupported.
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        // Caching is off, so each registration goes to the server; retries follow the shared
        // policy in KolibriApp.
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        queue.add(request);

    }

    /**
     * Holds the entered values for one sign-up attempt; as an inner class it reaches the
     * activity's fields and methods.
     */
    @SuppressLint("StaticFieldLeak")
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        public final String mEmail;
        public final String mPassword;
        public final String mFullName;

        public UserLoginTask(String email, String password, String fullname) {
            this.mEmail = email;
            this.mPassword = password;
            this.mFullName = fullname;
        }

        /**
         * Runs on the AsyncTask thread but only starts a plain thread and returns, so the task
         * finishes right away while the real work continues on that thread.
         */
        public Boolean doInBackground(Void... params) {
            flag_response = false;
            new Thread
                    (new Runnable() {
                        public void run() {
                            // The reachability check comes first so that no request is queued when
                            // the server does not answer 200.
                            if (isKolibriAvailable() == true) {
                                try {
                                    signUp(UserLoginTask.this.mEmail, UserLoginTask.this.mPassword,UserLoginTask.this.mFullName);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // wait for the request callback, stop if the activity was stopped
                                while (flag_response == false) {
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // started is cleared in onStop and set again in onStart.
                                    if (!started) return;
                                }
                                flag_response = false;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // On an unreachable server the task is cleared at once so the
                                // button works again, and code 2 restores the form and shows the
                                // error toast.
                                mAuthTask = null;
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }).start();
            // The value does not reflect the sign-up result, which arrives later through handler.
            return Boolean.valueOf(true);
        }

        /**
         * Left empty because nothing is known yet when the task ends; the callbacks update the
         * screen instead.
         */
        public void onPostExecute(Boolean auth) {

        }

        /**
         * Resets state as a failed attempt does: the task is cleared so the button works, and the
         * form is shown again.
         */
        public void onCancelled() {
            ActivitySignUp.this.mAuthTask = null;
            ActivitySignUp.this.showProgress(false);
        }
    }
}
