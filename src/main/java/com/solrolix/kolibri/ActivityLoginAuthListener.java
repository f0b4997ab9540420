/*
 * Handles a login reply. It copies the token, status, user id, user type and etag into the
 * activity. When all of them parse and the status is "OK", it records the login in the remembered
 * list and saves the session and credentials to preferences "l" with offline cleared. Otherwise it
 * resets the login state and signals the handler with message 567. The response flag is set on
 * both paths.
 */
package com.solrolix.kolibri;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/* compiled from: ActivityLogin.java */
public final class ActivityLoginAuthListener implements Response.Listener {
    public final ActivityLogin activity;
    public final String email;
    public final String password;

    public ActivityLoginAuthListener(ActivityLogin activity, String login, String password) {

        this.activity = activity;
        this.email = login;
        this.password = password;
    }

    public final void onResponse(Object o) {
        JSONObject response = (JSONObject) o;
        response.toString();
        boolean parsed = true;
        try {
            this.activity.token = response.get("token").toString();
            this.activity._status = response.get("_status").toString();
            this.activity.user_id = response.get("user_id").toString();
            this.activity.user_type = response.getInt("user_type");
            this.activity._etag = response.get("_etag").toString();
            response.get("token").toString();
            response.get("_status").toString();
            response.get("user_id").toString();
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = false;
        }
        boolean ext = false;
        // A parse failure can leave _status holding a value from an earlier reply, so the parsed
        // flag must be checked as well.
        if (parsed && this.activity._status.equals("OK")) {
            this.activity.flagAutorize = true;
            this.activity.mAuthTask = null;
            for (int i = 0; i < this.activity.emails.length; i++) {
                if (this.email.equals(this.activity.emails[i])) {
                    ext = true;
                }
            }
            // The remembered list has a fixed length: a login not yet in it takes slot 0,
            // replacing whatever was there.
            if (!ext) {
                this.activity.emails[0] = this.email;
            }


            // Every entry is followed by a bar; for example, {"u1", "u2"} gives "u1|u2|".
            String userlgnlist = TextUtils.join("|", this.activity.emails) + "|";

            SharedPreferences.Editor sPeditor = this.activity.getSharedPreferences("l", 0).edit();
            sPeditor.putString("token", this.activity.token);
            sPeditor.putString("user_id", this.activity.user_id);
            sPeditor.putInt("user_type", this.activity.user_type);
            sPeditor.putString("_etag", this.activity._etag);
            sPeditor.putString("pwd", this.password);
            sPeditor.putString("lgn", this.email);

            sPeditor.putString("lgnlist", userlgnlist);

            sPeditor.putBoolean("offline", false);
            sPeditor.putString("_status", this.activity._status);
            // apply writes asynchronously, unlike the commit calls used elsewhere in these
            // listeners.
            sPeditor.apply();
            this.activity.flag_response = true;

        } else {
            this.activity.mAuthTask = null;
            this.activity.flagAutorize = false;
            this.activity.h.sendEmptyMessage(567);
            this.activity.mPasswordView.requestFocus();
            this.activity.flag_response = true;
        }

    }
}
