package com.oblato.mytruck.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.oblato.mytruck.MyTruckPreferences;
import com.oblato.mytruck.R;

/**
 * Asks whether the app is unlocked with the fingerprint or with the passcode only, with the
 * current choice checked. Its dismissal is passed on to an activity that listens for it.
 */
public class EnableDisableFingerprintByUserFragment extends DialogFragment {

    public EnableDisableFingerprintByUserFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MyTruckPreferences prefs = new MyTruckPreferences(getActivity());
        String[] choices = {getString(R.string.fingerprintUnlockOn), getString(R.string.fingerprintUnlockOff)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprintTitle)
                .setSingleChoiceItems(choices, prefs.userWantsToUseFingerprint() ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.setUserWantsToUseFingerprint(which == 0);
                        // Either choice counts as an answer to the question.
                        prefs.setUserHasBeenAskedAboutFingerprint(true);
                        // A single tap both stores the choice and closes the dialog; there is no
                        // OK button.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // PinCreateActivity finishes on this; MyTruckActivity shows the same dialog and does not
        // listen.
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
