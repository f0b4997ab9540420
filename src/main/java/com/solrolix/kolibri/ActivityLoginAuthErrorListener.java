/*
 * Handles a failed login request. It clears the pending task and the authorized flag, signals the
 * activity's handler with message 567, focuses the password field and hides the progress view. On
 * a 502 reply, when the typed login and password match the ones last stored in preferences "l", it
 * marks the app offline and opens the screen that matches the stored user type. Every path ends
 * with the response flag set.
 */
package com.solrolix.kolibri;

import android.content.Intent;
import android.util.Log;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/* compiled from: ActivityLogin.java */
public final class ActivityLoginAuthErrorListener implements Response.ErrorListener {
    public final ActivityLogin activity;
    /**
     * These are the credentials typed for this attempt; they are compared with the stored ones
     * only on a 502 reply.
     */
    public final String email;
    public final String password;

    public ActivityLoginAuthErrorListener(ActivityLogin activity, String str, String password) {

        this.activity = activity;
        this.email = str;
        this.password = password;
    }

    public final void onErrorResponse(VolleyError error) {


        Log.e("VOLLEY", error.toString());

        ActivityLogin activityLogin = this.activity;
        activityLogin.mAuthTask = null;
        activityLogin.flagAutorize = false;
        this.activity.h.sendEmptyMessage(567);
        this.activity.mPasswordView.requestFocus();
        this.activity.showProgress(false);
        // Without a reply body, such as on a timeout, only the reset above happens.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            NetworkResponse networkResponse = error.networkResponse;
            int statusCode = networkResponse.statusCode;
            if (statusCode == 422) {
                ActivityLogin.trimMessage(new String(networkResponse.data), "message");
            } else if (statusCode == 502 && this.email.equals(this.activity.getSharedPreferences("l", 0).getString("lgn", ""))
                    && this.password.equals(this.activity.getSharedPreferences("l", 0).getString("pwd", ""))) {

                // Server unavailable: continue offline with the account last used on this device,
                // when its login and password were entered
                this.activity.getSharedPreferences("l", 0).edit().putBoolean("offline", true).commit();
                this.activity.flag_response = true;
                // The user type is read through the activity's sharedPreferences field, not
                // through a fresh lookup of "l". Example: type 2 with sex 3 opens the medical card
                // for patId, type 3 the doctor menu, and type 4 the patient list.
                switch (this.activity.sharedPreferences.getInt("user_type", 0)) {
                    case 2:
                        if (this.activity.sharedPreferences.getInt("sex", 0) == 3) {
                            Intent intent = new Intent(this.activity, ActivityMedicalCard.class);
                            intent.putExtra("pat_id", this.activity.patId);
                            // The patient id is also saved through the activity's editor, so it
                            // outlives this intent.
                            this.activity.edik.putInt("pat_id", this.activity.patId);
                            this.activity.edik.commit();
                            this.activity.startActivity(intent);
                            this.activity.finish();
                            break;
                        } else {
                            this.activity.startActivity(new Intent(this.activity, ActivityMainMenu.class));
                            this.activity.finish();
                            break;
                        }
                    case 3:

                        this.activity.startActivity(new Intent(this.activity, ActivityMainMenuDoc.class));
                        this.activity.finish();
                        break;
                    case 4:
                        this.activity.startActivity(new Intent(this.activity, ActivityPatientList.class));
                        this.activity.finish();
                        break;
                    default:
                        // Any other stored type, including 0 when none was saved, opens no screen
                        // and only sends message 13 to the handler.
                        this.activity.h.sendEmptyMessage(13);
                        break;
                }
            }
        }
        this.activity.flagAutorize = false;
        this.activity.flag_response = true;
    }
}
