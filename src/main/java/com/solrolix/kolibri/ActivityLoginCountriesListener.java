/*
 * Keeps the countries list from the reply in the app-wide KolibriApp.countries field and writes
 * its JSON text, serialized as a String, to countries.data. That file is then passed to the shared
 * crypto helper for encryption. Failures are only logged, and the response flag is set in every
 * case.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginCountriesListener implements Response.Listener<JSONObject> {
    public final ActivityLogin activity;

    public ActivityLoginCountriesListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onResponse(JSONObject response) {
        response.toString();
        try {
            // On a JSONException the static field keeps whatever it held before, and that value is
            // what gets written below.
            KolibriApp.countries = response.getJSONArray("_items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new File(this.activity.context.getFilesDir(), "").mkdir();
        File file = new File(this.activity.context.getFilesDir(), "countries.data");
        if (file.exists()) {
            file.delete();
        }
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(KolibriApp.countries.toString());
            objectOutputStream.close();
            KolibriApp.cryptoUtils.encryptFile(file, this.activity.context);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
            file.delete();
        }
        this.activity.flag_response = true;
    }
}
