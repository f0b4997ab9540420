/*
 * Reads the first settings record of the reply into the activity's country, id, currency, language
 * and test_units fields and stores them, with the record's _etag, through edik. flag_response is
 * set afterwards in every case.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginSystemSettingsListener implements Response.Listener<JSONObject> {
    public final ActivityLogin activity;

    public ActivityLoginSystemSettingsListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onResponse(JSONObject response) {
        response.toString();
        try {
            // An empty _items array or any missing key throws JSONException; fields assigned
            // before it stay set on the activity, but nothing is committed. For example, a missing
            // language leaves country, id and currency updated.
            JSONObject item = response.getJSONArray("_items").getJSONObject(0);
            this.activity.country = item.getString("country");
            this.activity.system_setting_Id = item.getString("id");
            this.activity.currency = item.getString("currency");
            this.activity.language = item.getString("language");
            this.activity.test_units = item.getString("test_units");
            this.activity.edik.putString("_etag_system_setting_Id", item.getString("_etag"));
            this.activity.edik.putString("country", this.activity.country);
            this.activity.edik.putString("currency", this.activity.currency);
            this.activity.edik.putString("system_setting_Id", this.activity.system_setting_Id);
            this.activity.edik.putString("language", this.activity.language);
            this.activity.edik.putString("test_units", this.activity.test_units);
            this.activity.edik.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.activity.flag_response = true;
    }
}
