/*
 * Keeps a status bar that shows one communication state at a time as a title plus one of three
 * icons: done, error or progress. Two kinds of calls feed the single private setter. The fetch
 * calls use fixed string resources. setCommState takes a localized title and description from a
 * CommState. mCommunicating is set while a CommState is WORKING and cleared by every other
 * CommState outcome; while it is set, the fetch calls do nothing. The last description is kept in
 * mInfoText, and getPopupIntent turns it into the text of a popup.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblato.mytruck.LocalizerUtil;
import com.oblato.mytruck.PopupPositiveNegativeActivity;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.CommState.State;

public class StatusToolbar extends RelativeLayout {

	// Setup field
	private TextView mTitleTextView;
	private ImageView mDoneIcon;
	private ImageView mErrorIcon;
	private ProgressBar mWorkingIcon;

	// Helper fields
	private boolean mCommunicating;

	/**
	 * Description of the last state shown. It is stored even before the layout is inflated, and it
	 * stays null until a state is first set.
	 */
	private String mInfoText;

	public StatusToolbar(Context context) {
		super(context);
	}

	public StatusToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getInfoText() {
		return mInfoText;
	}

	/**
	 * Inflates the content layout into this view and looks up the title and the three icons. Until
	 * this runs those fields are null, so setInfoAndState only records the description.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.view_status_toolbar_content, this);

		mDoneIcon = (ImageView) this.findViewById(R.id.done_icon);
		mErrorIcon = (ImageView) this.findViewById(R.id.error_icon);
		mWorkingIcon = (ProgressBar) this.findViewById(R.id.working_icon);
		mTitleTextView = (TextView) this.findViewById(R.id.title);
	}

	/**
	 * Stores the description first, then returns early if the views aren't inflated yet. Otherwise
	 * it shows the title and makes exactly one icon visible for OK (done), FAILED (error) or
	 * WORKING (progress); any other state hides all three.
	 */
	private void setInfoAndState(String info, String description, State state) {

		mInfoText = description;

		if (mTitleTextView == null) {
			return;
		}

		// Show the title and the icon matching the state
		mTitleTextView.setText(info);
		mTitleTextView.setVisibility(View.VISIBLE);

		if (state == State.OK) {
			mDoneIcon.setVisibility(View.VISIBLE);
		} else {
			mDoneIcon.setVisibility(View.GONE);
		}

		if (state == State.FAILED) {
			mErrorIcon.setVisibility(View.VISIBLE);
		} else {
			mErrorIcon.setVisibility(View.GONE);
		}

		if (state == State.WORKING) {
			mWorkingIcon.setVisibility(View.VISIBLE);
		} else {
			mWorkingIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * Like the other fetch calls, this returns at once while a CommState exchange is marked
	 * WORKING, so it can't replace that status.
	 */
	public void startFetch() {

		if (mCommunicating) {
			return;
		}

		setInfoAndState(getContext().getResources().getString(R.string.contactingServer),
				getContext().getResources().getString(R.string.contactingBackOfficeServer), CommState.State.WORKING);
	}

	public void succeedFetch() {

		if (mCommunicating) {
			return;
		}

		setInfoAndState(getContext().getResources().getString(R.string.displayingCashedData),
				getContext().getResources().getString(R.string.displayedDataPreviouslyRetrievedFromTruck), CommState.State.OK);
	}

	public void succeedFetchTruckData() {

		if (mCommunicating) {
			return;
		}

		setInfoAndState(getContext().getResources().getString(R.string.updatedFromTruck), getContext().getResources().getString(R.string.succeededConntactingTruck),
				CommState.State.OK);
	}

	/**
	 * The error message is formatted into the failedToContactTheServer string, so it ends up in
	 * the popup description while the title stays generic.
	 */
	public void failedFetchWithMessage(String errorMessage) {

		if (mCommunicating) {
			return;
		}

		setInfoAndState(getContext().getResources().getString(R.string.serverUnreachable), String.format(getContext().getString(R.string.failedToContactTheServer), errorMessage),
				CommState.State.FAILED);
	}

	/**
	 * Only this WORKING path sets mCommunicating. The OK and FAILED helpers clear it, which lets
	 * the fetch calls update the bar again.
	 */
	private void startCommWithTitleAndMessage(String infoText, String textDescription) {
		mCommunicating = true;
		setInfoAndState(infoText, textDescription, State.WORKING);
	}

	void succeedCommWithTitleAndMessage(String infoText, String textDescription) {
		mCommunicating = false;
		setInfoAndState(infoText, textDescription, State.OK);
	}

	private void failedCommWithTitleAndMessage(String infoText, String textDescription) {
		mCommunicating = false;
		setInfoAndState(infoText, textDescription, State.FAILED);
	}

	/**
	 * Looks up the localized title and description, then dispatches on the state. A null CommState
	 * or a null state value shows FAILED with null title and description. Any state other than OK,
	 * WORKING and FAILED goes to noneStateHandle, which also shows FAILED, so mCommunicating ends
	 * up set only for WORKING.
	 */
	public void setCommState(CommState commstate) {

		// failed when no state or no state-value was passed
		if (commstate == null || commstate.getState() == null) {
			failedCommWithTitleAndMessage(null, null);
			return;
		}

		final String title = getTitle(commstate);
		final String descriptionTxt = LocalizerUtil.getLocalizedCommStateMessage(commstate, "?", (getContext()));

		switch (commstate.getState()) {
		case OK:
			succeedCommWithTitleAndMessage(title, descriptionTxt);
			break;
		case WORKING:
			startCommWithTitleAndMessage(title, descriptionTxt);
			break;
		case FAILED:
			failedCommWithTitleAndMessage(title, descriptionTxt);
			break;
		default:
			noneStateHandle(title, descriptionTxt);
		}
	}

	void noneStateHandle(String title, String descr) {
		failedCommWithTitleAndMessage(title, descr);
	}

	/**
	 * Hides the title and every icon without touching mInfoText or mCommunicating, so the popup
	 * text and the fetch blocking stay as they were.
	 */
	void clearMessageAndTitle() {

		mTitleTextView.setVisibility(View.GONE);
		mDoneIcon.setVisibility(View.GONE);
		mErrorIcon.setVisibility(View.GONE);
		mWorkingIcon.setVisibility(View.GONE);
	}

	String getTitle(CommState commstate) {
		return LocalizerUtil.getLocalizedCommStateTitle(commstate, getContext());

	}

	/**
	 * Builds the popup intent from the last stored description, with the platform's OK label as
	 * the positive button; no negative-button extra is added.
	 */
	public Intent getPopupIntent(){
		Intent intent = new Intent(getContext(), PopupPositiveNegativeActivity.class);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_TEXT, mInfoText);
		intent.putExtra(PopupPositiveNegativeActivity.EXTRA_POSITIVE_BUTTON, getContext().getResources().getString(android.R.string.ok));
		return intent;
	}
	
}
