/*
 * Callback with two entry points: one for a continue press and one for a forced continue.
 */
package com.oblato.mytruck.pairingwizard;

public interface ContinuePressedListener {
  void continueButtonPressed();

  void forcedContinue();
}
