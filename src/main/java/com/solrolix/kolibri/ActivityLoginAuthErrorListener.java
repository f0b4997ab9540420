package com.solrolix.kolibri;

import android.content.Intent;
import android.util.Log;

import androidx.core.graphics.CanvasKt$$ExternalSyntheticOutline0;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/* compiled from: ActivityLogin.java */
public final class ActivityLoginAuthErrorListener implements Response.ErrorListener {
    public final ActivityLogin this$0;
    public final String val$l;

    public ActivityLoginAuthErrorListener(ActivityLogin this$0, String str) {

        this.this$0 = this$0;
        this.val$l = str;
    }

    public final void onErrorResponse(VolleyError error) {


        Log.e("VOLLEY", error.toString());

        ActivityLogin activityLogin = this.this$0;
        activityLogin.mAuthTask = null;
        activityLogin.flagAutorize = false;
        this.this$0.h.sendEmptyMessage(567);
        this.this$0.mPasswordView.requestFocus();
        this.this$0.showProgress(false);
        if (error.networkResponse != null && error.networkResponse.data != null) {
            NetworkResponse networkResponse = error.networkResponse;
            int statusCode = networkResponse.statusCode;
            if (statusCode == 422) {
                CanvasKt$$ExternalSyntheticOutline0.m(networkResponse.data, "message");
            } else if (statusCode == 502 && this.val$l.equals(this.this$0.getSharedPreferences("l", 0).getString("lgn", ""))) {

                // Server unavailable: continue offline with the account last used on this device
                this.this$0.getSharedPreferences("l", 0).edit().putBoolean("offline", true).commit();
                this.this$0.flag_response = true;
                switch (this.this$0.sharedPreferences.getInt("user_type", 0)) {
                    case 2:
                        if (this.this$0.sharedPreferences.getInt("sex", 0) == 3) {
                            Intent intent = new Intent(this.this$0, ActivityMedicalCard.class);
                            intent.putExtra("pat_id", this.this$0.patId);
                            this.this$0.edik.putInt("pat_id", this.this$0.patId);
                            this.this$0.edik.commit();
                            this.this$0.startActivity(intent);
                            this.this$0.finish();
                            break;
                        } else {
                            this.this$0.startActivity(new Intent(this.this$0, ActivityMainMenu.class));
                            this.this$0.finish();
                            break;
                        }
                    case 3:

                        this.this$0.startActivity(new Intent(this.this$0, ActivityMainMenuDoc.class));
                        this.this$0.finish();
                        break;
                    case 4:
                        this.this$0.startActivity(new Intent(this.this$0, ActivityMainMenuDoc.class));
                        this.this$0.finish();
                        break;
                    default:
                        this.this$0.h.sendEmptyMessage(13);
                        break;
                }
            }
        }
        this.this$0.flagAutorize = false;
        this.this$0.flag_response = true;
    }
}
