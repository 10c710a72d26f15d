/*
 * Two static helpers: one reads a whole asset file as UTF-8 text, and one checks whether
 * fingerprint authentication can be offered on this device.
 */
package com.oblato.mytruck;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * Sizes the buffer from available() and fills it with a single read. Returns null after
	 * printing the stack trace when the asset cannot be opened or read.
	 */
	public static String loadJSONFromAsset(Context context, String asset_file) {
		String json = null;
		try {

			InputStream is = context.getAssets().open(asset_file);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;

	}

    /**
     * True only on API 23 or later with fingerprint hardware, a secure lock screen and at least
     * one enrolled fingerprint; lower API levels always get false.
     */
    public static boolean isPossibleToUseFingerprint(Application application) {
        boolean retVal = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = application.getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = application.getSystemService(FingerprintManager.class);
            if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()
                    && keyguardManager.isKeyguardSecure()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                retVal = true;
            } else {
                retVal = false;
            }
        }
        Log.d("Utils", "Possible to use fingerprint: " + retVal);
        return retVal;
    }

}
