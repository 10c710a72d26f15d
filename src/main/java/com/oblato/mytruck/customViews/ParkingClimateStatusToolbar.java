/*
 * Specializes StatusToolbar for parking climate. The title comes from the parking-climate
 * comm-state lookup. In the none state, the toolbar shows a sent-to-truck success line in demo
 * mode and clears its title and message otherwise.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.oblato.mytruck.DemoModeManager;
import com.oblato.mytruck.LocalizerUtil;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.CommState;

import java.util.Calendar;

public class ParkingClimateStatusToolbar extends StatusToolbar {
    
    private Context context;

    public ParkingClimateStatusToolbar(Context context) {
        super(context);
        this.context = context;
    }

    public ParkingClimateStatusToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ParkingClimateStatusToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    String getTitle(CommState state) {
        return LocalizerUtil.getLocalizedCommStateParkingCLimateTitle(state,
            this.getContext());
    }

    @Override
    void noneStateHandle(String title, String message) {
        if (DemoModeManager.isDemoModeActivated()) {
            // The text is the sent-to-truck label, then the current time, a dash, and the current
            // date. The same string is passed as both title and message.
            Long now = Calendar.getInstance().getTimeInMillis();
            String s = context.getResources().getString(R.string.sent_to_truck) + " "
                + LocalizerUtil.getTimeFormatter().format(now) + " - "
                + LocalizerUtil.getDateOnlyFormatter().format(now);
            succeedCommWithTitleAndMessage(s, s);
        } else {
            clearMessageAndTitle();
        }
    }

}
