/*
 * Shows patients as checkbox rows and lets the user make one staff member (the staff id given to
 * the constructor) responsible for each patient, or clear that. Each click sends an HTTP PATCH
 * through one Volley queue shared by all instances of the adapter. The request carries the row's
 * `_etag` in If-Match, and on success the new `_etag` is written back into the row's data map. A
 * failed request flips the checkbox back. The Filter narrows `showList` from the full `mDataset`
 * by name or age. `mKeys` turns positions into map keys, so it must be rebuilt whenever `showList`
 * changes.
 */
package com.solrolix.kolibri.Adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solrolix.kolibri.KolibriApp;
import com.solrolix.kolibri.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffPermissionPatientListAdapterRecycler extends RecyclerView.Adapter<StaffPermissionPatientListAdapterRecycler.MyViewHolder> implements Filterable {
    /**
     * Full patient set, keyed by patient id. Each value holds a "data" map with full_name, sex,
     * age, lastsync, responsible_staff, _id and _etag. Filtering reads it but never removes from
     * it.
     */
    public LinkedHashMap<Integer, HashMap> mDataset;
    /**
     * Rows currently shown. getItemCount and getItem read only this map.
     */
    public LinkedHashMap<Integer, HashMap> showList = new LinkedHashMap<>();
    /**
     * Views of the most recently inflated row. onBindViewHolder uses `gender` only to reach a
     * Context.
     */
    public ImageView gender;
    public CheckBox patient;
    /**
     * Keys of showList in display order, so position i shows showList.get(mKeys[i]). For keys {17,
     * 4, 9}, position 1 is patient 4.
     */
    public Integer[] mKeys;
    public Set<Integer> keys;
    /**
     * Parsed from the constructor argument; a non-numeric string throws NumberFormatException
     * there.
     */
    public volatile int mStaff_id = 0;
    public RequestQueue requestQueue;
    public String token;
    /**
     * Built once per process from the application context and reused by every later adapter
     * instance.
     */
    private static RequestQueue sharedQueue;

    public StaffPermissionPatientListAdapterRecycler(Activity act, LinkedHashMap<Integer, HashMap> list, String staff_id) {
        super();
        mDataset = list;
        // A separate map, so publishResults can clear it without emptying mDataset; the inner
        // patient maps stay shared between the two.
        showList.putAll(mDataset);
        keys = showList.keySet();
        mKeys = keys.toArray(new Integer[keys.size()]);
        mStaff_id = Integer.parseInt(staff_id);
        if (sharedQueue == null) {
            sharedQueue = Volley.newRequestQueue(act.getApplicationContext());
            sharedQueue.start();
        }
        requestQueue = sharedQueue;
        SharedPreferences sharedpreferences;
        sharedpreferences = act.getSharedPreferences("l", act.MODE_PRIVATE);
        // Missing token gives "", which is still sent as "Bearer ".
        this.token = sharedpreferences.getString("token", "");
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CheckBox patient;
        public ImageView gender;

        public MyViewHolder(View v, CheckBox patient, ImageView gender) {
            super(v);
            mView = v;
            this.patient = patient;
            this.gender = gender;
        }
    }

    /**
     * The checkbox has already toggled when this runs, so `active` is the new state; `mDataset`
     * here is whichever map the caller passes (showList from the click handler).
     */
    public void assignPatient(String patient_id, boolean active, String etag, HashMap mDataset, MyViewHolder holder) throws IOException {
        String url = "/api/patient/";
        String extension = patient_id;
        final boolean assign = active;
        final String eTag = etag;
        url = KolibriApp.domain+url + extension;
        JSONObject data = new JSONObject();
        try {
            // Body is {"responsible_staff": id} to assign, or JSON null to clear.
            if (assign) {
                data.put("responsible_staff", mStaff_id);
            } else {
                data.put("responsible_staff", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PATCH, url, data, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject result = (JSONObject) response;
                result.toString();
                String etag = "";
                try {
                    // The returned `_etag` is stored so the next toggle of this row sends the
                    // current version in If-Match; if the field is absent, "" is stored.
                    etag = result.getString("_etag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (assign) {
                    int pid = Integer.parseInt(patient_id);
                    ((LinkedHashMap) ((LinkedHashMap) mDataset.get(pid)).get("data")).put("responsible_staff", mStaff_id);
                    ((LinkedHashMap) ((LinkedHashMap) mDataset.get(pid)).get("data")).put("_etag", etag);
                }
                else{
                    // Stores the string "null", which onBindViewHolder's string test treats the
                    // same as a real null.
                    int pid = Integer.parseInt(patient_id);
                    ((LinkedHashMap) ((LinkedHashMap) mDataset.get(pid)).get("data")).put("responsible_staff", "null");
                    ((LinkedHashMap) ((LinkedHashMap) mDataset.get(pid)).get("data")).put("_etag", etag);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", error.toString());
                // Undo the checkbox toggle since the server rejected the change
                holder.patient.setChecked(!holder.patient.isChecked());
                if(error.networkResponse!=null && error.networkResponse.data!=null) {
                    // Only 422 and 500 bodies are logged; other codes just keep the generic log
                    // above.
                    switch (error.networkResponse.statusCode){
                        case 422:
                            String json_error = new String(error.networkResponse.data);
                            Log.e("message", json_error);
                            break;
                        case 500:
                            String errorServer = new String(error.networkResponse.data);
                            Log.e("message", errorServer);
                            break;
                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                // eTag was captured when the request was built, so it is the row's version at
                // click time.
                headers.put("If-Match", eTag);
                return headers;
            }
        };
        // Caching is off, so every PATCH goes to the server.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(jsonRequest);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public StaffPermissionPatientListAdapterRecycler.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // create a new view
        View patientCardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patientlistitemstaffpermissions, parent, false);
        // Also kept in the adapter fields; see the field comment above.
        gender = patientCardView.findViewById(R.id.genderImage);
        patient = patientCardView.findViewById(R.id.patient);
        MyViewHolder vh = new MyViewHolder(patientCardView, patient, gender);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        LinkedHashMap map = (LinkedHashMap) ((LinkedHashMap)getItem(position)).get("data");
        // Text becomes "name, " and then gets "AGE: age" appended below.
        holder.patient.setText((String) map.get("full_name") + ", ");

        // Any sex other than "male" shows the female image; a missing value throws
        // NullPointerException.
        if (((String) map.get("sex")).equals("male")) {
            holder.gender.setBackground(this.gender.getContext().getResources().getDrawable(R.drawable.male));
        } else {
            holder.gender.setBackground(this.gender.getContext().getResources().getDrawable(R.drawable.female));
        }
        holder.patient.append((holder.patient.getContext().getResources().getString(R.string.AGE) + ": " + (String) map.get("age")));

        // Red only when lastsync is an empty string; null or any non-empty value gives black.
        if (((String) map.get("lastsync")) != null) {
            if (((String) map.get("lastsync")).equals("")) {
                holder.patient.setTextColor(Color.RED);
            } else {
                holder.patient.setTextColor(Color.BLACK);
            }
        } else {
            holder.patient.setTextColor(Color.BLACK);
        }
        // Concatenation gives "null" for a Java null, JSONObject.NULL or the string "null";
        // otherwise the number is parsed. With responsible_staff 12 and mStaff_id 12 the box is
        // checked.
        String responsible_staff_ = "" + (map.get("responsible_staff"));
        if (!responsible_staff_.equals("null") && (Integer.parseInt(responsible_staff_) == mStaff_id)) {
            holder.patient.setChecked(true);
        } else {
            holder.patient.setChecked(false);
        }
        holder.patient.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             try {
                                                 // isChecked already reflects the click, so a checked
                                                 // box assigns and an unchecked one clears.
                                                 assignPatient((String) map.get("_id"), holder.patient.isChecked(), (String) map.get("_etag"), showList, holder);
                                             } catch (IOException e) {
                                                 e.printStackTrace();
                                             }
                                         }
                                     }
        );

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return showList.size();
    }

    public Object getItem(int position) {
        return showList.get(mKeys[position]);
    }

    @Override
    public Filter getFilter() {
        return patientFilter;
    }

    public Filter patientFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread and builds a new map, so showList is untouched
            // until publishResults.
            LinkedHashMap<Integer, HashMap> filteredPlayers = new LinkedHashMap<>();
                    //If there's nothing to filter on, return the original data for your list
                    Set<Integer> k = mDataset.keySet();
                    Iterator<Integer> iterator = k.iterator();
                    // Null or empty text restores every patient.
                    if(constraint == null || constraint.length() == 0) {
                        filteredPlayers.putAll(mDataset);
                    }
                    else {
                        String filterPattern = constraint.toString().toLowerCase().trim();
                        while(iterator.hasNext()) {
                            Integer key = iterator.next();
                            HashMap entire = mDataset.get(key);
                            LinkedHashMap player = (LinkedHashMap) entire.get("data");
                            Set<String> curKeys = player.keySet();
                            for(String curKey : curKeys){
                                // Only full_name and age are searched, as lowercase substrings of
                                // the trimmed text. "4" matches age "45". A patient matching both
                                // fields is put twice under the same key, so it still appears
                                // once, in mDataset order.
                                if(curKey.equals("full_name")|curKey.equals("age")) {
                                    // Both fields must be Strings; the cast fails for anything
                                    // else.
                                    String prop = (String) player.get(curKey);
                                    if ((prop.toLowerCase().contains(filterPattern))) {
                                        filteredPlayers.put(key, mDataset.get(key));
                                    }
                                }
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredPlayers;
                    return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering.
            showList.clear();
            //noinspection unchecked
            keys = ((LinkedHashMap<Integer, HashMap>) results.values).keySet();
            mKeys = null;
            // mKeys is rebuilt before notifyDataSetChanged so that bound positions map to the new
            // rows.
            mKeys = (Integer[]) keys.toArray(new Integer[keys.size()]);
            // With no matches, showList stays empty and getItemCount returns 0.
            if(mKeys.length > 0) {
                //noinspection unchecked
                Map<Integer, HashMap> ppp = (LinkedHashMap) results.values;
                showList.putAll(ppp);
            }
            notifyDataSetChanged();

        }

    };
}
