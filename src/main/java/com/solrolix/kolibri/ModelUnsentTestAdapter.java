/*
 * Shows stored tests that await upload as RecyclerView rows, each with a checkbox and a delete
 * button. Selection is kept in two places, each item's isSelected flag and the item_list_checked
 * list, and the checkbox listener and cleanCheckedTests keep them in step. The delete button opens
 * a confirmation dialog. On confirm, deleteTestForUpload removes the test from the nested map read
 * and saved through BluetoothModule, and only if that succeeds is the item dropped from both lists
 * and the shared "ecgCounter" lowered. setItemsEnable sets every item's enabled flag, which the
 * touch listeners read to block input.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ModelUnsentTestAdapter extends RecyclerView.Adapter<ModelUnsentTestAdapter.ViewHolder> {
    public ArrayList<ModelUnsendTest> item_list;
    public ArrayList<ModelUnsendTest> item_list_checked;

    public ModelUnsentTestAdapter(ArrayList<ModelUnsendTest> itemList) {
        // The caller's list is kept, not copied, so removals here also change the caller's list.
        this.item_list = itemList;
        item_list_checked = new ArrayList<>();
    }

    /**
     * indexOf and remove compare by identity, because ModelUnsendTest does not override equals.
     * Each checked item still in item_list loses its flag, then the checked list is emptied and
     * every row redrawn.
     */
    public void cleanCheckedTests() {
        for (ModelUnsendTest item : item_list_checked) {
            int index = item_list.indexOf(item);
            if (index != -1 && index < item_list.size()) {
                item_list.get(index).setSelected(false);
            }
        }
        item_list_checked.clear();
        notifyDataSetChanged();

    }

    public ArrayList getCheckedTests() {
        return item_list_checked;
    }

    /**
     * Returns false and skips the redraw when the item is not in the list.
     */
    public boolean deleteItem(ModelUnsendTest item) {
        if (item_list.contains(item)) {
            item_list.remove(item);
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks the stored map by user type, then user id, then patient id, to a map of tests whose
     * values are HashMaps holding a "time" entry. The first test whose time equals this item's
     * date-and-time text is removed and the whole map is saved back. The entries for all three
     * keys must exist. Returns whether a test was removed.
     */
    public boolean deleteTestForUpload(ModelUnsendTest modelItem, Context context) {
        LinkedHashMap t = BluetoothModule.needToSendRead(context);
        LinkedHashMap patients_by_user_id = (LinkedHashMap) t.get(modelItem.getUser_type());
        LinkedHashMap tests_by_patient = (LinkedHashMap) patients_by_user_id.get(modelItem.getUser_id());
        String time = modelItem.getTestDateAndTime();
        LinkedHashMap tests_by_time = (LinkedHashMap) tests_by_patient.get(modelItem.getPatientId());
        boolean is_done = false;
        Object temp_time;
        for (Object ti : tests_by_time.keySet()) {
            temp_time = ((HashMap) tests_by_time.get(ti)).get("time");
            if (temp_time.equals(time)) {
                // The break right after the removal ends the loop before the key iterator would
                // step over the changed map.
                tests_by_time.remove(ti);
                is_done = true;
                break;

            }
        }
        tests_by_patient.put(modelItem.getPatientId(), tests_by_time);
        patients_by_user_id.put(modelItem.getUser_id(), tests_by_patient);
        t.put(modelItem.getUser_type(), patients_by_user_id);
        BluetoothModule.needToSendSave(t, context);
        return is_done;


    }

    /**
     * Sets the flag on every item at once and redraws, so all rows take the new state together.
     */
    public void setItemsEnable(boolean flag) {
        for (ModelUnsendTest item : item_list) {
            item.setEnabled(flag);
        }
        notifyDataSetChanged();

    }

    public ArrayList getItemList() {

        return this.item_list;
    }


    @Override
    public int getItemCount() {
        return item_list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent discards the layout parameters of the row layout's root.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, null);
        ModelUnsentTestAdapter.ViewHolder viewHolder = new ModelUnsentTestAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        holder.item_name.setText(item_list.get(pos).getPatientName() + ", Age:" + item_list.get(pos).getPatientAge() + "\nDate and time:" + item_list.get(pos).getTestDateAndTime());
        String selectedGender = item_list.get(pos).getPatientGender();
        // Only "male" sets an icon; any other gender clears the image of a recycled row. A
        // null gender throws here.
        switch (selectedGender) {
            case "male":
                holder.genderImage.setImageResource(R.drawable.male);
                break;
            default:
                holder.genderImage.setImageDrawable(null);
                break;
        }
        holder.chkSelected.setChecked(item_list.get(pos).isSelected());
        holder.chkSelected.setTag(item_list.get(pos));
        // Returning true consumes the touch, so a disabled item's checkbox never toggles. The item
        // comes from the tag set just above, because a recycled view may show a different
        // position.
        holder.chkSelected.setOnTouchListener((v, event) -> !((ModelUnsendTest) ((CheckBox) v).getTag()).getEnabled());
        holder.btn_delete.setTag(item_list.get(pos));
        holder.btn_delete.setOnTouchListener((v, event) -> !((ModelUnsendTest) ((ImageButton) v).getTag()).getEnabled());
        // For an enabled item, the selection flag follows the new checkbox state and the item is
        // added to or removed from the checked list. For a disabled item, the checkbox is greyed
        // out and the selection stays as it was.
        holder.chkSelected.setOnClickListener(v -> {
            CheckBox cb = (CheckBox) v;
            ModelUnsendTest contact = (ModelUnsendTest) cb.getTag();
            if (contact.getEnabled()) {
                cb.setEnabled(true);
                contact.setSelected(cb.isChecked());
                item_list.get(pos).setSelected(cb.isChecked());
                if (item_list.get(pos).isSelected()) {
                    item_list_checked.add(item_list.get(pos));
                } else {
                    item_list_checked.remove(item_list.get(pos));
                }
            } else {
                cb.setEnabled(false);
            }
        });

        // Fills a confirmation dialog with the row's name, age, date-and-time and gender icon.
        // Cancelling does nothing.
        holder.btn_delete.setOnClickListener(v -> {
            AlertDialog.Builder build = new AlertDialog.Builder(v.getContext());
            LayoutInflater layoutvariation = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = layoutvariation.inflate(R.layout.dialog_delete_test, null);
            ImageView genderImage = dialog.findViewById(R.id.genderImage);
            TextView item_name = dialog.findViewById(R.id.txt_Name);
            String selectedGender1 = item_list.get(pos).getPatientGender();
            switch (selectedGender1) {
                case "male":
                    genderImage.setImageResource(R.drawable.male);
                    break;
            }
            item_name.setText(item_list.get(pos).getPatientName() + ", Age:" + item_list.get(pos).getPatientAge() + "\nDate and time:" + item_list.get(pos).getTestDateAndTime());
            build.setView(dialog);
            build.setMessage("Do you want to delete this test before uploading?").setCancelable(false).setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                //Set a positive button and create a listener for that button
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // pos is the position captured when the row was bound. notifyDataSetChanged
                    // after a removal rebinds every row, so later clicks use current positions.
                    if (deleteTestForUpload(item_list.get(pos), v.getContext())) {
                        ModelUnsendTest item = item_list.get(pos);
                        if (item_list_checked.contains(item)) {
                            item_list_checked.remove(item);
                        }
                        item_list.remove(item);
                        notifyDataSetChanged();
                        // After a removal, "ecgCounter" in the "Klbr" preferences drops by one but
                        // never below 1: for example, 3 becomes 2, while 1 or 0 stays as it is.
                        // commit writes synchronously on the UI thread.
                        SharedPreferences SP = v.getContext().getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                        int ecgCounter = SP.getInt("ecgCounter", 0);
                        if (ecgCounter > 1) {
                            ecgCounter--;
                            SP.edit().putInt("ecgCounter", ecgCounter).commit();
                        }
                    } else {
                        Toast.makeText(v.getContext(), "No item do remove", Toast.LENGTH_SHORT).show();

                    }

                }
            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            build.show();
        });

    }

    /**
     * Looks up the four child views of a row once, so binding can reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView item_name;
        public ImageButton btn_delete;
        public CheckBox chkSelected;
        public ImageView genderImage;

        public ViewHolder(View itemView) {
            super(itemView);
            item_name = (TextView) itemView.findViewById(R.id.txt_Name);
            btn_delete = (ImageButton) itemView.findViewById(R.id.btn_delete_unit);
            chkSelected = (CheckBox) itemView.findViewById(R.id.chk_selected);
            genderImage = (ImageView) itemView.findViewById(R.id.genderImage);
        }
    }

}
