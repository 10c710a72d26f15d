/*
 * Shows section titles as list rows that cannot be selected, using its own header layout for each
 * title.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblato.mytruck.R;

public class SectionHeaderAdapter extends ArrayAdapter<String> {
    public SectionHeaderAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Every header reports as disabled, so tapping one does nothing.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and ignores convertView. With a null parent, the
        // layout's root layout parameters are not applied.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_section_header, null);
        ((TextView) convertView.findViewById(R.id.list_title)).setText(getItem(position));
        return convertView;
    }
}
