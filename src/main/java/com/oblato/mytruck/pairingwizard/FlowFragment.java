/*
 * Base fragment for each pairing wizard step. onCreateView inflates a shared frame with a title,
 * top and bottom text, a content slot, continue and remove buttons and a close button, then asks
 * the subclass for its step view through getContentView and puts that view in the slot. Subclasses
 * and callers fill the frame through the getters, which return null until onCreateView has run.
 * onCreateAnimator turns fragment transitions into the content view's appear and disappear hooks,
 * and the close button ends the host activity.
 */
package com.oblato.mytruck.pairingwizard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.mytruck.R;

public abstract class FlowFragment extends Fragment {

  protected static final String TAG = FlowFragment.class.getName();
  private TextView mTitleView;
  private ViewGroup mContentWrapperView;
  private TextView mTopTextView;
  private TextView mBottomTextView;
  private Button mContinueButton, mRemoveButton;
  private PairingWizardContentView mContentView;
  private View mCloseButton, mFlowTopView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With a null parent the root is not attached here; the framework attaches the returned view,
    // and layout_ attributes on the XML root are not applied.
    View rootView = inflater.inflate(R.layout.fragment_pairing_wizard_flow, null);

    mTitleView = (TextView) rootView.findViewById(R.id.flow_title);
    mTopTextView = (TextView) rootView.findViewById(R.id.flow_top_text);
    mFlowTopView = rootView.findViewById(R.id.flow_top_view);
    mContentWrapperView = (ViewGroup) rootView.findViewById(R.id.flow_content);
    mBottomTextView = (TextView) rootView.findViewById(R.id.flow_bottom_text);
    mContinueButton = (Button) rootView.findViewById(R.id.flow_continue_button);
    mRemoveButton = (Button) rootView.findViewById(R.id.flow_remove_button);
    mCloseButton = rootView.findViewById(R.id.close_button);

    // Only the title gets the typeface from the assets folder; the other texts keep the layout's
    // font.
    setVolvoFonts(mTitleView);

      /* Non-static flow fragment content */
    mContentView = getContentView(inflater, mContentWrapperView, savedInstanceState);
    if (null != mContentView) {
      mContentWrapperView.addView(mContentView);
    }

    mCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Closing finishes the whole host activity, not just this step.
        getActivity().finish();
      }
    });
    return rootView;
  }

  private void setVolvoFonts(TextView view) {
    Typeface volvoFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VolvoNovum-Regular.otf");
    view.setTypeface(volvoFont);
  }

  /**
   * Called once per onCreateView with the slot as container; the base class adds the returned view
   * itself, so it must not already have a parent or addView throws.
   */
  protected abstract PairingWizardContentView getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  public TextView getTitleView() {
    return mTitleView;
  }

  public TextView getTopTextView() {
    return mTopTextView;
  }

  public View getFlowTopView() {
    return mFlowTopView;
  }

  public ViewGroup getWrapperContentView() {
    return mContentWrapperView;
  }

  public TextView getBottomTextView() {
    return mBottomTextView;
  }

  public Button getContinueButton() {
    return mContinueButton;
  }

  public Button getRemoveButton() { return mRemoveButton; }

  @Override
  public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
    // With no transition there is nothing to wait for, so the will and did hooks fire back to
    // back.
    if (transit == FragmentTransaction.TRANSIT_NONE) {
      if (mContentView != null) {
        if (enter) {
          mContentView.viewWillAppear();
          mContentView.viewDidAppear();
        } else {
          mContentView.viewWillDisappear();
          mContentView.viewDidDisappear();
        }
      }
      return super.onCreateAnimator(transit, enter, nextAnim);
    }

    // Example: a step being shown gets fade_alpha_in, a step being removed gets fade_alpha_out.
    int anim = enter ? R.anim.fade_alpha_in : R.anim.fade_alpha_out;
    Animator animator = AnimatorInflater.loadAnimator(getActivity(), anim);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The did hooks wait until the fade ends, so they run after the will hooks set below.
        if (mContentView != null) {
          if (enter) {
            mContentView.viewDidAppear();
          } else {
            mContentView.viewDidDisappear();
          }
        }
      }
    });

    // The will hooks fire now, before the returned animator starts.
    if (mContentView != null) {
      if (enter) {
        mContentView.viewWillAppear();
      } else {
        mContentView.viewWillDisappear();
      }
    }

    return animator;
  }

  @Override
  public void onDestroy() {
    // Only true after onCreateView has run. mContentView may still be null here if the subclass
    // returned none, so the wrapper's window is used.
    if (mContentWrapperView != null) {
      // The keyboard is hidden using the slot's window token, so a keyboard opened by an input
      // step does not stay open.
      mContentWrapperView.removeAllViews();
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mContentWrapperView.getWindowToken(), 0);
    }
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    // Swaps the continue action for a no-op, so a tap arriving after detach, when getActivity()
    // returns null, runs nothing.
    mContinueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });
    super.onDetach();
  }

  public PairingWizardActivity getPairingWizardActivity() {
    // Throws ClassCastException if the host is any other activity.
    return (PairingWizardActivity) getActivity();
  }
}
