/*
 * Refreshes the remote patient store in remoteBase.data from a reply. It first reads the current
 * store through the crypto helper. It then builds a new map keyed by patient id, where each entry
 * holds the fields as strings plus a lastsync time, a sync map and a history TreeMap. Patients
 * already in the old store keep their stored history; the new map then replaces the file and is
 * passed to encryptFile. Failures are only logged, and the response flag is set in every case.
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
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityLoginRemotePatientsListener implements Response.Listener {
    public final ActivityLogin activity;
    public ActivityLoginRemotePatientsListener(ActivityLogin activity) { this.activity = activity;}

    public final void onResponse(Object object) {
        LinkedHashMap<String, String> dataArr;
        JSONObject jsonObj = (JSONObject) object;
        jsonObj.toString();

        try{
            // This stays null when no store exists yet, and then no history is carried over.
            LinkedHashMap<Integer, LinkedHashMap<String, Object>> mainMetaData = null;
            final File file = new File(activity.context.getFilesDir(), "remoteBase.data");
            if(file.exists()) {
                // The file must be read here, before it is deleted and rewritten below under the
                // same name.
                mainMetaData = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, activity.context);
            }
            LinkedHashMap<Integer, LinkedHashMap<String, Object>> mainData = new LinkedHashMap<Integer, LinkedHashMap<String, Object>>();
            LinkedHashMap<String, Object> dataMetaData = new LinkedHashMap<String, Object>();
            dataArr = new LinkedHashMap<String, String>();
            TreeMap<String, Object> latestSync = new TreeMap<String, Object>();
            LinkedHashMap<String, Object> syncMetaData = new LinkedHashMap<String, Object>();
            JSONArray pats = jsonObj.getJSONArray("_items");
            for (int t=0;t<pats.length();t++){
                JSONObject pat = pats.getJSONObject(t);
                Iterator<?> keys = pat.keys();
                while(keys.hasNext() ) {
                    String key = keys.next().toString();
                    // Keys come from activity.remoteId, so an item lacking "_id" reuses the id of
                    // the item before it and replaces that entry.
                    if (key.equals("_id")) activity.remoteId = pat.getInt(key);
                    dataArr.put(key, pat.getString(key));
                }
                dataArr.put("lastsync",new Timestamp(new java.util.Date().getTime()).toString());
                dataMetaData.put("data", dataArr);
                syncMetaData.put("lastsync",new Timestamp(new java.util.Date().getTime()));
                dataMetaData.put("sync", syncMetaData);
                // Each new entry starts with its own empty latestSync map; entries found in the
                // old store get their stored history below.
                dataMetaData.put("history", latestSync);
                mainData.put(activity.remoteId, dataMetaData);
                dataArr = new LinkedHashMap<String, String>();
                dataMetaData = new LinkedHashMap<String, Object>();
                latestSync = new TreeMap<String, Object>();
                syncMetaData = new LinkedHashMap<String, Object>();
            }
            // Entries that were already stored keep their previous history
            Iterator<Integer> keyIterator = mainData.keySet().iterator();
            // Patients new to this reply keep their empty history, and stored patients missing
            // from it are not copied, so they drop out when the file is rewritten.
            if (mainMetaData != null) {
                while (keyIterator.hasNext()) {
                    int key = keyIterator.next();
                    if (mainMetaData.containsKey(key)) {
                        LinkedHashMap<String, Object> storedEntry = mainMetaData.get(key);
                        // The stored history must be a TreeMap, as this method writes it;
                        // otherwise the cast throws ClassCastException. Example: stored id 5 with
                        // history {a=1} and a reply holding ids 5 and 9 gives 5 the history {a=1}
                        // and 9 an empty one.
                        TreeMap<String, Object> storedHistory = (TreeMap<String, Object>) storedEntry.get("history");
                        mainData.get(key).remove("history");
                        mainData.get(key).put("history", storedHistory);
                    }
                }
            }
            new File(activity.context.getFilesDir(), "").mkdir();

            final File storefile = new File(activity.context.getFilesDir(), "remoteBase.data");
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
                // A file left by a failed write or encryption is removed, so the next run finds no
                // store and starts with no history at all.
                storefile.delete();
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }

        activity.flag_response = true;
    }

}
