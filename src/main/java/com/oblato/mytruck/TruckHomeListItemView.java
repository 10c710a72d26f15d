package com.oblato.mytruck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

/**
 * View for the TruckHome menu
 */
public class TruckHomeListItemView extends FrameLayout implements Checkable {
    /** Used by {@link #onCreateDrawableState(int)} */
    private static final int[] CheckedStateSet = {
            android.R.attr.state_checked
    };
    /** @see #getText() */
    private TextView mTextView;
    /** @see #getImageResource() */
    private ImageView mImageView;
    /** @see #getImageResource */
    private int mImageResource;
    /**
     * Application provided identifier
     */
    private int mItemId = -1;

    /**
     * Boolean indicating whether the View is in the checked state or not
     */
    private boolean mIsChecked = false;

    /**
     * Child views are found only in onFinishInflate. This view must therefore be inflated from XML
     * containing list_item_name and list_item_icon. Otherwise setText and setImage will throw a
     * NullPointerException.
     */
    public TruckHomeListItemView(Context context) {
        super(context);
    }

    public TruckHomeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TruckHomeListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the text displayed in the View
     * @param text The text to be displayed, or null if no text is to be displayed.
     */
    public void setText(String text) {
        // Requires onFinishInflate to have run.
        mTextView.setText(text);
    }

    /**
     * @return The text displayed in the View.
     */
    public CharSequence getText() {
        return mTextView.getText();
    }

    /**
     * Set the icon display in the View
     * @param ResourceId The identifier of the Drawable provided as the new image.
     */
    public void setImage(int ResourceId) {
        mImageView.setImageResource(ResourceId);
        mImageResource = ResourceId;
    }

    /**
     * Get the identifier of the currently set image resource 
     * @return The identifier of the Drawable resource set for display.
     */
    public int getImageResource() {
        return mImageResource;
    }

    /**
     * Set the identifier associated with the item displayed by this View. Use this to match the item view
     * from an ArrayAdapter to the item displayed.
     * @param itemId The id of the item of the view.
     */
    public void setItemId(int itemId) {
        mItemId = itemId;
    }

    /**
     * @return Return the identifier of the item of the view.
     */
    public int getItemId() {
        return mItemId;
    }

    @CallSuper
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextView = (TextView) findViewById(R.id.list_item_name);
        mImageView = (ImageView) findViewById(R.id.list_item_icon);

        // make sure we don't trigger any actions
        setOnClickListener(null);
        setOnLongClickListener(null);
        setLongClickable(false);
        setFocusable(false);
        setClickable(false);
    }

    @CallSuper
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot in the state array for state_checked. Without it,
        // mergeDrawableStates could overflow the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        // refreshDrawableState triggers onCreateDrawableState, so selectors pick up the checked
        // state.
        mIsChecked = isChecked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        mIsChecked = !mIsChecked;
        refreshDrawableState();
    }

}
