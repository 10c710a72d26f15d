/*
 * Wraps a list of parking climate timers with a count read once from the list's size when it is
 * built; the list is stored as given, not copied.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.List;

public class ParkingClimateTimers {
    private int mCount;
    private List<ParkingClimateTimer> mItems;

    public ParkingClimateTimers() {
    }

    public ParkingClimateTimers(List<ParkingClimateTimer> items) {
        mItems = items;
        // items must not be null, since size is called on it here; later changes to the list leave
        // the count unchanged.
        mCount = mItems.size();
    }

    public int getCount() {
        return mCount;
    }

    public List<ParkingClimateTimer> getItems() {
        return mItems;
    }

}
