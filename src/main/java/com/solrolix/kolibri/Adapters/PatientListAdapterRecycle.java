/*
 * Lists patients in a RecyclerView, filters them by name or age text, colours each row by how
 * complete and how recently synced the record is, and tells a Handler which patient was tapped.
 * Each value in mData is a map whose "data" entry is a LinkedHashMap of string fields such as
 * full_name, age, sex and lastsync. showList holds the rows on screen in mData's insertion order,
 * and mKeys turns a position into the patient key; the filter rebuilds both from mData.
 * onBindViewHolder sets colours in several steps, and later steps override earlier ones, so their
 * order decides the final colour.
 */
package com.solrolix.kolibri.Adapters;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrolix.kolibri.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class PatientListAdapterRecycle extends RecyclerView.Adapter<PatientListAdapterRecycle.PatientViewHolder>
        implements Filterable {
    /**
     * Not copied: setItems keeps the caller's map itself, so later changes the caller makes to it
     * are seen by the filter.
     */
    public LinkedHashMap<Integer, HashMap> mData;
    public Set<Integer> keys;
    public Integer[] mKeys;
    public Handler h;
    public LinkedHashMap<Integer, HashMap> showList = new LinkedHashMap<>();
    public PatientListAdapterRecycle(LinkedHashMap<Integer, HashMap> data, Handler h) {
        this.mData = data;
        this.h = h;
        setItems(mData);
    }

    @Override
    public int getItemCount() {
        return showList.size();
    }

    public void setItems(LinkedHashMap<Integer, HashMap> data) {
        mData = data;
        // putAll merges into showList in mData's iteration order, and mKeys is taken from that
        // same order, so position n maps to the n-th key.
        showList.putAll(mData);
        keys = showList.keySet();
        mKeys = keys.toArray(new Integer[keys.size()]);
        notifyDataSetChanged();
    }

    @NonNull
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patientlistitem, parent, false);
        return new PatientViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return patientFilter;
    }

    public Filter patientFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            LinkedHashMap<Integer, HashMap> filteredList = new LinkedHashMap<>();
            Set<Integer> it = mData.keySet();

            if (constraint == null || constraint.length() == 0) {
                filteredList.putAll(mData);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Integer key : it) {
                    // Only the "age" and "full_name" fields are searched, case-insensitively; for
                    // example, pattern "3" keeps a patient whose age is "35". A patient matching
                    // on both fields is put twice under the same key, which still leaves one
                    // entry, and mData's order is kept.
                    LinkedHashMap<String, String> item = (LinkedHashMap<String, String>) mData.get(key).get("data");
                    for (Object o : item.keySet()) {
                        String mapElement = (String) o;
                        if (mapElement.equals("age") | mapElement.equals("full_name")) {
                            String value = item.get(mapElement);
                            if (value.toLowerCase().contains(filterPattern)) {
                                filteredList.put(key, (HashMap) mData.get(key));
                            }
                        }
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mKeys is rebuilt here on the UI thread, together with showList.
            keys = ((LinkedHashMap<Integer, HashMap>) (results.values)).keySet();
            mKeys = null;
            mKeys = keys.toArray(new Integer[keys.size()]);
            showList.clear();
            if(mKeys.length > 0)
                showList.putAll(((LinkedHashMap<Integer, HashMap>) (results.values)));
            notifyDataSetChanged();
        }
    };

    public final class PatientViewHolder extends RecyclerView.ViewHolder {

        public ImageView genderImage;

        public TextView patientName, patientAge, responsible;

        public LinearLayout itemLayout;

        public PatientViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            genderImage = itemView.findViewById(R.id.genderImage);
            patientName = itemView.findViewById(R.id.patientName);
            patientAge = itemView.findViewById(R.id.patientAge);
            responsible = itemView.findViewById(R.id.responsible);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull final PatientViewHolder holder, final int position) {
        // The key is looked up through mKeys, so this relies on mKeys and showList having been
        // rebuilt together.
        HashMap item = showList.get(mKeys[position]);
        final LinkedHashMap<String, String> patient = (LinkedHashMap<String, String>) item.get("data");
        boolean isConfigurred = true;

        // Any sex value other than "male" gets the female image.
        if(patient.get("sex").equals("male")){
            Picasso.get().load(R.drawable.male).into(holder.genderImage);
        }
        else {
            Picasso.get().load(R.drawable.female).into(holder.genderImage);
        }

        // lastsync has three cases: an empty string turns name and age red, an absent value turns
        // them black, and any other value leaves the colours as the recycled view had them until
        // the configured branch below.
        if(patient.get("lastsync") != null){
            if(patient.get("lastsync").equals("")){
                holder.patientName.setTextColor(Color.RED);
                holder.patientAge.setTextColor(Color.RED);
            }
        }
        else{
            holder.patientName.setTextColor(Color.BLACK);
            holder.patientAge.setTextColor(Color.BLACK);
        }

        holder.responsible.setVisibility(View.VISIBLE);
        // A patient is not configured while any required field still holds "null"
        for(String key : patient.keySet()){
            // The listed optional fields and _staff_id are skipped; for example, a patient with
            // phone "null" but every other field set stays configured, while age "null" makes the
            // patient unconfigured.
            if(!(key.equals("phone") | key.equals("note") | key.equals("responsible") | key.equals("responsible_staff") | key.equals("custom_diseases"))){
                if(!key.equals("_staff_id")){
                    if(patient.get(key).equals("null")){
                        isConfigurred = false;
                        break;
                    }
                }
            }
        }
        // An unconfigured patient is shown in red and a tap sends what 2, while a configured one
        // sends what 1; both pass the patient key.
        if(!isConfigurred){
            holder.patientName.setTextColor(Color.RED);
            holder.patientAge.setTextColor(Color.RED);
            holder.responsible.setTextColor(Color.RED);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // mKeys[position] is read when the tap happens, not when the row is bound.
                    Message msg = Message.obtain(h, 2, mKeys[position]);
                    h.sendMessage(msg);
                }
            });
        }
        else{
            // A configured row with lastsync "" keeps the red set above, so it stays marked; a
            // null lastsync does not equal "" and turns black.
            if(!"".equals(patient.get("lastsync"))){
                holder.patientName.setTextColor(Color.BLACK);
                holder.patientAge.setTextColor(Color.BLACK);
            }
            holder.responsible.setTextColor(Color.BLACK);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Message msg = Message.obtain(h, 1, mKeys[position]);
                    h.sendMessage(msg);
                }
            });
        }

        // A missing age takes precedence over the earlier colouring: the name and the responsible
        // line are forced red, and the responsible text is replaced by the not-synced message.
        if(patient.get("age") != null){
            String patientNameText = patient.get("full_name") + ", " + holder.itemView.getContext().getString(R.string.AGE) + ": " + patient.get("age");
            holder.patientName.setText(patientNameText);
            String responsibleText = holder.itemView.getContext().getString(R.string.RESPONSIBLE) + ": " + patient.get("responsible");
            holder.responsible.setText(responsibleText);
        }
        else {
            // Concatenating with "" shows a null name as the text "null" instead of failing.
            holder.patientName.setText("" + patient.get("full_name"));
            holder.patientName.setTextColor(Color.RED);
            holder.responsible.setText(R.string.patient_not_synced);
            holder.responsible.setTextColor(Color.RED);
        }
    }
}
