package com.solrolix.kolibri;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Volley success listener that only raises the given ActivityStaff's result flag, which the delete
 * thread waits on; the response body is ignored.
 */
public final class ActivityStaff$6
implements Response.Listener<JSONObject> {
    public final ActivityStaff activity;

    public ActivityStaff$6(ActivityStaff activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.result = true;
    }
}
