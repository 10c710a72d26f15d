/*
 * LinearLayout base for a wizard step's content; its four hooks do nothing here and are called by
 * FlowFragment around its enter and exit transitions.
 */
package com.oblato.mytruck.pairingwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PairingWizardContentView extends LinearLayout {

  public PairingWizardContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void viewWillAppear() {
  }

  public void viewDidAppear() {
  }

  public void viewWillDisappear() {
  }

  public void viewDidDisappear() {
  }
}
