/*
 * Backs a list of editable key/value rows, each a StringPair with two text fields, a pick button
 * and a delete button. Edits flow into the pair through text watchers held in each row's
 * ViewHolder, and these watchers are retargeted whenever a recycled row is bound to another item.
 * The pick button opens one shared StringPickerDialog. mChosenItem carries the row position from
 * that click to the dialog callback, which writes the chosen value into the pair's key and redraws
 * the list.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belnozo.tap2deploy.util.StringPair;
import com.belnozo.tap2deploy.util.StringPairTextWatcher;

import java.util.List;

public class StringPairAdapter extends ArrayAdapter<StringPair> implements
        View.OnClickListener, DialogInterface.OnClickListener {
    private Activity mActivity;
    /**
     * These are parallel arrays: the dialog shows mLabels, and the entry at the same index in
     * mValues is what gets stored as the key.
     */
    private String[] mLabels, mValues;
    private int mChosenItem;
    private StringPickerDialog mDialog;

    public StringPairAdapter(Activity activity, List<StringPair> objects, String[] labels,
            String[] values) {
        super(activity, R.layout.pair_item, objects);
        mActivity = activity;
        mLabels = labels;
        mValues = values;
        mDialog = new StringPickerDialog(mLabels, this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        StringPair item = getItem(position);
        if (convertView == null) {
            LayoutInflater i = mActivity.getLayoutInflater();
            convertView = i.inflate(R.layout.pair_item, parent, false);
            holder = new ViewHolder();
            holder.pick = (Button) convertView.findViewById(R.id.pair_pick_key);
            holder.pick.setOnClickListener(this);
            holder.del = (ImageButton) convertView.findViewById(R.id.pair_delete);
            holder.del.setOnClickListener(this);
            holder.key = (EditText) convertView.findViewById(R.id.pair_key);
            holder.value = (EditText) convertView.findViewById(R.id.pair_value);

            // The key watcher also gets the value field, so it can switch that field's input type
            // as the key changes.
            holder.keyWatcher = new PassPairWatcher(item, true, holder.value);
            holder.valueWatcher = new StringPairTextWatcher(item, false);

            holder.key.addTextChangedListener(holder.keyWatcher);
            holder.value.addTextChangedListener(holder.valueWatcher);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;

        // Tags are reset on every bind because a recycled view may have held another position.
        // onClick reads them to know which row was tapped.
        holder.pick.setTag(position);
        holder.del.setTag(position);

        String key = item.first;
        String value = item.second;

        // Watchers are pointed at the current item before setText, so the text written below lands
        // in this pair rather than in the one the recycled row showed before.
        holder.keyWatcher.item = item;
        holder.valueWatcher.item = item;

        holder.key.setText(key);
        holder.value.setText(value);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pair_pick_key:
                mChosenItem = (Integer) v.getTag();
                mDialog.showDialog(mActivity.getFragmentManager());
                break;
            case R.id.pair_delete:
                // The item is found by position from the tag. For example, tapping delete on the
                // third row removes getItem(2).
                remove(getItem((Integer)v.getTag()));
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // which is the index of the tapped label, and mChosenItem was set by the last
            // pick-button click. Picking label 1 stores mValues[1] as that row's key.
            String value = mValues[which];
            StringPair item = getItem(mChosenItem);
            item.first = value;
            notifyDataSetChanged();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    public static class ViewHolder {
        int position;
        Button pick;
        ImageButton del;
        EditText key, value;
        PassPairWatcher keyWatcher;
        StringPairTextWatcher valueWatcher;
    }

    private static class PassPairWatcher extends StringPairTextWatcher {
        /**
         * The value field of the same row, whose input type follows the key text.
         */
        EditText mayPassword;
        public PassPairWatcher(StringPair item, boolean key, EditText mayPassword) {
            super(item, key);
            this.mayPassword = mayPassword;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().equals("w")) { // the value of key "w" is masked as a password
                mayPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                         InputType.TYPE_TEXT_VARIATION_PASSWORD |
                         InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                // Any other key keeps the value readable, including one that only starts with w,
                // since the match is on the whole text.
                mayPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                         InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            super.afterTextChanged(s);
        }
    }
}
