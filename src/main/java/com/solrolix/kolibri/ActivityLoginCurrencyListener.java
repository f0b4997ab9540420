/*
 * Reads the currency list from the reply and stores the "cny" and "eur" rates as strings in the
 * activity's preferences editor, committing both together. A currency missing from the list is
 * saved as "1.0". The response flag is set even when parsing fails, and in that case nothing is
 * committed.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginCurrencyListener implements Response.Listener<JSONObject> {
    public final ActivityLogin activity;

    public ActivityLoginCurrencyListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onResponse(JSONObject response) {
        response.toString();
        try {
            JSONArray items = response.getJSONArray("_items");
            String rateCny = "1.0";
            String rateEur = "1.0";
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.get(i);
                String name = item.getString("name");
                // 0 = "cny", 1 = "eur", -1 = any other currency
                int currencyIndex = -1;
                // The hash test only narrows the name; equals makes the final match, so a
                // different name with the same hash stays -1.
                int hashCode = name.hashCode();
                if (hashCode != 98670) {
                    if (hashCode == 100802 && name.equals("eur")) {
                        currencyIndex = 1;
                    }
                } else if (name.equals("cny")) {
                    currencyIndex = 0;
                }
                if (currencyIndex == 0) {
                    // If a name appears twice, the later item's rate wins. Example:
                    // [{"name":"eur","rates":"7.9"}] saves rate_cny "1.0" and rate_eur "7.9".
                    rateCny = item.getString("rates");
                } else if (currencyIndex == 1) {
                    rateEur = item.getString("rates");
                }
            }
            this.activity.edik.putString("rate_cny", rateCny);
            this.activity.edik.putString("rate_eur", rateEur);
            this.activity.edik.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.activity.flag_response = true;
    }
}
