/*
 * Caches the five child views of one timer row when the layout finishes inflating, so the adapter
 * reads fields instead of searching the view tree on every bind. Each getter returns null until
 * onFinishInflate has run.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Row of the timer list; ParkingClimateTimerListAdapter fills the children found here.
 */
public class ParkingClimateListTimerItemView extends FrameLayout {

    private Switch mState;
    private TextView mTime;
    private TextView mTargetTemp;
    private TextView mRepeat;
    private ProgressBar mSendingIcon;

    /**
     * This is the two-argument constructor that the layout inflater calls when the row is built
     * from XML.
     */
    public ParkingClimateListTimerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mState = (Switch) findViewById(R.id.timer_state);
        mTime = (TextView) findViewById(R.id.timer_time);
        mTargetTemp = (TextView) findViewById(R.id.timer_temp);
        mRepeat = (TextView) findViewById(R.id.timer_repeat);
        mSendingIcon = (ProgressBar) findViewById(R.id.timer_sending);
    }

    public Switch getState() {
        return mState;
    }

    public TextView getTime() {
        return mTime;
    }

    public TextView getTargetTemp() {
        return mTargetTemp;
    }

    public TextView getRepeat() {
        return mRepeat;
    }

    public ProgressBar getSendingIcon() {
        return mSendingIcon;
    }

    /**
     * Returns the progress bar's indeterminate drawable, the animation shown while a timer change
     * is being sent.
     */
    public Drawable getSendingFrameAnimation() {
        return mSendingIcon.getIndeterminateDrawable();
    }
}
