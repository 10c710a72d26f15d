/*
 * Binds AboutMenuItem rows into a list. Each row shows the item's title, shows its info line only
 * when info is non-null, and shows a trailing more icon only when the item has more. Rows without
 * more are also reported as disabled, so the list lets only those rows be selected.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.mytruck.R;

import java.util.List;

public class AboutListAdapter extends ArrayAdapter<AboutMenuItem> {

    public AboutListAdapter(Context context, int resource, int textViewResourceId, List<AboutMenuItem> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AboutMenuItem item = getItem(position);
        View rowView = convertView;
        if (rowView == null) {
            // A recycled convertView skips inflation. It keeps the android text1, text2 and
            // about_more children that the lookups below need.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.view_about_list_item_more, null);
        }

        TextView title = (TextView) rowView.findViewById(android.R.id.text1);
        TextView info = (TextView) rowView.findViewById(android.R.id.text2);
        ImageView more = (ImageView) rowView.findViewById(R.id.about_more);

        title.setText(item.getTitle());
        info.setText(item.getInfo());

        //hide the info text when there is none
        info.setVisibility((item.getInfo() == null) ? View.GONE : View.VISIBLE);
        more.setVisibility(item.hasMore() ? View.VISIBLE : View.GONE);

        return rowView;
    }

    /**
     * Clickability follows the same flag as the more icon, so an item built with more set to false
     * is a plain, disabled row.
     */
    @Override
    public boolean isEnabled(int position) {
        AboutMenuItem item = getItem(position);
        return item.hasMore();
    }

}
