/*
 * Binds staff entries into RecyclerView rows, filters them by email or full name, and reports taps
 * to a handler. mData keeps every entry, showList holds the visible ones, and mKeys lists their
 * keys in the same order, so a position is looked up as showList.get(mKeys[position]). Each
 * entry's "data" map supplies full_name, login_email, sex, phone and lastsync.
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

public class StaffListAdapterRecycler extends RecyclerView.Adapter <StaffListAdapterRecycler.StaffViewHolder> implements Filterable {

    public LinkedHashMap<Integer, HashMap> mData;
    public Handler h;
    public LinkedHashMap<Integer, HashMap> showList = new LinkedHashMap<>();
    public Integer[] mKeys;
    public Set<Integer> keys;


    public StaffListAdapterRecycler(LinkedHashMap data, Handler hand){
        this.mData = data;
        this.h = hand;
        // Fills showList with every entry straight away, so the list shows all staff before any
        // filtering.
        setItems(data);

    }

    /**
     * Copies mData into showList and rebuilds mKeys from the result. putAll adds to whatever
     * showList already holds.
     */
    public void setItems(LinkedHashMap<Integer, HashMap> data) {
        showList.putAll(mData);
        keys = showList.keySet();
        mKeys = keys.toArray(new Integer[keys.size()]);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull StaffViewHolder holder, final int position) {

        HashMap<?, ?> addr = showList.get(mKeys[position]);
        LinkedHashMap<?, ?> data = (LinkedHashMap<?, ?>) addr.get("data");
        // Appending "" turns a missing value into the text "null" instead of passing null to
        // setText.
        holder.staffName.setText(data.get("full_name")+"");
        holder.staffMail.setText(data.get("login_email")+"");

        // Anything other than "male" gets the female image. The entry must have a "sex" value,
        // because equals is called on it.
        if(data.get("sex").equals("male"))
            Picasso.get().load(R.drawable.male).into(holder.genderImage);
        else Picasso.get().load(R.drawable.female).into(holder.genderImage);

        if((data.get("lastsync") != null)) {
            if (data.get("lastsync").equals("")) {
                holder.staffName.setTextColor(Color.RED);

            } else holder.staffName.setTextColor(Color.BLACK);
        }else holder.staffName.setTextColor(Color.BLACK);
        // Both "null" and an empty phone show "-" after the phone label.
        boolean d = data.get("phone").equals("null");
        if(d | (data.get("phone").equals("")))
            holder.staffPhone.setText(holder.staffPhone.getContext().getResources().getString(R.string.PHONE_1)+": "+"-");
        else holder.staffPhone.setText(holder.staffPhone.getContext().getResources().getString(R.string.PHONE_1)+": "+data.get("phone"));
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends message 1 carrying the entry's key, not its position, so the receiver can
                // find the entry in mData. The position is captured at bind time;
                // notifyDataSetChanged after each filter change rebinds rows so it stays current.
                Message msg = Message.obtain(h, 1, mKeys[position]);
                h.sendMessage(msg);
            }
        });

        holder.itemLayout.setClickable(true);

    }

    @NonNull
    @Override
    public StaffViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stafftlistitem, parent, false);
        return new StaffViewHolder(view);
    }

    /**
     * Matching runs on a background thread over mData, and publishResults swaps showList and mKeys
     * together. A blank constraint restores everything. Otherwise a case-insensitive substring of
     * login_email or full_name keeps the entry, so "JOAN" keeps "Joanna".
     */
    public Filter patientFilter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        public Filter.FilterResults performFiltering(CharSequence constraint) {
            LinkedHashMap<Integer, HashMap> showLst = new LinkedHashMap<Integer, HashMap>();
            Set<Integer> sh = mData.keySet();
            if((constraint != null) && (constraint.length() != 0)){

                String sear = constraint.toString().toLowerCase().trim();

                for(Integer key : sh){
                    LinkedHashMap<String, String> mma = (LinkedHashMap<String, String>) mData.get(key).get("data");
                    Set<String> sk = mma.keySet();
                    for(String k : sk){
                        if((k.equals("login_email") | k.equals("full_name")) && (mma.get(k).toLowerCase().contains(sear)))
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
            // showList is cleared before the new keys are copied in, so an empty result leaves
            // both showList and mKeys empty.
            showList.clear();
            keys = ((LinkedHashMap<Integer, HashMap>) arg1.values).keySet();
            mKeys = null;
            mKeys = keys.toArray(new Integer[keys.size()]);
            if(mKeys.length > 0) showList.putAll((LinkedHashMap<Integer, HashMap>) arg1.values);

            notifyDataSetChanged();

        }
    };

    @Override
    public Filter getFilter() {
        return patientFilter;
    }

    @Override
    public int getItemCount() {
        // Counts showList, which has the same keys as mKeys after the constructor or a filter.
        return showList.size();
    }

    public final class StaffViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public ImageView genderImage;
        public TextView staffName;
        public TextView staffMail;
        public TextView staffPhone;

        public StaffViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.itemLayout);
            genderImage = (ImageView) itemView.findViewById(R.id.genderImage);
            staffName = itemView.findViewById(R.id.staffName);
            staffMail = itemView.findViewById(R.id.staffMail);
            staffPhone = itemView.findViewById(R.id.staffPhone);

        }

    }
}
