/*
 * Turns the patient list in a reply into a map keyed by patient id and saves it, serialized, to
 * patients.data, which is then passed to the shared crypto helper. Each entry holds the patient's
 * fields as strings plus a lastsync time under "data", a lastsync Timestamp under "sync", and an
 * empty "history" map. For a user of type 2, the last patient id read is also stored as the self
 * patient. Failures are only logged, and the response flag is set in every case.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginPatientsListener implements Response.Listener {
    public final ActivityLogin activity;
    public ActivityLoginPatientsListener(ActivityLogin activity) { this.activity = activity;}

    public final void onResponse(Object object) {
        LinkedHashMap<String, String> dataArr;
        JSONObject jsonObj = (JSONObject) object;
        jsonObj.toString();

        try{
            LinkedHashMap<Integer, LinkedHashMap<String, Object>> mainData = new LinkedHashMap<Integer, LinkedHashMap<String, Object>>();
            LinkedHashMap<String, Object> dataMetaData = new LinkedHashMap<String, Object>();
            dataArr = new LinkedHashMap<String, String>();
            // Each entry gets its own empty history and sync maps.
            LinkedHashMap<String, Object> latestSync = new LinkedHashMap<String, Object>();
            LinkedHashMap<String, Object> syncMetaData = new LinkedHashMap<String, Object>();
            JSONArray pats = jsonObj.getJSONArray("_items");
            for (int t=0;t<pats.length();t++){
                JSONObject pat = pats.getJSONObject(t);
                Iterator<?> keys = pat.keys();
                while(keys.hasNext() ) {
                    String key = keys.next().toString();
                    if (key.equals("_id")) {
                        // The map key comes from activity.patId, so an item without "_id" is filed
                        // under the id left from the item before it.
                        activity.patId = pat.getInt(key);
                    }
                    // Android's getString turns numbers and nested values into their text, so
                    // every field is stored as a String; for example, {"_id":7} stores "7" and
                    // sets patId to 7.
                    dataArr.put(key, pat.getString(key));
                }
                dataArr.put("lastsync",new Timestamp(new java.util.Date().getTime()).toString());
                dataMetaData.put("data", dataArr);
                syncMetaData.put("lastsync",new Timestamp(new java.util.Date().getTime()));
                dataMetaData.put("sync", syncMetaData);
                dataMetaData.put("history", latestSync);
                mainData.put(activity.patId, dataMetaData);
                // Fresh maps are created for the next item; reusing these would change the entry
                // just put into mainData.
                dataArr = new LinkedHashMap<String, String>();
                dataMetaData = new LinkedHashMap<String, Object>();
                latestSync = new LinkedHashMap<String, Object>();
                syncMetaData = new LinkedHashMap<String, Object>();
            }
            // After the loop, patId holds the last item's id, and that is the value stored here.
            if (activity.user_type == 2) {
                activity.sharedPreferences.edit().putInt("selfpatient", activity.patId).commit();
            }
            new File(activity.context.getFilesDir(), "").mkdir();
            final File storefile = new File(activity.context.getFilesDir(), "patients.data");
            if (storefile.exists()) {
                storefile.delete();
            }
            try {
                ObjectOutputStream ostream = new ObjectOutputStream(new FileOutputStream(storefile));
                ostream.writeObject(mainData);
                ostream.close();
                KolibriApp.cryptoUtils.encryptFile(storefile, activity.context);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                storefile.delete();
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        activity.flag_response = true;
    }

}
