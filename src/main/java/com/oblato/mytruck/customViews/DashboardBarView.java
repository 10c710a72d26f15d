/*
 * Fills a bar gauge row from one sensor reading. It checks the reading against the gauge's warn
 * limit, then passes the child DashboardBarLine the value and the low limit as fractions of the
 * sensor's normalized span. A missing sensor, a missing number, or a warn direction without its
 * limit makes the view INVISIBLE, so it keeps its space and the line is left untouched. isWarn
 * reports the result of the most recent configure call.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.SensorData;

public class DashboardBarView extends RelativeLayout {
    private static final String TAG = DashboardBarView.class.getName();

    private SensorData.Sensor mSensor;
    private boolean mWarn;

    public DashboardBarView(Context context) {
        super(context);
    }

    public DashboardBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setMalformed(boolean malformed){
        setVisibility(malformed ? INVISIBLE : VISIBLE);
    }

    public void configureWithSensor(SensorData.Sensor sensor ) {
        final SensorData.BarGauge gauge;
        final Number value;
        final int resolution;
        final float percent;

        mSensor = sensor;
        // Cleared first, so an early return for malformed data leaves isWarn false.
        mWarn = false;

        if (mSensor == null) {
            setMalformed(true);
            return;
        }
        // Assumes the sensor's gauge is a BarGauge; any other gauge type fails this cast.
        gauge = (SensorData.BarGauge) sensor.getGauge();

        value = sensor.getLatestValuePair().getNumberValue();
        if (value == null) {
            Log.e(TAG, "Didn't get valid number for bar type");
            setMalformed(true);
            return;
        }

        if (gauge.getWarn() != null ) {
            switch (gauge.getWarn()) {
                case HIGH:
                    if (gauge.getHigh() == null) {
                        Log.e(TAG, "Sensor data format error, told to warn for high limit, but no high limit specified");
                        setMalformed(true);
                        return;
                    }
                    // Reaching the limit counts: a value equal to high warns, and likewise a value
                    // equal to low in the LOW case.
                    if (value.doubleValue() >= gauge.getHigh() ) {
                        mWarn = true;
                    }
                    break;
                case LOW:
                    if (gauge.getLow() == null) {
                        Log.e(TAG, "Sensor data format error, told to warn for low limit, but no low limit specified");
                        setMalformed(true);
                        return;
                    }
                    if (value.doubleValue() <= gauge.getLow() ) {
                        mWarn = true;
                    }
                    break;
            }
        }

        setMalformed(false);

        resolution = gauge.getResolution();
        // With normalized min 0 and span 100, a value of 25 gives 0.25, and a low limit of 10 puts
        // the break line at 0.1.
        percent = ( value.floatValue() - sensor.getNormalizedMinValue()) / sensor.getNormalizedSpan();

        // Requires a DashboardBarLine child with id line inside this layout.
        DashboardBarLine line = (DashboardBarLine) findViewById(R.id.line);

        // The break line is the low limit; a gauge with no low limit has none.
        line.setBreakLine(gauge.getLow() == null ? 0 : (gauge.getLow() - sensor.getNormalizedMinValue()) / sensor.getNormalizedSpan());
        line.setValue(percent);
        line.setResolution(resolution);
    }

    public boolean isWarn() {
        return mWarn;
    }
}
