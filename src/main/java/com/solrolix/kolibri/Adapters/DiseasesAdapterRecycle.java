/*
 * Shows a sorted list of code and description pairs in a RecyclerView, lets the user narrow it by
 * a text pattern on the code, and reports a row's button press to a Handler. The constructor
 * copies the given map into mData through setItems, and showList holds the rows currently
 * displayed. mKeys is an array of showList's keys, so a row position can be turned into a code.
 * The filter builds a new map from mData off the UI thread, and publishResults swaps it into
 * showList and mKeys, which onBindViewHolder then reads by position. The type field, fixed at
 * construction, picks both the row layout and the message sent on click.
 */
package com.solrolix.kolibri.Adapters;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrolix.kolibri.R;

import java.util.Set;
import java.util.TreeMap;

public class DiseasesAdapterRecycle extends RecyclerView.Adapter<DiseasesAdapterRecycle.PatientViewHolder>
        implements Filterable {
    /**
     * Holds the full unfiltered set; setItems replaces it with a shallow clone, so clearing it
     * never empties the caller's map.
     */
    public TreeMap<String, String> mData;
    public Set<String> keys;
    /**
     * Holds the shown keys in TreeMap order, which is ascending string order; position n in the
     * list is the code at mKeys[n], so this array must be rebuilt whenever showList changes.
     */
    public String[] mKeys;
    public Handler h;
    /**
     * Expected to be DISEASES_PATIENT or DISEASES_SEARCH.
     */
    public int type;
    public TreeMap<String, String> showList = new TreeMap<>();
    public DiseasesAdapterRecycle(TreeMap<String, String> data, Handler h, int type) {
        this.mData = data;
        this.h = h;
        this.type = type;
        setItems(mData);
    }
    public static final int DISEASES_PATIENT = 101;
    public static final int DISEASES_SEARCH = 102;

    @Override
    public int getItemCount() {
        return showList.size();
    }

    public void clearItems() {
        // The number of shown rows is read before clearing, because afterwards it is zero; those
        // rows are reported removed.
        int size = showList.size();
        mData.clear();
        showList.clear();
        keys.clear();
        mKeys = null;
        notifyItemRangeRemoved(0, size);
    }
    public void setItems(TreeMap<String, String> data) {
        // The clone keeps the adapter's data apart from the caller's map. putAll merges into
        // whatever rows showList already holds, and keys is a live view of showList.
        mData = (TreeMap<String, String>) data.clone();
        showList.putAll(mData);
        keys = showList.keySet();
        mKeys = keys.toArray(new String[keys.size()]);
        notifyDataSetChanged();
    }

    @NonNull
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Both layouts must provide the code, description, add_remove and progressBar views that
        // PatientViewHolder looks up.
        switch (type){
            case DISEASES_PATIENT:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.diseases_adapter_item, parent, false);
                break;
            case DISEASES_SEARCH:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.diseases_adapter_item_add, parent, false);
                break;
        }

        return new PatientViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return patientFilter;
    }

    public Filter patientFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread and only reads mData; an empty or null constraint
            // yields a copy of every entry.
            TreeMap<String, String> filteredList = new TreeMap<>();
            Set<String> it = mData.keySet();

            if (constraint == null || constraint.length() == 0) {
                filteredList.putAll(mData);
            } else {
                // Matching is case-insensitive because both the pattern and the key are
                // lowercased, and trim drops surrounding spaces, so " A1 " behaves like "a1".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (String key : it) {
                    // Rows whose code contains the pattern are kept; for example, pattern "a1" on
                    // keys "A10" and "B20" keeps only "A10".
                    if (key.toLowerCase().contains(filterPattern)) {
                        filteredList.put(key, mData.get(key));
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mKeys is rebuilt here on the UI thread, together with showList, so a row is never
            // bound with the keys of one list and the descriptions of another.
            keys = ((TreeMap<String, String>) (results.values)).keySet();
            mKeys = null;
            mKeys = keys.toArray(new String[keys.size()]);
            showList.clear();
            if(mKeys.length > 0)
                showList.putAll(((TreeMap<String, String>) (results.values)));
            notifyDataSetChanged();
        }
    };

    public final class PatientViewHolder extends RecyclerView.ViewHolder {

        public TextView code, description;
        public ProgressBar progressBar;
        public Button add_remove;

        public PatientViewHolder(@NonNull View itemView) {
            super(itemView);

            code = itemView.findViewById(R.id.code);
            description = itemView.findViewById(R.id.description);
            add_remove = itemView.findViewById(R.id.add_remove);
            progressBar = itemView.findViewById(R.id.progressBar);

        }

    }

    @Override
    public void onBindViewHolder(@NonNull final PatientViewHolder holder, int position) {
        // The code comes from mKeys and the description from showList, so both must describe the
        // same set of rows.
        TreeMap<String, String> mapSet = showList;
        final String code = mKeys[position];
        String desc = mapSet.get(code);

        holder.code.setText(code);
        holder.description.setText(desc);
        // A recycled holder may still show the progress bar from an earlier click, so the button
        // and bar visibility are reset on every bind.
        holder.add_remove.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);

        switch (type){
            case DISEASES_PATIENT:
                // The listener captures this row's code; registering it again also makes the
                // button clickable again after a previous click disabled it.
                holder.add_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Message what 54 carries a two-element array of the code and the
                        // description as displayed. The button is then hidden behind the progress
                        // bar, so the same row cannot be sent twice until it is bound again.
                        Message msg = h.obtainMessage(54, new String[]{code, holder.description.getText()+""});
                        h.sendMessage(msg);
                        holder.add_remove.setClickable(false);
                        holder.add_remove.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case DISEASES_SEARCH:
                holder.add_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Follows the same flow as the patient case, but with what 52.
                        Message msg = h.obtainMessage(52, new String[]{code, holder.description.getText() + ""});
                        h.sendMessage(msg);
                        holder.add_remove.setClickable(false);
                        holder.add_remove.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                });
                break;
        }
    }
}
