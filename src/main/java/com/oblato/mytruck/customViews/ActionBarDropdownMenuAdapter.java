/*
 * Feeds an action bar spinner with the pairings plus one extra trailing entry that stands for all
 * trucks and is represented by a null item. The closed spinner shows the pairing held in
 * mSelectedPairing, or the all-trucks label when it is null, with mSubtitle beneath, whatever
 * position is passed in. The open drop-down lists every entry but replaces the selected pairing's
 * row with an empty placeholder view. Changing the selection or subtitle through the setters
 * notifies observers so both views redraw.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.Pairing;

public class ActionBarDropdownMenuAdapter extends ArrayAdapter<Pairing> implements SpinnerAdapter {
    private static final String TAG = ActionBarDropdownMenuAdapter.class.getName();

    /**
     * Marks the empty placeholder row so it is never reused as a real drop-down row.
     */
    private static final String COLLAPSED_ROW_TAG = "collapsed";

    private Pairing mSelectedPairing;
    private String mSubtitle;

    public ActionBarDropdownMenuAdapter(final Context context) {
        super(context, 0);
    }

    //plus 1 for the "All trucks" option
    @Override
    public int getCount() {
        // With three pairings added this returns 4; position 3 is the all-trucks entry, which
        // getItem maps to null.
        return super.getCount() + 1;
    }

    @Override
    public int getPosition(Pairing pairing) {
        if (pairing == null) {
            //last item, by convention, is the null select-all-trucks option
            return getCount() - 1;
        }

        //find the first pairing whose id matches the selected one's
        //don't check the null
        for (int i = 0; i < getCount() - 1; i++) {
            Pairing pairingToTest = getItem(i);
            // Ids are compared with equals, so a different Pairing object with the same id still
            // maps to the stored position.
            if (pairing.getPairingId().equals(pairingToTest.getPairingId())) {
                return i;
            }
        }

        // A non-null pairing whose id matches no stored pairing ends here with an unchecked
        // exception.
        throw new RuntimeException("Unable to get a valid position for pairing:" + pairing);
    }

    @Override
    public Pairing getItem(int i) {
        if (i < super.getCount()) {
            return super.getItem(i);
        } else {
            //special case for the select-all-trucks option
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        Pairing pairing = getItem(i);
        if (pairing == null) {
            return 0;
        }
        // The item id is the hash code of the pairing id, so two ids with equal hash codes share
        // an item id; the all-trucks entry uses 0.
        return pairing.getPairingId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView titleText;
        TextView subtitleText;

        //call to get the view used for the selected item, not the drop-down view
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.drop_down_menu_header, null);
        }
        titleText = (TextView) rowView.findViewById(R.id.title);
        subtitleText = (TextView) rowView.findViewById(R.id.subtitle);

        // The position is ignored here; the header reflects only the selection set through
        // setSelectedPairing.
        if (mSelectedPairing == null) {
            titleText.setText(getContext().getResources().getString(R.string.allTrucks));
            subtitleText.setText(null);
            subtitleText.setVisibility(View.GONE);
        } else {
            titleText.setText(mSelectedPairing.getName());
            subtitleText.setText(mSubtitle);
            subtitleText.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    /**
     * Provides the drop-down row view; the row of the selected pairing is collapsed
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView pairingName;
        Pairing item = getItem(position);
        View rowView;

        boolean isCurrentItemCollapsedItem = false;
        Pairing selected = mSelectedPairing;
        // Matches by pairing id, not by reference. The all-trucks entry has a null item, so it is
        // never collapsed and stays listed even when it is the current selection.
        if (item != null && selected != null && selected.getPairingId().equals(item.getPairingId())) {
            isCurrentItemCollapsedItem = true;
        }
        //hide the collapsed selected item from the drop-down menu
        if (isCurrentItemCollapsedItem) {
            // An empty View with no children stands in for the selected pairing's row.
            rowView = new View(getContext());
            rowView.setTag(COLLAPSED_ROW_TAG);
            return rowView;
        }

        rowView = convertView;
        // A recycled placeholder has no title child, so it must be replaced by a freshly inflated
        // row before the findViewById below.
        if (rowView == null || COLLAPSED_ROW_TAG.equals(rowView.getTag())) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.drop_down_menu_item, null);
        }

        pairingName = (TextView) rowView.findViewById(R.id.title);

        if (item == null) {
            pairingName.setText(getContext().getResources().getString(R.string.allTrucks));
        } else {
            pairingName.setText(item.getName());
        }

        return rowView;
    }

    public Pairing getSelectedPairing() {
        return mSelectedPairing;
    }

    public void setSelectedPairing(Pairing selectedPairing) {
        mSelectedPairing = selectedPairing;
        // Notifying makes the spinner rebuild both the header and the drop-down, so the collapsed
        // row moves to the new selection.
        notifyDataSetChanged();
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        notifyDataSetChanged();
    }

}
