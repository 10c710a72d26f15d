package com.oblato.mytruck.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text in 2 px steps, down to a minimum, until it fits its laid-out
 * bounds.
 */
public class AutoResizeTextView extends TextView {
    private static final String TAG = AutoResizeTextView.class.getName();

    public interface OnTextResizeListener {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }

    /**
     * One shared canvas for off-screen layout drawing; all instances use it, so resizing belongs
     * on the UI thread.
     */
    private static final Canvas sTextResizeCanvas = new Canvas();

    private boolean mNeedsResize = false;
    /**
     * 0 means no upper limit beyond the stored base size.
     */
    private float mMaxTextSizeDp = 0;
    public static final float MIN_TEXT_SIZE_DP = 12;
    private float mMinTextSizeDp = MIN_TEXT_SIZE_DP;

    private float mTextSize;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private OnTextResizeListener mTextResizeListener;

    public AutoResizeTextView(final Context context) {
        this(context, null);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // mTextSize holds the base size in pixels that every resize starts again from.
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
        final int after) {
        mNeedsResize = true;
        //revert to the original text size
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    public void setOnResizeListener(final OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize(final float size) {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public float getMaxTextSizeDp() {
        return mMaxTextSizeDp;
    }

    public void setMaxTextSizeDp(final float textSizeDp) {
        mMaxTextSizeDp = textSizeDp;
        requestLayout();
        invalidate();
    }

    public float getMinTextSizeDp() {
        return mMinTextSizeDp;
    }

    public void setMinTextSizeDp(final float minTextSizeDp) {
        mMinTextSizeDp = minTextSizeDp;
        requestLayout();
        invalidate();
    }

    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            // The max becomes the base size in dp, e.g. 48 px at density 3 gives 16.
            mMaxTextSizeDp = mTextSize / getPaint().density;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
        final int right, final int bottom) {
        if (changed || mNeedsResize) {
            // Compound paddings are used here so drawables beside the text are excluded from the
            // space.
            final int widthLimit = (right - left) - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
            final int heightLimit = (bottom - top) - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resize the text size with default width and height
     */
    public void resizeText() {
        final int heightLimit = (getHeight() - getPaddingBottom()) - getPaddingTop();
        final int widthLimit = (getWidth() - getPaddingLeft()) - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param width available width in pixels
     * @param height available height in pixels
     */
    public void resizeText(final int width, final int height) {
        final CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text or if mTextSize has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            return;
        }

        // Get the text view's paint object
        final TextPaint textPaint = new TextPaint(getPaint());

        textPaint.density = getPaint().density;

        // this is the max allowable text size
        final float maxSize = mMaxTextSizeDp * textPaint.density;
        final float minSize = mMinTextSizeDp * textPaint.density;

        // the current text size
        final float currentSize = textPaint.getTextSize();
        float fittingSize;
        if (maxSize > 0.0f) {
            // The start is the base size capped by the max, e.g. base 60 px with max 16 dp at
            // density 3 gives 48 px.
            fittingSize = Math.min(mTextSize, maxSize);
        } else {
            fittingSize = mTextSize;
        }

        // Get the required text height
        StaticLayout layout = getTextLayout(text, textPaint, width, fittingSize);
        int textHeight = layout.getHeight();
        int textWidth = layout.getWidth();
        // Starting at 1 means the first check only uses height and width.
        int lineCount = 1;

        while (true) {

            if ((textHeight > height || textWidth > width || lineCount > Integer.MAX_VALUE) && fittingSize > minSize) {
                // Too big, decrease and try again
                fittingSize = Math.max(fittingSize - 2.0f, minSize);
                layout = getTextLayout(text, textPaint, width, fittingSize);

                textHeight = layout.getHeight();
                textWidth = layout.getWidth();
                lineCount = layout.getLineCount();

                for (int i = 0; i < lineCount; i++) {
                    // Line widths are checked because a single word wider than the limit can
                    // stretch past the layout width.
                    textWidth = Math.max(textWidth, (int) layout.getLineWidth(i));
                }
            } else { break; }
        }

        // Set the text size
        if (fittingSize != currentSize) {
            Log.d(TAG, text + " was resized from " + currentSize / textPaint.density + " to " + fittingSize / textPaint.density);
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittingSize);
            if (mTextResizeListener != null) {
                mTextResizeListener.onTextResize(this, currentSize, fittingSize);
            }
        }
        // The flag is only cleared after a real resize; the early return above leaves it set for
        // the next layout.
        mNeedsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to render text off screen before measuring
    // Helper method
    private StaticLayout getTextLayout(final CharSequence source, final TextPaint paint,
        final int width, final float textSize) {
        // Update the text paint object
        paint.setTextSize(textSize);
        final float originDensity = paint.density;
        sTextResizeCanvas.setDensity((int) originDensity);
        final StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL,
            mSpacingMult, mSpacingAdd, true);
        layout.draw(sTextResizeCanvas);
        return layout;
    }
}
