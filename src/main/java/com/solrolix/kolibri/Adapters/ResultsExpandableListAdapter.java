/*
 * Fills an expandable list of result rows. Each group is a header title, and its children are
 * string arrays found under that title in _listDataChild. A child row shows a name, a value, an
 * optional code, method and reference range, and a reliability bar coloured by thresholds. A
 * colour-coded mode, read once from preferences in the constructor, hides the numbers and leaves
 * the name and a full coloured bar. Tapping a child whose index 3 is non-empty sends the whole
 * array to the handler as message 273; group and child ids are plain positions.
 */
package com.solrolix.kolibri.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrolix.kolibri.R;

import java.util.LinkedHashMap;
import java.util.List;

public class ResultsExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Read from preferences "Klbr" only in the constructor, so a later change shows only in a new
     * adapter.
     */
    public boolean show_results_by_color = false;
    public Context _context;
    public Handler h;
    public List<String> _listDataHeader; // header titles
    public LayoutInflater inflater;
    // child data in format of header title, child title
    public LinkedHashMap<String, List<String[]>> _listDataChild;

    /**
     * Every title in listDataHeader needs an entry in listChildData, because getChild and
     * getChildrenCount look the list up by title and fail on a missing one.
     */
    public ResultsExpandableListAdapter(Activity activity, Context context, List<String> listDataHeader,
                                        LinkedHashMap<String, List<String[]>> listChildData, Handler hand) {
        this._context = context;
        this.h = hand;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        inflater = activity.getLayoutInflater();
        SharedPreferences prefs = _context.getSharedPreferences("Klbr", 0);
        show_results_by_color = prefs.getBoolean("show_results_by_color", false);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("SetTextI18n")
    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Array slots as used below: 0 code, 2 value, 3 fallback name and click guard, 4 and 5
        // range bounds, 6 reliability percent, 7 display name, 8 text appended after value and
        // range, 9 colour flag, 10 method. The array needs at least 11 elements.
        final String[] childText = (String[]) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_result_item, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView value = (TextView) convertView.findViewById(R.id.value);
        TextView norms = (TextView) convertView.findViewById(R.id.norms);
        TextView reliability = (TextView) convertView.findViewById(R.id.reliability);
        TextView result_tv = (TextView) convertView.findViewById(R.id.result_tv);

        TextView norms_tv = (TextView) convertView.findViewById(R.id.norms_tv);
        TextView reliability_tv = (TextView) convertView.findViewById(R.id.reliability_tv);

        TextView method = (TextView) convertView.findViewById(R.id.method);
        TextView method_tv = (TextView) convertView.findViewById(R.id.method_tv);

        TextView code = (TextView) convertView.findViewById(R.id.code);
        TextView code_tv = (TextView) convertView.findViewById(R.id.code_tv);

        ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.rl_progressBar);
        // The secondary progress is tinted blue on every bind, while the primary tint is chosen
        // further down from the reliability value.
        ColorStateList csl = ColorStateList.valueOf(Color.BLUE);
        pb.setSecondaryProgressTintList(csl);
        int bar_progress = 0;
        // An empty reliability stays 0; any other text must parse as an int, or binding throws
        // NumberFormatException.
        if (!childText[6].equals(""))
            bar_progress = Integer.parseInt(childText[6]);

        // REMOVE EMPTY FIELDS
        if((childText[10].equals("null")) | (childText[10].equals(""))) {
            // Both "null" and "" count as absent for text slots. The label view is hidden along
            // with its value, so no label shows without content.
            method.setVisibility(View.GONE);
            method_tv.setVisibility(View.GONE);
        }
        else {
            method.setText(childText[10]);
            method.setVisibility(View.VISIBLE);
            method_tv.setVisibility(View.VISIBLE);
        }
        // The display name at index 7 is used when present; otherwise index 3 is shown.
        if((childText[7].equals("null")) | (childText[7].equals(""))){
            if(childText[0].equals("")){
                name.setText(childText[3]);
            } else{
                name.setText(childText[3]);
            }} else name.setText(childText[7]);
        // Value and index 8 are joined by a space, so "5.2" and "u" give "5.2 u".
        value.setText(childText[2] + " " + childText[8]);
        if((childText[0].equals("null")) | (childText[0].equals(""))) {
            code.setVisibility(View.GONE);
            code_tv.setVisibility(View.GONE);
        }else {
            code.setText(childText[0].toUpperCase());
            code.setVisibility(View.VISIBLE);
            code_tv.setVisibility(View.VISIBLE);
        }
        // Flag 1 colours name, value, range and reliability blue, 2 red and 0 black. Other numbers
        // and an empty flag leave the colours unchanged.
        if(!childText[9].equals("")){
            switch (Integer.parseInt(childText[9])){
                case (1):{
                    name.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_BLUE));
                    value.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_BLUE));
                    norms.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_BLUE));
                    reliability.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_BLUE));
                    break;
                }
                case (2):{
                    name.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_RED));
                    value.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_RED));
                    norms.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_RED));
                    reliability.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_RED));
                    break;
                }
                case (0):{
                    name.setTextColor(_context.getResources().getColor(R.color.black));
                    value.setTextColor(_context.getResources().getColor(R.color.black));
                    norms.setTextColor(_context.getResources().getColor(R.color.black));
                    reliability.setTextColor(_context.getResources().getColor(R.color.black));
                }
            }
        }

        // The bar and reliability texts show only when index 6 has a value. A value of 0 greys the
        // texts; otherwise the bar is green from 75 up, red below 60 and orange from 60 to 74, so
        // "82" is green, "60" orange and "59" red.
        if (childText[6].equals("")) {
            pb.setVisibility(View.GONE);
            reliability.setVisibility(View.GONE);
            reliability_tv.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.VISIBLE);
            reliability.setVisibility(View.VISIBLE);
            reliability_tv.setVisibility(View.VISIBLE);
            reliability.setText(childText[6] + "%");
            reliability.setVisibility(View.VISIBLE);
            pb.setProgress(bar_progress);
            if (bar_progress == 0) {
                name.setTextColor(Color.GRAY);
                value.setTextColor(Color.GRAY);
                reliability.setTextColor(Color.GRAY);
                norms.setTextColor(Color.GRAY);
            } else if (bar_progress >= 75) {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_GREEN));
                pb.setProgressTintList(csl);
            } else if (bar_progress < 60) {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_RED));
                pb.setProgressTintList(csl);
            } else {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_ORANGE));
                pb.setProgressTintList(csl);
            }
        }
        if ((childText[5].equals("")) | (childText[5].equals("null"))) {
            norms.setVisibility(View.GONE);
            norms_tv.setVisibility(View.GONE);
        } else {
            norms.setVisibility(View.VISIBLE);
            norms_tv.setVisibility(View.VISIBLE);
            // The range text is the lower bound, then "-" and the upper bound unless that is
            // "null", then index 8. So "3.5", "5.1" and "u" give "3.5-5.1 u", and an upper bound
            // of "null" gives "3.5 u".
            String refs = "";
            refs += childText[5];
            if (!childText[4].equals("null")) refs += "-" + childText[4];
            refs += " " + childText[8];
            norms.setText(refs);
        }
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rows with an empty index 3 ignore taps. Other rows pass the array itself as the
                // message object, so the receiver gets the same array the row was bound from.
                if (!(childText[3].equals(""))) {
                    Message msg = h.obtainMessage(273, childText);
                    h.sendMessage(msg);
                }
            }
        });
        // Colour mode overrides the visibility set above: it hides value, reliability and range,
        // and fills the bar to 100 so that only its tint carries the result.
        if (show_results_by_color) {
            result_tv.setVisibility(View.GONE);
            value.setVisibility(View.GONE);

            reliability.setVisibility(View.GONE);
            reliability_tv.setVisibility(View.GONE);
            norms.setVisibility(View.GONE);

            norms_tv.setVisibility(View.GONE);
            pb.setProgress(100);

            // Same thresholds as above, except that 0 gives a dark grey bar instead of grey text.
            if (bar_progress == 0) {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_GREYDARK));
                pb.setProgressTintList(csl);
            } else if (bar_progress >= 75) {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_GREEN));
                pb.setProgressTintList(csl);
            } else if (bar_progress < 60) {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_RED));
                pb.setProgressTintList(csl);
            } else {
                csl = ColorStateList.valueOf(_context.getApplicationContext().getResources()
                        .getColor(R.color.KOLIBRI_ORANGE));
                pb.setProgressTintList(csl);
            }
            // In colour mode the flag recolours only the name, since the other texts are hidden.
            if(!childText[9].equals("")){
                switch (Integer.parseInt(childText[9])){
                    case (1):{
                        name.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_BLUE));
                        break;
                    }
                    case (2):{
                        name.setTextColor(_context.getResources().getColor(R.color.KOLIBRI_RED));
                        break;
                    }
                    case (0):{
                        name.setTextColor(_context.getResources().getColor(R.color.black));
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();

    }

    @Override
    public Object getGroup(int groupPosition) {

        return this._listDataHeader.get(groupPosition);

    }

    @Override
    public int getGroupCount() {

        return this._listDataHeader.size();

    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;

    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.listrow_group, null);
        }
        TextView tvGroupName = (TextView) convertView.findViewById(R.id.textViewGroupName);
        tvGroupName.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {

        return true;
    }
}
