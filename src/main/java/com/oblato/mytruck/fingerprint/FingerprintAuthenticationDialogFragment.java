package com.oblato.mytruck.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.oblato.mytruck.PinLockActivity;
import com.oblato.mytruck.R;

/**
 * Listens for a fingerprint while shown. A match unlocks PinLockActivity; a finger that is not
 * recognised only shows a hint; an error or "use passcode" closes the dialog and leaves the numpad.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT
    }

    private FingerprintManagerCompat.CryptoObject mCryptoObject;
    private Stage mStage;
    private CancellationSignal mCancellationSignal;

    public FingerprintAuthenticationDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Passed unchanged to authenticate in onResume; a match hands the result's crypto object to
     * PinLockActivity.
     */
    public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprintTitle)
                .setMessage(R.string.fingerprintTouchSensor)
                .setNegativeButton(R.string.fingerprintUsePasscode, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new signal on every resume, because a cancelled signal stays cancelled and cannot be
        // reused.
        mCancellationSignal = new CancellationSignal();
        // Listening starts here and stops in onPause, so the sensor is only watched while the
        // dialog is in the foreground.
        FingerprintManagerCompat.from(getActivity()).authenticate(mCryptoObject, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Taken before dismiss, while the fragment is still attached. The host must be
                // PinLockActivity, or this cast fails.
                PinLockActivity activity = (PinLockActivity) getActivity();
                dismiss();
                activity.onFingerprintConfirmed(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                // Fingerprint failures do not count as wrong PINs; the dialog keeps listening.
                ((AlertDialog) getDialog()).setMessage(getString(R.string.fingerprintNotRecognized));
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Also reached after onPause cancels listening, possibly after the state is saved.
                dismissAllowingStateLoss();
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCancellationSignal.cancel();
    }
}
