/*
 * Turns the staff list reply into a map keyed by each item's _id, writes it as a serialized Java
 * object to staff.data and passes that file to the crypto helper. Each item's fields are copied as
 * strings, plus a lastsync time. When user_type is 4, the item's _id and test_units are also
 * stored through edik. flag_response is set on the activity at the end, whether or not parsing
 * succeeded.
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

public final class ActivityLoginStaffListener implements Response.Listener {
    public final ActivityLogin activity;
    public ActivityLoginStaffListener(ActivityLogin activity) { this.activity = activity;}

    public final void onResponse(Object object) {
        LinkedHashMap<String, String> dataArr;
        JSONObject jsonObj = (JSONObject) object;
        jsonObj.toString();

        try{
            // Shape is patId -> {"data" -> {field -> string}}; for example, _items
            // [{"_id":7,"name":"A"}] gives {7: {"data":
            // {"_id":"7","name":"A","lastsync":"<now>"}}}.
            LinkedHashMap<Integer, LinkedHashMap<String, Object>> mainData = new LinkedHashMap<Integer, LinkedHashMap<String, Object>>();
            LinkedHashMap<String, Object> dataMetaData = new LinkedHashMap<String, Object>();
            dataArr = new LinkedHashMap<String, String>();

            JSONArray pats = jsonObj.getJSONArray("_items");
            for (int t=0;t<pats.length();t++){
                JSONObject pat = pats.getJSONObject(t);
                Iterator<?> keys = pat.keys();
                while(keys.hasNext() ) {
                    String key = keys.next().toString();
                    if (key.equals("_id")) {
                        // patId lives on the activity and keeps the last item's _id after the
                        // loop; an item with no _id is filed under the id left from before,
                        // replacing that entry.
                        activity.patId = pat.getInt(key);
                        if (activity.user_type == 4) {
                            activity.edik.putInt("staff_id",activity.patId);
                            // Committed key by key, so a staff_id stored for an earlier item stays
                            // even if a later item makes the parse fail.
                            activity.edik.commit();
                        }
                    }
                    if (key.equals("test_units")) {
                        String tu = pat.getString(key);
                        if (activity.user_type == 4) {
                            activity.edik.putString("test_units", tu);
                            activity.edik.commit();
                        }
                    }
                    dataArr.put(key, pat.getString(key));
                }
                dataArr.put("lastsync",new Timestamp(new java.util.Date().getTime()).toString());
                dataMetaData.put("data", dataArr);
                mainData.put(activity.patId, dataMetaData);
                // A new map is needed for each item; reusing one would make every entry in
                // mainData point to the same inner map.
                dataArr = new LinkedHashMap<String, String>();
                dataMetaData = new LinkedHashMap<String, Object>();
            }
            new File(activity.context.getFilesDir(), "").mkdir();
            final File storefile1 = new File(activity.context.getFilesDir(), "staff.data");
            if (storefile1.exists()) {
                storefile1.delete();
            }
            try {
                ObjectOutputStream ostream = new ObjectOutputStream(new FileOutputStream(storefile1));
                ostream.writeObject(mainData);
                ostream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            KolibriApp.cryptoUtils.encryptFile(storefile1, activity.context);

        }catch (JSONException e) {
            e.printStackTrace();
        }
        activity.flag_response = true;
    }

}
