/*
 * Lets a user request a password reset for an email address and reports the outcome on screen. The
 * reset button validates the input, shows the progress view and starts a PasswordResetTask. That
 * task's worker thread first probes the server over HTTPS and then queues a Volley POST built by
 * resetPassword. The Volley listeners and the worker thread report back by sending message codes
 * to mHandler, which shows toasts or returns to the login screen. mAuthTask marks a reset in
 * progress, flag_response tells the worker that a response arrived, and started lets the worker
 * stop waiting once the activity is stopped.
 */
package com.solrolix.kolibri;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgotPassword extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public Context context;
    public View email_login_form;
    public PasswordResetRequest jsObjRequest;
    public EditText mEmailView;
    public Handler mHandler;
    public View mProgressView;
    public ProgressBar progressBar;
    public RequestQueue requestQueue;
    /**
     * Non-null while a reset is in progress. The button ignores clicks until a response listener,
     * the unreachable-server path or onCancelled sets it back to null.
     */
    public PasswordResetTask mAuthTask = null;
    public int user_type = 66;
    /**
     * Volatile because it is written by onStart and onStop on the main thread and read by the
     * polling worker thread.
     */
    public volatile boolean started = true;
    /**
     * Set by the success listener on the main thread and polled by the worker thread, hence
     * volatile.
     */
    public volatile boolean flag_response = false;
    /**
     * Holds the last "_status" value from a successful response; it is empty before any response.
     */
    public volatile String _status = "";
    public TextView ver;

    @Override // android.app.LoaderManager.LoaderCallbacks
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns the string stored under key in the JSON text, or null when the text does not parse
     * or the key is absent, because getString throws JSONException for a missing key. For example,
     * a body with "message":"Bad input" and key "message" yields "Bad input".
     */
    public static String trimMessage(String json, String key) {
        try {
            JSONObject jSONObject = new JSONObject(json);
            String trimmedString = jSONObject.getString(key);
            return trimmedString;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens an HTTPS connection to KolibriApp.domain with a 10-second connect timeout and reports
     * whether the server answered. Any URL or I/O failure yields false. Because it does network
     * I/O it must run off the main thread, as it does in the worker started by PasswordResetTask.
     */
    public boolean isKolibriAvailable() {
        try {
            URL myUrl = new URL(KolibriApp.domain);
            HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000);
            connection.connect();
            // Any status other than 200, including a redirect, counts as unavailable.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return false;
            }
            Boolean flag = new Boolean(true);
            connection.disconnect();
            return flag;
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return false;
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, (Class<?>) ActivityLogin.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled. On an empty result, or a first result other than 0
        // (PackageManager.PERMISSION_GRANTED), the user is sent to ActivityPermission and this
        // activity finishes.
        switch (requestCode) {
            default:
                return;
            case 0:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Intent intent = new Intent(this, (Class<?>) ActivityPermission.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);
        this.ver = (TextView) findViewById(R.id.ver);
        Button button = (Button) findViewById(R.id.settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent intent = new Intent(ActivityForgotPassword.this, (Class<?>) ActivitySettings.class);
                intent.putExtra("stflg", 3);
                ActivityForgotPassword.this.startActivity(intent);
                ActivityForgotPassword.this.finish();
            }
        });
        this.context = getApplicationContext();
        this.progressBar = (ProgressBar) findViewById(R.id.login_progress);
        TextView connected = (TextView) findViewById(R.id.signin);
        connected.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                Intent intent = new Intent(ActivityForgotPassword.this, (Class<?>) ActivityLogin.class);
                ActivityForgotPassword.this.startActivity(intent);
                ActivityForgotPassword.this.finish();
            }
        });
        ColorStateList colorStateList = ColorStateList.valueOf(getColor(R.color.buttonPressedG));
        this.progressBar.setProgressTintList(colorStateList);
        this.email_login_form = findViewById(R.id.email_login_form);
        // Created on the main thread, so messages are handled there and may touch views and show
        // toasts. Code 2 hides the progress view and shows the generic error toast. Code 13
        // reports that the reset was sent and returns to login, and 401 reports an unknown user.
        // Any other code does nothing.
        this.mHandler = new Handler() {
            @Override // android.os.Handler
            public final void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 2:
                        ActivityForgotPassword.this.showProgress(false);
                        Toast.makeText(ActivityForgotPassword.this, ActivityForgotPassword.this.context.getString(R.string.error_toast), Toast.LENGTH_SHORT).show();
                        return;
                    case 13:
                        Toast.makeText(ActivityForgotPassword.this, ActivityForgotPassword.this.context.getString(R.string.RESET_SEND), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ActivityForgotPassword.this, (Class<?>) ActivityLogin.class);
                        ActivityForgotPassword.this.startActivity(intent);
                        ActivityForgotPassword.this.finish();
                        return;
                    case 401:
                        Toast.makeText(ActivityForgotPassword.this, ActivityForgotPassword.this.context.getString(R.string.NO_SUCH_USER), Toast.LENGTH_LONG).show();
                        return;
                    default:
                        return;
                }
            }
        };
        this.mEmailView = (EditText) findViewById(R.id.email);
        new BasicNetwork(new HurlStack());
        this.requestQueue = Volley.newRequestQueue(this);
        this.requestQueue.start();
        this.ver.setText("Ver " + getResources().getString(R.string.ver));
        ((Button) findViewById(R.id.reset_password_button)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The first check uses ActivityLogin's formatting and validation; an address that
                // fails it only gets a short toast.
                String firstEmail = ActivityLogin.formatEmail(ActivityForgotPassword.this.mEmailView.getText().toString());
                if (ActivityLogin.isValidEmail(firstEmail)) {
                    // A click while a reset is already in progress is ignored.
                    if (ActivityForgotPassword.this.mAuthTask == null) {
                        ActivityForgotPassword.this.mEmailView.setError(null);
                        String email = ActivityLogin.formatEmail(ActivityForgotPassword.this.mEmailView.getText().toString());
                        boolean cancel = false;
                        View focusView = null;
                        // The second check runs on the same formatted text. Empty input, or input
                        // without "@", marks the field with an error and focuses it instead of
                        // starting a task.
                        if (TextUtils.isEmpty(email)) {
                            ActivityForgotPassword.this.mEmailView.setError(ActivityForgotPassword.this.getString(R.string.ALL_REQUIRED));
                            View focusView2 = ActivityForgotPassword.this.mEmailView;
                            cancel = true;
                            focusView = focusView2;
                        } else if (!ActivityForgotPassword.isEmailValid(email)) {
                            ActivityForgotPassword.this.mEmailView.setError(ActivityForgotPassword.this.getString(R.string.VALIDATION_EMAIL));
                            View focusView3 = ActivityForgotPassword.this.mEmailView;
                            cancel = true;
                            focusView = focusView3;
                        }
                        if (cancel) {
                            focusView.requestFocus();
                            return;
                        }
                        // Hides the form before the task starts, so progress stays visible while
                        // the worker thread runs.
                        ActivityForgotPassword.this.showProgress(true);
                        ActivityForgotPassword.this.mAuthTask = new PasswordResetTask(email);
                        ActivityForgotPassword.this.mAuthTask.execute((Void) null);
                        return;
                    }
                    return;
                }
                Toast.makeText(ActivityForgotPassword.this.context, ActivityForgotPassword.this.context.getString(R.string.VALIDATION_EMAIL), Toast.LENGTH_SHORT).show();
            }
        });
        this.mProgressView = findViewById(R.id.login_progress);
    }

    /**
     * Only checks for an "@" character: "a@" passes and "ab" fails.
     */
    public static boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * doInBackground only starts a separate worker thread and returns without waiting for the
     * network. The outcome therefore reaches the UI through mHandler, not through onPostExecute.
     */
    public class PasswordResetTask extends AsyncTask<Void, Void, Boolean> {
        public final String mEmail;

        public PasswordResetTask(String email) {
            this.mEmail = email;
        }

        @Override // android.os.AsyncTask
        public Boolean doInBackground(Void... params) {
            // Cleared before the worker starts, so a flag left from an earlier request cannot end
            // this wait early.
            ActivityForgotPassword.this.flag_response = false;
            new Thread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // When the server is unreachable, this thread clears mAuthTask and posts
                    // message 2 without queuing a request.
                    boolean connected = ActivityForgotPassword.this.isKolibriAvailable();
                    if (!connected) {
                        ActivityForgotPassword.this.mAuthTask = null;
                        ActivityForgotPassword.this.mHandler.sendEmptyMessage(2);
                    }
                    if (connected) {
                        try {
                            // resetPassword only queues the request; an IOException from it is
                            // logged, and the thread still goes on to wait.
                            PasswordResetTask.this.getOuterActivity().resetPassword(PasswordResetTask.this.mEmail);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Polls every 20 ms until the success listener sets flag_response or the
                        // activity stops. The error listener does not set the flag, so after an
                        // error response this loop ends only when onStop clears started.
                        while (!ActivityForgotPassword.this.flag_response) {
                            try {
                                Thread.sleep(20L);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            if (!ActivityForgotPassword.this.started) {
                                return;
                            }
                        }
                        // Clears the flag after a response, so the next wait starts from false.
                        ActivityForgotPassword.this.flag_response = false;
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }).start();
            // This value is always true and does not reflect the reset outcome.
            return true;
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(Boolean success) {
        }

        @Override // android.os.AsyncTask
        public void onCancelled() {
            // Clears the in-progress marker and restores the form so another reset can be tried.
            ActivityForgotPassword.this.mAuthTask = null;
            ActivityForgotPassword.this.showProgress(false);
        }

        final ActivityForgotPassword getOuterActivity() {
            return ActivityForgotPassword.this;
        }
    }

    /**
     * Builds the body {"username": _username} and queues a PasswordResetRequest POST to the
     * password-reset path with caching off and the app's retry policy. Volley delivers both
     * listeners on the main thread. If onDestroy has already released the queue, the request is
     * dropped and no listener fires.
     */
    public void resetPassword(String _username) throws IOException {
        String url = KolibriApp.domain + "/api/password-reset";
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("username", _username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = jSONObject.toString();
        this.jsObjRequest = new PasswordResetRequest(url, new Response.Listener<JSONObject>() {
            @Override // com.android.volley.Response.Listener
            public void onResponse(JSONObject jSONObject2) {
                String jsonString = jSONObject2.toString();
                // Any successful response posts message 13, whatever its status. mAuthTask is
                // cleared only when "_status" is absent or equals "OK".
                boolean containsKey = jSONObject2.has("_status");
                if (containsKey) {
                    ActivityForgotPassword.this._status = jSONObject2.optString("_status");
                    if (ActivityForgotPassword.this._status.equals("OK")) {
                        ActivityForgotPassword.this.mAuthTask = null;
                    }
                } else {
                    ActivityForgotPassword.this.mAuthTask = null;
                }
                // Setting the flag releases the worker thread's polling loop.
                ActivityForgotPassword.this.flag_response = true;
                ActivityForgotPassword.this.mHandler.sendEmptyMessage(13);
            }
        }, new Response.ErrorListener() {
            @Override // com.android.volley.Response.ErrorListener
            public void onErrorResponse(VolleyError error) {
                String trimmedMessage;
                Log.e("VOLLEY", error.toString());
                ActivityForgotPassword.this.mAuthTask = null;
                ActivityForgotPassword.this.showProgress(false);
                // Only errors that carry a response body are mapped to messages. A timeout or
                // connection failure without a response just logs the error and hides progress, as
                // done above.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    switch (error.networkResponse.statusCode) {
                        case 400:
                            ActivityForgotPassword.this.mHandler.sendEmptyMessage(2);
                            return;
                        case 401:
                            ActivityForgotPassword.this.mHandler.sendEmptyMessage(401);
                            return;
                        case 406:
                            ActivityForgotPassword.this.mHandler.sendEmptyMessage(2);
                            return;
                        case 409:
                            // Message 409 reaches mHandler's default branch, which does nothing.
                            ActivityForgotPassword.this.mHandler.sendEmptyMessage(409);
                            return;
                        case 422:
                            // Decodes the body with the platform default charset and shows its
                            // "message" field as a long toast; without that field, the generic
                            // error message is sent instead.
                            trimmedMessage = ActivityForgotPassword.trimMessage(new String(error.networkResponse.data), "message");
                            if (trimmedMessage != null) {
                                Toast.makeText(ActivityForgotPassword.this, trimmedMessage, Toast.LENGTH_LONG).show();
                            } else {
                                ActivityForgotPassword.this.mHandler.sendEmptyMessage(2);
                            }
                            return;
                        case 500:
                            ActivityForgotPassword.this.mHandler.sendEmptyMessage(2);
                            return;
                        case 502:
                            ActivityForgotPassword.this.mHandler.sendEmptyMessage(2);
                            return;
                        // Any other status code gets nothing beyond the hidden progress view.
                        default:
                            return;
                    }
                }
            }
        }, requestBody);
        this.jsObjRequest.setShouldCache(false);
        this.jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
        RequestQueue queue = this.requestQueue;
        if (queue != null) {
            queue.add(this.jsObjRequest);
        }
    }

    @TargetApi(13)
    public final void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.email_login_form.setVisibility(show ? 8 : 0);
        this.email_login_form.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                ActivityForgotPassword.this.email_login_form.setVisibility(show ? 8 : 0);
            }
        });
        this.mProgressView.setVisibility(show ? 0 : 8);
        this.mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                ActivityForgotPassword.this.mProgressView.setVisibility(show ? 0 : 8);
            }
        });
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the device owner's profile data rows whose mimetype is the email item type,
        // primary address first. PROJECTION puts data1, the address column, at index 0.
        return new CursorLoader(this, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), ProfileQuery.PROJECTION, "mimetype = ?", new String[]{"vnd.android.cursor.item/email_v2"}, "is_primary DESC");
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Collects column 0 of each row into a list. On an empty cursor, isAfterLast is already
        // true after moveToFirst, so the loop is skipped.
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing started lets a waiting worker thread return.
        this.started = false;
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Releases the queue; after this, resetPassword finds it null and adds nothing.
        this.requestQueue.getCache().clear();
        this.requestQueue.stop();
        this.requestQueue = null;
        this.jsObjRequest = null;
    }

    public interface ProfileQuery {
        public static final String[] PROJECTION = {"data1", "is_primary"};
    }
}
