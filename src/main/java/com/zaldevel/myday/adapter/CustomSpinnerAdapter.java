/*
 * Spinner adapter whose items are the code strings passed in, while the closed spinner shows the
 * entry at the same index of a separate display array. setDisplayList must be called before the
 * spinner draws, with at least as many entries as there are codes. Drop-down rows come from
 * ArrayAdapter and show the codes themselves.
 */
package com.zaldevel.myday.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldevel.myday.R;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private String[] listDisplayed;

    public CustomSpinnerAdapter(Context context, String[] listCode) {
        super(context, R.layout.spinner_item_main, listCode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);

        ((TextView)v.findViewById(R.id.text1)).setText(listDisplayed[position]);

        return v;

    }

    public void setDisplayList(String[] listDisplayed) {
        this.listDisplayed = listDisplayed;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

}
