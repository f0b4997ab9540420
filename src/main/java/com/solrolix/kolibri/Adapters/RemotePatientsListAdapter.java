/*
 * Shows patients from a keyed map as list rows with a case-insensitive search filter, and opens
 * the remote patient screen when an approved row is tapped. The full data stays in mData, while
 * showList and the parallel key array mKeys hold what is visible. The constructor fills both with
 * every entry, and the filter replaces both together, so a row position indexes mKeys and then
 * showList. Each entry is a map whose "data" value holds the patient's string fields, and the
 * literal text "null" marks an unset age or gender.
 */
package com.solrolix.kolibri.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrolix.kolibri.ActivityRemote;
import com.solrolix.kolibri.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class RemotePatientsListAdapter extends BaseAdapter implements Filterable {
    public LinkedHashMap<Integer, HashMap> mData;
    public Activity mActivity;
    public LinkedHashMap<Integer, HashMap> showList = new LinkedHashMap<Integer, HashMap>();
    public LayoutInflater inflater ;

    public Set<Integer> keys;
    public Integer[] mKeys;
    /**
     * Runs off the UI thread under the Filter framework. It builds a new map and never touches
     * showList, which is only swapped in publishResults.
     */
    public Filter patientFilter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        public Filter.FilterResults performFiltering(CharSequence constraint) {
        LinkedHashMap<Integer, HashMap> showLst = new LinkedHashMap<Integer, HashMap>();
        Set<Integer> sh = mData.keySet();
        // A null or empty constraint keeps every entry. Otherwise a patient is kept when its name
        // or age contains the trimmed, lower-cased text: " AN " becomes "an" and keeps "Anna". If
        // both fields match, put on the same key leaves one entry, and LinkedHashMap insertion
        // keeps mData's order.
        if((constraint != null) && (constraint.length() != 0)){
            String sear = constraint.toString().toLowerCase().trim();

        for(Integer key : sh){
            LinkedHashMap<String, String> mma = (LinkedHashMap<String, String>) mData.get(key).get("data");
            Set<String> sk = mma.keySet();
            for(String k : sk){
                if((k.equals("patient_age") | k.equals("patient_name")) && (mma.get(k).toLowerCase().contains(sear)))
                    showLst.put(key, mData.get(key));
            }
        }

        }

        else showLst.putAll(mData);
            Filter.FilterResults results = new Filter.FilterResults();
            results.values = showLst;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence arg0, Filter.FilterResults arg1) {
            // mKeys is replaced here, on the UI thread, together with showList.
            keys = ((LinkedHashMap<Integer, HashMap>) arg1.values).keySet();
            mKeys = null;
            mKeys = keys.toArray(new Integer[keys.size()]);
            showList.clear();
            // mKeys is built from the same key set, so its order matches showList's iteration
            // order and getItem(position) resolves to the right row.
            if(mKeys.length > 0) showList.putAll((LinkedHashMap<Integer, HashMap>) arg1.values);

            notifyDataSetChanged();

        }
    };
    public RemotePatientsListAdapter(Activity activity, LinkedHashMap<Integer, HashMap> data){
        this.mData = data;
        this.mActivity = activity;
        inflater = mActivity.getLayoutInflater();
        showList.putAll(mData);
        keys = showList.keySet();
        mKeys = keys.toArray(new Integer[keys.size()]);

    }
    @Override
    public int getCount() {
        return showList.size();
    }

    @Override
    public Filter getFilter()

    {
        return patientFilter;
    }
    @Override
    public Object getItem(int position) {
        // Valid only for 0 <= position < getCount(), since mKeys and showList have the same size.
        return showList.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the filter changes the visible set.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HashMap<?, ?> map = (HashMap<?, ?>) getItem(position);
        final LinkedHashMap<Object, Object> patientData = (LinkedHashMap<Object, Object>) map.get("data");
        View vi = convertView;
        // A recycled row is reused when one is given. Text, gender image, colours and click
        // listener are all set again below on every path, so nothing from the previous patient
        // remains.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.patientlistitem, null);
        }

        TextView patientName = (TextView) vi.findViewById(R.id.patientName);
        TextView patientAge = (TextView) vi.findViewById(R.id.patientAge);
        ImageView genderImage = (ImageView) vi.findViewById(R.id.genderImage);
        // An age of "null" is shown as the not-set text in both the name line and the age line.
        if (((String) patientData.get("patient_age")).equals("null")) {
            patientName.setText(patientData.get("patient_name") + ", " + mActivity.getBaseContext().getString(R.string.AGE) + ": " + mActivity.getString(R.string.remote_age_didnt_set));

        }else {
            patientName.setText(patientData.get("patient_name") + ", " + mActivity.getBaseContext().getString(R.string.AGE) + ": " + patientData.get("patient_age"));
        }
        // Any gender other than "null" or "male" gets the female image.
        if(((String) patientData.get("patient_gender")).equals("null"))
            genderImage.setBackground(mActivity.getBaseContext().getResources().getDrawable(R.drawable.patient_none_2x));
        else if(((String) patientData.get("patient_gender")).equals("male"))
            genderImage.setBackground(mActivity.getBaseContext().getResources().getDrawable(R.drawable.male));
        else genderImage.setBackground(mActivity.getBaseContext().getResources().getDrawable(R.drawable.female));
        if(((String) patientData.get("patient_age")).equals("null")){
            patientAge.setText(R.string.remote_age_didnt_set);
        } else  patientAge.setText(((String) patientData.get("patient_age")) + " " + mActivity.getString(R.string.years_old));
        // Text colour is red when "lastsync" is empty and black otherwise.
        if((patientData.get("lastsync") != null)) {
            if (((String)patientData.get("lastsync")).equals("")) {
                    patientName.setTextColor(Color.RED);
                    patientAge.setTextColor(Color.RED);

            } else {
                patientName.setTextColor(Color.BLACK);
                patientAge.setTextColor(Color.BLACK);
            }
        }
        else{
            patientName.setTextColor(Color.BLACK);
            patientAge.setTextColor(Color.BLACK);
        }

        // Runs after the sync colouring, so an unapproved patient is red whatever "lastsync"
        // holds. parseBoolean treats anything but "true" (in any case) as false, including a
        // missing value.
        if(!Boolean.parseBoolean((String)patientData.get("approved"))){
            patientName.setTextColor(Color.RED);
            patientAge.setTextColor(Color.RED);}
        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Approved patients open ActivityRemote; others only get a short toast, and this
                // screen stays open.
                if(Boolean.parseBoolean((String)patientData.get("approved"))) {


                    Intent mult = new Intent(mActivity, ActivityRemote.class);
                    mult.putExtra("pat_id", (String) patientData.get("_id"));
                    mult.putExtra("pat_name", (String) patientData.get("patient_name"));
                    mult.putExtra("pat_gender", (String) patientData.get("patient_gender"));
                    mult.putExtra("pat_age", (String) patientData.get("patient_age"));


                    // The same patient is also written to preferences file "l", with "_id" parsed
                    // to int for both "pat_id" and "selfpatient". A non-numeric id throws
                    // NumberFormatException before anything is saved or started. commit writes
                    // synchronously, so the values are stored before the new activity starts and
                    // this one finishes.
                    SharedPreferences.Editor multedit = mActivity.getSharedPreferences("l", 0).edit();
                    multedit.putInt("pat_id", Integer.parseInt((String) patientData.get("_id")));
                    multedit.putInt("selfpatient", Integer.parseInt((String) patientData.get("_id")));

                    multedit.putString("pat_name", (String) patientData.get("patient_name"));
                    multedit.putString("pat_gender", (String) patientData.get("patient_gender"));
                    multedit.putString("pat_age", (String) patientData.get("patient_age"));
                    multedit.commit();
                    mActivity.startActivity(mult);
                    mActivity.finish();
                }else {
                    Toast toast = Toast.makeText(mActivity.getBaseContext(), R.string.remote_didnt_approved_request, Toast.LENGTH_SHORT);
                    toast.show();
                }


            }
        });


        vi.setClickable(true);
        return vi;
    }
}
