/*
 * Joins several child adapters into one list. Each non-empty section shows a header row followed
 * by its items, and one bottom-shadow row ends the list. A global position is walked section by
 * section to find the adapter that owns it and the local index within it. Headers come from a
 * shared SectionHeaderAdapter, and an inner observer passes child data changes on to this
 * adapter's own observers.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.oblato.mytruck.R;

import java.util.ArrayList;
import java.util.List;

public class SectionedListAdapter extends BaseAdapter {

    private static final String TAG = SectionedListAdapter.class.getName();

    /**
     * Child adapters are kept in the order added, at the same indexes as their titles in mHeaders.
     */
    private final List<ListAdapter> mSectionAdapters = new ArrayList<>();
    private final SectionHeaderAdapter mHeaders;
    private final MySetObserver mMySetObserver;
    private final Context mContext;

    public SectionedListAdapter(Context context, int layoutId) {
        super();
        mHeaders = new SectionHeaderAdapter(context, layoutId);
        mMySetObserver = new MySetObserver();
        mContext = context;
    }

    /**
     * Sections appear in the order added, and this adapter starts observing the child for changes.
     */
    public void addSection(String title, ListAdapter adapter) {
        mHeaders.add(title);
        mSectionAdapters.add(adapter);
        adapter.registerDataSetObserver(mMySetObserver);
    }

    /**
     * Unregisters from each child before dropping it, so cleared adapters no longer trigger
     * refreshes here.
     */
    public void clear() {
        mHeaders.clear();
        for (ListAdapter adapter : mSectionAdapters) {
            adapter.unregisterDataSetObserver(mMySetObserver);
        }
        mSectionAdapters.clear();
    }

    /**
     * Returns the owning adapter and its local index, or null past the last section, which is the
     * shadow row. Example: with counts 2, 0 and 3, position 3 is the header at section index 2,
     * position 5 is item 1 of the third adapter, and position 7 gives null.
     */
    private Pair<ListAdapter, Integer> getAdapterAndLocalPositionForPosition(int position) {
        int sectionIndex = 0;
        for (ListAdapter adapter : mSectionAdapters) {
            final int sectionLength;
            if (adapter.getCount() > 0) {
                sectionLength = adapter.getCount() + 1;
            } else {
                // No header for empty sections
                sectionLength = 0;
            }
            if (position < sectionLength) {
                // Found section
                if (position == 0) {
                    // It's a header
                    return new Pair<ListAdapter, Integer>(mHeaders, sectionIndex);
                } else {
                    // It's an adapter element
                    return new Pair<ListAdapter, Integer>(adapter, position - 1);
                }
            }
            // An empty section takes no positions but still advances sectionIndex, which keeps it
            // aligned with the header titles.
            position -= sectionLength;
            sectionIndex++;
        }
        // Didn't find enclosing section
        return null;
    }

    //Internal interface
    @Override
    public int getItemViewType(int position) {
        // Type 0 is the shadow row and type 1 is a header. Child types follow from 2, offset by
        // the type counts of earlier adapters. With adapters having 1 and 2 types, the second
        // adapter's types become 3 and 4.
        Pair<ListAdapter, Integer> section = getAdapterAndLocalPositionForPosition(position);
        if (section == null) {
            // Unknown type
            return 0;
        } else if (section.first == mHeaders) {
            // Header is always type 1
            return 1;
        } else {
            // Adapter elements have types translated (there's only one header)
            int viewType = 2;
            for (Adapter adapter : mSectionAdapters) {
                if (adapter == section.first) {
                    // Found right adapter
                    return viewType + adapter.getItemViewType(section.second);
                } else {
                    viewType += adapter.getViewTypeCount();
                }
            }
        }
        throw new ArrayIndexOutOfBoundsException("getItemViewType for position not mapping to any adapter");
    }

    @Override
    public int getViewTypeCount() {
        // Counts the two reserved types plus every child's types, so each type returned above
        // stays below this count.
        int viewTypeCount = 2;
        for (Adapter adapter : mSectionAdapters) {
            viewTypeCount += adapter.getViewTypeCount();
        }
        return viewTypeCount;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Pair<ListAdapter, Integer> section = getAdapterAndLocalPositionForPosition(position);
        // The shadow row and headers report as disabled. Child items defer to their own adapter.
        return section != null && section.first.isEnabled(section.second);
    }

    //Usual interface
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<ListAdapter, Integer> section = getAdapterAndLocalPositionForPosition(position);
        if (section == null) {
            // The shadow row is inflated new each time and ignores convertView.
            return LayoutInflater.from(mContext).inflate(R.layout.view_list_bottom_shadow, null);
        }
        return section.first.getView(section.second, convertView, parent);
    }

    @Override
    public int getCount() {
        // Each non-empty section adds its items plus one header, so counts 2, 0 and 3 give 1 + 3 +
        // 4 = 8.
        int countTotal = 1; // At least one item for bottom shadow
        for (Adapter adapter : mSectionAdapters) {
            if (adapter.getCount() > 0) {
                countTotal += adapter.getCount() + 1;
            }
        }
        return countTotal;
    }

    @Override
    public Object getItem(int position) {
        Pair<ListAdapter, Integer> section = getAdapterAndLocalPositionForPosition(position);
        if (section == null) {
            return null;
        }
        return section.first.getItem(section.second);
    }

    @Override
    public long getItemId(int position) {
        // The id is the global position, so it changes when rows are inserted above.
        return position;
    }

    private class MySetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            notifyDataSetInvalidated();
        }
    }
}
