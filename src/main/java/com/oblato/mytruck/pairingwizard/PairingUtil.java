/*
 * Static VIN format check that maps a character sequence to a ValidationResult by testing length
 * and allowing only uppercase letters and digits.
 */
package com.oblato.mytruck.pairingwizard;

public class PairingUtil {

  private static final String TAG = PairingUtil.class.getName();

  public static final int VIN_MAX_LENGTH = 17;

  public static enum ValidationResult {
    SHORT, OK, LONG, INVALID_CHARACTERS, CHECK_DIGIT_ERROR
  }

  /**
   * Order matters: an 18-character string with lowercase letters gives LONG, not
   * INVALID_CHARACTERS.
   */
  public static ValidationResult simpleVinValidation(CharSequence vinToValidate) {
    /* Needs 17 characters and A-Z,0-9 */
    if (vinToValidate.length() <= 0) {
      return ValidationResult.SHORT;
    }

    if (vinToValidate.length() > VIN_MAX_LENGTH) {
      return ValidationResult.LONG;
    }

    // Lowercase is rejected, so "1hgcm..." gives INVALID_CHARACTERS; callers must uppercase input
    // first.
    if (!vinToValidate.toString().matches("^[A-Z0-9]*$")) {
      return ValidationResult.INVALID_CHARACTERS;
    }

    // Reached only with 1 to 16 valid characters, such as "ABC123".
    if (vinToValidate.length() < VIN_MAX_LENGTH) {
      return ValidationResult.SHORT;
    }
    return ValidationResult.OK;
  }
}
