package com.oblato.mytruck.pairingwizard;

import android.content.Context;
import android.provider.Settings;

/**
 * General static helper methods for the pairing wizard.
 */
public class Tools {

  /**
   * Returns a string that is the android device's unique identifier.
   */
  public static String getUniqueDeviceIdentifier(Context context) {
    // Returns the ANDROID_ID secure setting. The value may be null on some devices.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

}
