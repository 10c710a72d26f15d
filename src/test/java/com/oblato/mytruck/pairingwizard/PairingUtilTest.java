/*
 * Pins down the order in which simpleVinValidation reports problems. A string over seventeen
 * characters is LONG even with bad characters. Otherwise, bad characters (lower case, a space, a
 * non-ASCII letter) win over shortness, so "abc" is INVALID_CHARACTERS while "" is SHORT. Only
 * exactly seventeen characters from A-Z and 0-9 is OK.
 */
package com.oblato.mytruck.pairingwizard;

import static com.oblato.mytruck.pairingwizard.PairingUtil.simpleVinValidation;
import static org.junit.Assert.assertEquals;

import com.oblato.mytruck.pairingwizard.PairingUtil.ValidationResult;

import org.junit.Test;

public class PairingUtilTest {

    /**
     * substring(1) gives 16 characters for the SHORT case, and appending "8" gives 18 for the LONG
     * case.
     */
    private static final String VIN = "1FUJGLDR12LM34567"; // 17 characters

    @Test
    public void seventeenUpperCaseLettersAndDigitsAreOk() {
        assertEquals(ValidationResult.OK, simpleVinValidation(VIN));
    }

    @Test
    public void emptyOrUnderSeventeenIsShort() {
        assertEquals(ValidationResult.SHORT, simpleVinValidation(""));
        assertEquals(ValidationResult.SHORT, simpleVinValidation(VIN.substring(1)));
    }

    @Test
    public void overSeventeenIsLongEvenWithInvalidCharacters() {
        assertEquals(ValidationResult.LONG, simpleVinValidation(VIN + "8"));
        assertEquals(ValidationResult.LONG, simpleVinValidation("abcdefghijklmnopqr"));
    }

    @Test
    public void charactersOutsideUpperCaseAndDigitsAreInvalidBeforeLengthCheck() {
        assertEquals(ValidationResult.INVALID_CHARACTERS, simpleVinValidation(VIN.toLowerCase()));
        assertEquals(ValidationResult.INVALID_CHARACTERS, simpleVinValidation("abc"));
        assertEquals(ValidationResult.INVALID_CHARACTERS, simpleVinValidation("1FUJGLDR12LM 4567"));
        assertEquals(ValidationResult.INVALID_CHARACTERS, simpleVinValidation("1FUJGLDR12LMÄ4567"));
    }
}
