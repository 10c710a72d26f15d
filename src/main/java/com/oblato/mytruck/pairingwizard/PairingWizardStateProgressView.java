/*
 * Wizard step content for a progress screen: a progress bar, a main image and a second image that
 * can fade in. Views and the fade animation are looked up once the layout is inflated, and each
 * setter checks for null so calls made before that do nothing.
 */
package com.oblato.mytruck.pairingwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.oblato.mytruck.R;

public class PairingWizardStateProgressView extends PairingWizardContentView {

  private ImageView mProgressImageView, mFadeImageView;
  private Animation mFadeInAnimation;
  private ProgressBar progressBar;

  public PairingWizardStateProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    mProgressImageView = (ImageView) findViewById(R.id.progress_image_view);
    mFadeImageView = (ImageView) findViewById(R.id.fade_image_view);
    // The animation is loaded once and reused by each startFadeAnimation call.
    mFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_alpha);
  }


  /**
   * resId is a drawable resource, applied as the image view's background.
   */
  public void setDrawable(int resId) {
    if (mProgressImageView != null) {
      mProgressImageView.setBackgroundResource(resId);
    }
  }

  public void setFadeDrawable(int resId) {
    if (mFadeImageView != null) {
      mFadeImageView.setBackgroundResource(resId);
    }
  }

  /**
   * This is the only method here that hides the progress bar.
   */
  public void hideProgress() {
    if(progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Changes only the main image; the view itself, the bar and the fade image keep their
   * visibility, so setVisibility(GONE) does not hide this container.
   */
  @Override
  public void setVisibility(int visibility) {
    if (mProgressImageView != null) {
      mProgressImageView.setVisibility(visibility);
    }
  }

  public void setFadeVisibility(int visibility) {
    if (mFadeImageView != null) {
      mFadeImageView.setVisibility(visibility);
    }
  }

  public void startFadeAnimation() {
    if (mFadeImageView != null && mFadeInAnimation != null) {
      mFadeImageView.startAnimation(mFadeInAnimation);
    }
  }
}
