/*
 * Single callback used to report that a view was created.
 */
package com.oblato.mytruck.pairingwizard;

public interface CreatedViewListener {
  void createdView();
}
