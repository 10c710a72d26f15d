/*
 * Turns a list of lamps into rows that cannot be clicked, built from the dashboard list item
 * layouts, showing each lamp's title and, when it has one, an icon loaded from its URL. The list
 * is kept as given and read through getLamps; a null list shows as empty.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class DashboardLampListAdapter extends ArrayAdapter<DashboardLampStatusFragment.Lamp> {

    private static final String TAG = DashboardLampListAdapter.class.getName();
    private List<DashboardLampStatusFragment.Lamp> mLamps;

    public DashboardLampListAdapter(Context context, List<DashboardLampStatusFragment.Lamp> lamps) {
        // Passes -1 as the resource because getView inflates its own rows; the superclass's own
        // item list stays empty, since counts and items come from mLamps.
        super(context, -1);
        mLamps = lamps;
    }

    @Override
    public DashboardLampStatusFragment.Lamp getItem(int position) {
        return getLamps().get(position);
    }

    @Override
    public int getCount() {
        return getLamps() == null ? 0 : getLamps().size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        DashboardLampStatusFragment.Lamp lamp = getItem(position);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Builds a new row only when none is recycled: the base item layout with the text layout
        // inflated into its content area.
        if (view == null) {
            View baseView = layoutInflater.inflate(R.layout.view_dashboard_list_item_base, null);
            ViewGroup contentView = (ViewGroup)baseView.findViewById(R.id.content_view);
            layoutInflater.inflate(R.layout.view_dashboard_list_item_text, contentView);
            view = baseView;
        }

        ((TextView)view.findViewById(R.id.title)).setText(lamp.getTitle());
        ImageView iconView = (ImageView) view.findViewById(R.id.list_item_icon);
        // Visibility is set both ways because rows are recycled; INVISIBLE rather than GONE keeps
        // the icon's space in the row.
        if (lamp.getIcon() == null) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(iconView, lamp.getIcon());
        }
        ((ImageView) view.findViewById(R.id.warning_triangle)).setVisibility(View.GONE);

        return view;
    }

    public List<DashboardLampStatusFragment.Lamp> getLamps() {
        return mLamps;
    }

    /**
     * Every row is disabled, so the lamps show as a plain list with no selection or clicks.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
