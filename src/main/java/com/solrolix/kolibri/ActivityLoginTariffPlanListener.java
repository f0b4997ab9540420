/*
 * Copies the first tariff record of the reply and its nested plan through edik: bonus counts, days
 * left, three prices, the plan name and the activation date. Every value is read before any put,
 * so a missing key or an empty _items throws JSONException and leaves the stored values unchanged.
 * flag_response is set on the activity either way.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginTariffPlanListener implements Response.Listener<JSONObject> {
    public final ActivityLogin activity;

    public ActivityLoginTariffPlanListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onResponse(JSONObject response) {
        response.toString();
        try {
            JSONObject item = response.getJSONArray("_items").getJSONObject(0);
            JSONObject plan = item.getJSONObject("plan");
            // getInt also accepts numeric strings, but a JSON null here throws.
            int daysLeft = item.getInt("days_left");
            int bonusMeasurement = item.getInt("bonus_measurement");
            int bonusPatient = item.getInt("bonus_patient");
            int bonusStaff = item.getInt("bonus_staff");
            // JSONObject.NULL equals null, so JSON nulls fall back to "0.0"
            String testPrice = !plan.get("test_price").equals(null) ? plan.getString("test_price") : "0.0";
            String patientPrice = !plan.get("price_per_self_patient").equals(null) ? plan.getString("price_per_self_patient") : "0.0";
            String staffPrice = !plan.get("price_per_staff").equals(null) ? plan.getString("price_per_staff") : "0.0";
            String activationDate = item.getString("activation_date");
            String planName = plan.getString("name");
            this.activity.edik.putInt("bonus_measurement", bonusMeasurement);
            this.activity.edik.putInt("bonus_patient", bonusPatient);
            this.activity.edik.putInt("bonus_staff", bonusStaff);
            this.activity.edik.putInt("days_left", daysLeft);
            // Prices are stored under new names: test_price becomes cost_per_test,
            // price_per_self_patient becomes cost_per_patient, and price_per_staff becomes
            // cost_per_staff. For example, test_price null and price_per_self_patient 2.5 are
            // stored as "0.0" and "2.5".
            this.activity.edik.putString("cost_per_test", testPrice);
            this.activity.edik.putString("cost_per_patient", patientPrice);
            this.activity.edik.putString("cost_per_staff", staffPrice);
            this.activity.edik.putString("plan_name", planName);
            this.activity.edik.putString("activation_date", activationDate);
            this.activity.edik.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.activity.flag_response = true;
    }
}
