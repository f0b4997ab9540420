package com.solrolix.kolibri;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Volley success listener that only raises the given ActivityStaff's result flag, which the delete
 * thread waits on; the response body is ignored.
 */
public final class ActivityStaffDeleteResultListener
implements Response.Listener<JSONObject> {
    public final ActivityStaff activity;

    public ActivityStaffDeleteResultListener(ActivityStaff activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.result = true;
    }
}
