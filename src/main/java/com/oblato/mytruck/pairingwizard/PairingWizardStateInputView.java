/*
 * Wizard step content with an instruction line and a text field that drives the soft keyboard.
 * Focus on the field posts a show request, and losing focus cancels any pending request and hides
 * the keyboard. The appear hook posts a delayed show and the will-disappear hook clears focus,
 * which goes through the same focus listener to hide the keyboard.
 */
package com.oblato.mytruck.pairingwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.mytruck.R;

public class PairingWizardStateInputView extends PairingWizardContentView {

  private static final String TAG = PairingWizardStateInputView.class.getName();

  private EditText mEditText;

  public PairingWizardStateInputView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private TextView mTextInstructions;


  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    mTextInstructions = (TextView) findViewById(R.id.pairing_input_instructions);
    mEditText = (EditText) findViewById(R.id.pairing_input);
    // Each focus change on the field shows or hides the keyboard.
    mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        setImeVisibility(hasFocus);
      }
    });
  }

  public EditText getEditText() {
    return mEditText;
  }

  private Runnable mShowImeRunnable = new Runnable() {
    public void run() {
      // If the window has no focus when this runs, nothing is shown and no retry is scheduled.
      if (!PairingWizardStateInputView.this.hasWindowFocus())
        return;

      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        // Places the cursor after the existing text before focusing the field.
        mEditText.setSelection(mEditText.getText().length());
        mEditText.requestFocus();
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
      }
    }
  };

  @Override
  public void viewDidAppear() {
    // Waits 50 ms after the appear hook before trying to show the keyboard.
    postDelayed(mShowImeRunnable, 50);
    super.viewDidAppear();
  }

  @Override
  public void viewWillDisappear() {
    // Clearing focus fires the focus listener with false, which hides the keyboard before the step
    // leaves.
    mEditText.clearFocus();
    super.viewWillDisappear();
  }

  private void setImeVisibility(boolean visible) {
    if (visible) {
      post(mShowImeRunnable);
    } else {
      // Drops a show request still queued, so a quick focus loss does not reopen the keyboard.
      removeCallbacks(mShowImeRunnable);
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null) {
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
      }
    }
  }

  public void setTextInstructions(String textInstructions) {
    // Uses the GrayText color resource as the default.
    setTextInstructions(textInstructions, R.color.GrayText);
  }

  /**
   * instructionColor is a color resource id, not a color value; the line is made visible on each
   * call, even if the layout hid it.
   */
  public void setTextInstructions(String textInstructions, int instructionColor) {
    this.mTextInstructions.setText(textInstructions);
    this.mTextInstructions.setVisibility(View.VISIBLE);
    this.mTextInstructions.setTextColor(getResources().getColor(instructionColor));
  }
}
