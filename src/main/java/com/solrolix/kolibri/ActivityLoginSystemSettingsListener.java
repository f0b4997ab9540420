package com.solrolix.kolibri;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies the first system-settings item into fields and preferences, including its _etag.
 */
public final class ActivityLoginSystemSettingsListener implements Response.Listener<JSONObject> {
    public final ActivityLogin this$0;

    public ActivityLoginSystemSettingsListener(ActivityLogin activityLogin) {
        this.this$0 = activityLogin;
    }

    @Override
    public final void onResponse(JSONObject response) {
        response.toString();
        try {
            // If "_items" is empty or a field is missing, this throws. Fields set before the
            // failure keep their new values, but nothing is committed.
            JSONObject item = response.getJSONArray("_items").getJSONObject(0);
            this.this$0.country = item.getString("country");
            this.this$0.system_setting_Id = item.getString("id");
            this.this$0.currency = item.getString("currency");
            this.this$0.language = item.getString("language");
            this.this$0.test_units = item.getString("test_units");
            this.this$0.edik.putString("_etag_system_setting_Id", item.getString("_etag"));
            this.this$0.edik.putString("country", this.this$0.country);
            this.this$0.edik.putString("currency", this.this$0.currency);
            this.this$0.edik.putString("system_setting_Id", this.this$0.system_setting_Id);
            this.this$0.edik.putString("language", this.this$0.language);
            this.this$0.edik.putString("test_units", this.this$0.test_units);
            // commit() writes synchronously, so the values are on disk before flag_response is
            // set.
            this.this$0.edik.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.this$0.flag_response = true;
    }
}
