package com.solrolix.kolibri;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/* compiled from: ActivityLogin.java */
public final class ActivityLoginAuthListener implements Response.Listener {
    public final ActivityLogin this$0;
    public final String val$l;
    public final String val$p;

    public ActivityLoginAuthListener(ActivityLogin this$0, String login, String password) {

        this.this$0 = this$0;
        this.val$l = login;
        this.val$p = password;
    }

    public final void onResponse(Object o) {
        JSONObject response = (JSONObject) o;
        response.toString();
        boolean parsed = true;
        try {
            this.this$0.token = response.get("token").toString();
            this.this$0._status = response.get("_status").toString();
            this.this$0.user_id = response.get("user_id").toString();
            this.this$0.user_type = response.getInt("user_type");
            this.this$0._etag = response.get("_etag").toString();
            response.get("token").toString();
            response.get("_status").toString();
            response.get("user_id").toString();
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = false;
        }
        boolean ext = false;
        if (parsed && this.this$0._status.equals("OK")) {
            this.this$0.flagAutorize = true;
            this.this$0.mAuthTask = null;
            for (int i = 0; i < this.this$0.emails.length; i++) {
                if (this.val$l.equals(this.this$0.emails[i])) {
                    ext = true;
                }
            }
            if (!ext) {
                this.this$0.emails[0] = this.val$l;
            }


            String userlgnlist = TextUtils.join("|", this.this$0.emails) + "|";

            SharedPreferences.Editor sPeditor = this.this$0.getSharedPreferences("l", 0).edit();
            sPeditor.putString("token", this.this$0.token);
            sPeditor.putString("user_id", this.this$0.user_id);
            sPeditor.putInt("user_type", this.this$0.user_type);
            sPeditor.putString("_etag", this.this$0._etag);
            sPeditor.putString("pwd", this.val$p);
            sPeditor.putString("lgn", this.val$l);

            sPeditor.putString("lgnlist", userlgnlist);

            sPeditor.putBoolean("offline", false);
            sPeditor.putString("_status", this.this$0._status);
            sPeditor.apply();
            this.this$0.flag_response = true;

        } else {
            this.this$0.mAuthTask = null;
            this.this$0.flagAutorize = false;
            this.this$0.h.sendEmptyMessage(567);
            this.this$0.mPasswordView.requestFocus();
            this.this$0.flag_response = true;
        }

    }
}
