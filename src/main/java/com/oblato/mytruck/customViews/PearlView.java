/*
 * Draws a row of equal pearl drawables, one marked as selected, to show progress through a number
 * of steps. The count and the selected index are read and written under mLock, and onDraw copies
 * both under the lock before drawing. Changing the count requests a new layout because the width
 * depends on it; changing the selection only invalidates.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.oblato.mytruck.R;

/**
 * Shows a sequence of pearls. Use it as progress indicator.
 */
public final class PearlView extends View {
    /**
     * Both drawables get bounds at their intrinsic size once in the constructor, so onDraw only
     * has to translate the canvas between pearls.
     */
    private final Drawable mPearl;
    private final Drawable mPearlSelected;
    private int mNPearls;
    private int mSelected;
    private final Object mLock = new Object();

    private static final int PEARL_DISTANCE = 10;


    public PearlView(final Context context) {
        super(context);
        mPearl = context.getResources().getDrawable(R.drawable.pear_view_normal);
        mPearl.setBounds(0, 0, mPearl.getIntrinsicWidth(), mPearl.getIntrinsicHeight());
        mPearlSelected = context.getResources().getDrawable(R.drawable.pear_view_active);
        mPearlSelected.setBounds(0, 0, mPearlSelected.getIntrinsicWidth(), mPearlSelected.getIntrinsicHeight());



    }

    public PearlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mPearl = context.getResources().getDrawable(R.drawable.pear_view_normal);
        mPearl.setBounds(0, 0, mPearl.getIntrinsicWidth(), mPearl.getIntrinsicHeight());
        mPearlSelected = context.getResources().getDrawable(R.drawable.pear_view_active);
        mPearlSelected.setBounds(0, 0, mPearlSelected.getIntrinsicWidth(), mPearlSelected.getIntrinsicHeight());
    }

    /** Set number of pearls. **/
    public void setNumberOfPearls(final int n) {
        if (n < 0) {
            throw new IllegalArgumentException(
                "Number of pearls cannot be less than 0. <" + n + ">");
        }

        synchronized (mLock) {
            mNPearls = n;
            // Keeps the selection in range after shrinking. Cutting 5 pearls to 3 with pearl 4
            // selected moves it to 2, and cutting to 0 resets it to 0.
            if (mSelected >= mNPearls) {
                mSelected = Math.max(0, mNPearls - 1);
            }
        }

        requestLayout();
    }

    /** Get number of pearls. **/
    public int getNumberOfPearls() {
        synchronized (mLock) {
            return mNPearls;
        }
    }

    /** Select a pearl. **/
    public void setSelectedPearl(final int n) {
        synchronized (mLock) {
            // With no pearls every index is rejected, since the range [0, 0) is empty.
            if (n < 0 || n >= mNPearls) {
                throw new IllegalArgumentException(
                    "Selected pearl <" + n + "> is out of range [0, " + mNPearls + ")");
            }

            mSelected = n;
        }
        invalidate();
    }

    /** Get the index of the selected pearl **/
    public int getSelectedPearl() {
        synchronized (mLock) {
            return mSelected;
        }
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int nPearls = getNumberOfPearls();

        final int w = mPearl.getIntrinsicWidth();
        final int h = mPearl.getIntrinsicWidth();

        // For 3 pearls of 20 px: 20 + 2*20 + 2*10 = 80 px. With 0 pearls the width is 0.
        final int totalW = w + (nPearls - 1) * w + (nPearls - 1) * PEARL_DISTANCE;

        setMeasuredDimension(Math.max(0, totalW), h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Each step moves right by one pearl width plus PEARL_DISTANCE, so pearl i is drawn at x =
        // i * (width + 10).
        final int pearlInc = mPearl.getIntrinsicWidth() + PEARL_DISTANCE;

        final int nPearls;
        final int selected;

        synchronized (mLock) {
            nPearls = mNPearls;
            selected = mSelected;
        }

        for (int i = 0; i < nPearls; ++i) {
            if (i == selected) {
                mPearlSelected.draw(canvas);
            } else {
                mPearl.draw(canvas);
            }

            canvas.translate(pearlInc, 0);
        }
    }

}
