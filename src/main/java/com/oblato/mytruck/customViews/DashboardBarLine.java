/*
 * Draws one horizontal bar split by a break point; both the value and the break are fractions of
 * the view width. When the value is at or below the break, the filled part uses the error color.
 * Otherwise it uses the accent color, with a 10 px gap at the break. Evenly spaced 10 px ticks in
 * the surface color divide the bar into resolution sections. Setters only store values, and the
 * new state appears on the next onDraw.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.oblato.mytruck.R;

public class DashboardBarLine extends View {

    private int resolution;

    /**
     * Fraction of the bar width where the break gap sits; 0 until set.
     */
    private Double breakLine;

    private float value;

    private Paint paint = new Paint();

    private Paint resolutionBreak = new Paint();

    private Paint paintBackground = new Paint();


    public DashboardBarLine(Context context) {
        super(context);
        init(null);
    }

    public DashboardBarLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DashboardBarLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        paint.setColor(getResources().getColor(R.color.colorAccent2));
        paint.setStrokeWidth(getResources().getDimension(R.dimen.dashboard_progress_height));

        paintBackground.setColor(getResources().getColor(R.color.progressbar_background));
        paintBackground.setStrokeWidth(getResources().getDimension(R.dimen.dashboard_progress_height));

        resolutionBreak.setColor(getResources().getColor(R.color.colorSurface));
        resolutionBreak.setStrokeWidth(getResources().getDimension(R.dimen.dashboard_progress_height) / 2);

        breakLine = 0.0;
        value = 0;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ten pixels are held back for the gap at the break. For a 210 px view with value 0.5 and
        // breakLine 0.25, progressPixel is 100 and breakPixel is 50. Accent then runs over 0–50
        // and 60–110, and background over 110–210. With value 0.2, progressPixel is 40, so error
        // color covers 0–40 and background covers the rest.
        int amountOfPixel = getMeasuredWidth() - 10;
        int progressPixel = (int) (value * amountOfPixel);
        int breakPixel = (int) (breakLine * amountOfPixel);

        if (progressPixel <= breakPixel) {
            paint.setColor(getResources().getColor(R.color.colorError));
            canvas.drawLine(0, 0, progressPixel, 0, paint);
            canvas.drawLine(progressPixel, 0, breakPixel, 0, paintBackground);
            canvas.drawLine(breakPixel + 10, 0, getMeasuredWidth(), 0, paintBackground);
        } else {
            paint.setColor(getResources().getColor(R.color.colorAccent2));
            canvas.drawLine(0, 0, breakPixel, 0, paint);
            canvas.drawLine(breakPixel + 10, 0, progressPixel + 10, 0, paint);
            canvas.drawLine(progressPixel + 10, 0, getMeasuredWidth(), 0, paintBackground);
        }

        // draw resolution breaks
        for (int i = 1; i < resolution; i++) {
            // For width 200 and resolution 4, ticks start at 50, 100 and 150. A resolution of 0 or
            // 1 draws none.
            canvas.drawLine(i * getMeasuredWidth() / resolution, 0, i * getMeasuredWidth() / resolution + 10, 0, resolutionBreak);
        }
    }

    public void setBreakLine(double breakLine) {
        this.breakLine = breakLine;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

}
