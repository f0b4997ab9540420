/*
 * Saves the first record of the additional-info reply to disk. It checks that seven fields are
 * present, then writes the record's JSON text as a serialized String to doc.data in the app's
 * files directory. That file is then passed to the shared crypto helper's encryptFile. Any parse
 * or write failure is only logged, and the activity's response flag is set either way.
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

public final class ActivityLoginAdditionalInfoListener implements Response.Listener<JSONObject> {
    public final ActivityLogin activity;

    public ActivityLoginAdditionalInfoListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override
    public final void onResponse(JSONObject response) {
        response.toString();
        try {
            // An empty or missing _items array throws JSONException here, which skips every write
            // below.
            JSONObject item = response.getJSONArray("_items").getJSONObject(0);
            // each getString throws if the field is missing
            item.getString("clinic_address");
            item.getString("clinic_name");
            item.getString("clinic_phone");
            item.getString("doctor_category");
            item.getString("doctor_phone");
            item.getString("doctor_science_degree");
            item.getString("doctor_specialization");
            new File(this.activity.context.getFilesDir(), "").mkdir();
            File file = new File(this.activity.context.getFilesDir(), "doc.data");
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    objectOutputStream.writeObject(item.toString());
                    objectOutputStream.close();
                } finally {
                    fileOutputStream.close();
                }
                // Encryption runs only after the write has completed.
                KolibriApp.cryptoUtils.encryptFile(file, this.activity.context);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
                // A file left by a failed write or encryption step is removed rather than kept
                // half done.
                file.delete();
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        // This is set on success and on JSON failure alike, so it marks that the reply was
        // handled, not that doc.data was stored.
        this.activity.flag_response = true;
    }
}
