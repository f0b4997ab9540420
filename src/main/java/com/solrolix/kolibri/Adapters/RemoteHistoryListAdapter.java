/*
 * Binds a list of remote test results to a ListView row layout that shows the number, time,
 * success status, two signal quality gauges and the count of detected diseases. Rows come from a
 * TreeMap keyed by integers, so they appear in ascending key order, and mKeys, built once in the
 * constructor, turns a position into a key. Every field in a result map is read as a String and
 * parsed where a number or boolean is needed. Taps are not handled here but are forwarded to the
 * Handler as messages.
 */
package com.solrolix.kolibri.Adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrolix.kolibri.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class RemoteHistoryListAdapter extends BaseAdapter {
    /**
     * Each value must be a LinkedHashMap, because getView casts it to one.
     */
    public TreeMap<Integer, HashMap> mData;
    public Set<Integer> keys;
    /**
     * Built only in the constructor; getCount reads mData.size() while getItem reads mKeys, so
     * mData must not gain or lose keys while this adapter is in use.
     */
    public Integer[] mKeys;
    public Handler mHandler;
    public Activity mActivity;
    public LayoutInflater inflater;

    @SuppressWarnings("unchecked")
    public RemoteHistoryListAdapter(Activity activity, TreeMap<Integer, HashMap> data, Handler h) {
        mData = data;
        mHandler = h;
        mActivity = activity;
        inflater = activity.getLayoutInflater();
        keys = mData.keySet();
        mKeys = keys.toArray(new Integer[keys.size()]);

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids are not tied to the result's key.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LinkedHashMap test = (LinkedHashMap) getItem(position);

        // Views are recycled, so every widget below is set again on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.historyresultlistitem, null);
        }

        TextView testNum = (TextView) convertView.findViewById(R.id.testNum);
        TextView datetime = (TextView) convertView.findViewById(R.id.datetime);
        TextView signalq = (TextView) convertView.findViewById(R.id.signalq);
        TextView signalqText = (TextView) convertView.findViewById(R.id.signalqText);
        ProgressBar signalqProgress = (ProgressBar) convertView.findViewById(R.id.signalqProgress);
        TextView signalnoise = (TextView) convertView.findViewById(R.id.signalnoise);
        TextView signalnoiseText = (TextView) convertView.findViewById(R.id.signalnoiseText);
        ProgressBar signalnoiseProgress = (ProgressBar) convertView.findViewById(R.id.signalnoiseProgress);
        TextView patolog = (TextView) convertView.findViewById(R.id.patolog);
        TextView patologTv = (TextView) convertView.findViewById(R.id.patolog_tv);
        ImageView viewed = (ImageView) convertView.findViewById(R.id.viewed);
        TextView status = (TextView) convertView.findViewById(R.id.status);
        // A reused view may have patolog hidden by a zero-count row, so the disease count branch
        // below sets its visibility again.
        viewed.setVisibility(View.GONE);

        testNum.setText(test.get("num") + "");
        datetime.setText(test.get("timestamp") + "");
        // parseBoolean yields true only for "true" in any letter case; null or any other text,
        // such as "1", counts as failed.
        boolean succeed = Boolean.parseBoolean((String) test.get("succeeded"));
        convertView.setClickable(true);
        if (succeed) {
            status.setText(R.string.SUCCESSFUL);
            status.setBackgroundResource(R.drawable.textview_g);
            // A succeeded row sends what 435 with the result's _id, while a failed row sends the
            // empty message 1078 with no id. The same view may be reused for either kind, so the
            // listener is replaced every time.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = mHandler.obtainMessage(435, test.get("_id"));
                    mHandler.sendMessage(msg);
                }
            });
        } else {
            status.setText(R.string.FAILED);
            status.setBackgroundResource(R.drawable.textview_r);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHandler.sendEmptyMessage(1078);
                }
            });
        }

        // Both signal values are parsed as floats and truncated toward zero, so "87.9" displays as
        // 87.
        signalq.setText((int) Float.parseFloat((String) test.get("sourcesignal_usefulpercentage_value")) + "");
        signalnoise.setText((int) Float.parseFloat((String) test.get("sourcesignal_noisestd_value")) + "");

        signalnoiseProgress.setProgress((int) Float.parseFloat((String) test.get("sourcesignal_noisestd_value")));
        // Noise below 10 is low (green), above 15 is high (red), and 10 to 15 is moderate
        // (orange); for example, "15.8" truncates to 15 and is moderate.
        if ((int) Float.parseFloat((String) test.get("sourcesignal_noisestd_value")) < 10) {
            signalnoiseProgress.setProgressTintList(ColorStateList.valueOf(convertView.getContext().getApplicationContext().getResources().getColor(R.color.KOLIBRI_GREEN)));
            signalnoiseText.setText(R.string.LOW);
        } else if ((int) Float.parseFloat((String) test.get("sourcesignal_noisestd_value")) > 15) {
            signalnoiseProgress.setProgressTintList(ColorStateList.valueOf(convertView.getContext().getApplicationContext().getResources().getColor(R.color.KOLIBRI_RED)));
            signalnoiseText.setText(R.string.HIGH);
        } else {
            signalnoiseProgress.setProgressTintList(ColorStateList.valueOf(convertView.getContext().getApplicationContext().getResources().getColor(R.color.KOLIBRI_ORANGE)));
            signalnoiseText.setText(R.string.MODERATE);
        }

        signalqProgress.setProgress((int) Float.parseFloat((String) test.get("sourcesignal_usefulpercentage_value")));
        // The useful percentage runs the other way: below 80 is low (red), 95 or more is high
        // (green), and 80 to 94 is moderate; for example, "94.9" becomes 94 and is moderate.
        if ((int) Float.parseFloat((String) test.get("sourcesignal_usefulpercentage_value")) < 80) {
            signalqProgress.setProgressTintList(ColorStateList.valueOf(convertView.getContext().getApplicationContext().getResources().getColor(R.color.KOLIBRI_RED)));
            signalqText.setText(R.string.LOW);
        } else if ((int) Float.parseFloat((String) test.get("sourcesignal_usefulpercentage_value")) >= 95) {
            signalqProgress.setProgressTintList(ColorStateList.valueOf(convertView.getContext().getApplicationContext().getResources().getColor(R.color.KOLIBRI_GREEN)));
            signalqText.setText(R.string.HIGH);
        } else {
            signalqProgress.setProgressTintList(ColorStateList.valueOf(convertView.getContext().getApplicationContext().getResources().getColor(R.color.KOLIBRI_ORANGE)));
            signalqText.setText(R.string.MODERATE);
        }

        // count_of_diseases must be an integer string; a value of 0 or less hides both the count
        // and its label.
        if (Integer.parseInt((String) test.get("count_of_diseases")) > 0) {
            patolog.setText(test.get("count_of_diseases") + " " + this.mActivity.getString(R.string.DETECTED));
            patolog.setVisibility(View.VISIBLE);
            patologTv.setVisibility(View.VISIBLE);
        } else {
            patolog.setVisibility(View.GONE);
            patologTv.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each position instead of treating every
     * row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
