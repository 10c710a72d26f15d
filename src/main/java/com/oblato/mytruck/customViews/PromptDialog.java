/*
 * Builds an alert dialog with one text field and passes the typed text to the subclass's onOk when
 * the positive button is pressed. Any other button goes to onCancel, which by default dismisses.
 * show() creates the dialog and adjusts its window so the soft keyboard opens for the field.
 */
package com.oblato.mytruck.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{

    private final EditText mInput;

    public EditText getInput() {
        return mInput;
    }
    /**
     * Receives the field's text at the moment the positive button is clicked.
     */
    public abstract void onOk(DialogInterface dialog, String value);

    public PromptDialog(Context context, int title, int message, int positiveStringId, int negativeStringId) {
        this(context);
        setTitle(title);
        setMessage(message);
        setPositiveButton(positiveStringId, this);
        setNegativeButton(negativeStringId, this);
    }

    /**
     * A null part is skipped, so a null button label leaves that button off the dialog.
     */
    public PromptDialog(Context context, CharSequence title, CharSequence message, CharSequence positiveString, CharSequence negativeString) {
        this(context);
        if (title != null) {
            setTitle(title);
        }
        if ( message != null) {
            setMessage(message);
        }
        if (positiveString != null) {
            setPositiveButton(positiveString, this);
        }
        if (negativeString != null) {
            setNegativeButton(negativeString, this);
        }
    }

    /**
     * Every other constructor delegates here, so the input field always exists and is the dialog's
     * view.
     */
    public PromptDialog(Context context) {
        super(context);
        mInput = new EditText(context);
        setView(mInput);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than positive, including negative, goes to onCancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onOk(dialog, mInput.getText().toString());
        } else {
            onCancel(dialog);
        }
    }

    /**
     * Subclasses may override this. The default only dismisses the dialog.
     */
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    public AlertDialog show() {
        AlertDialog dialog = super.create();
        // Clearing these flags lets the window take focus and lets an input method attach to the
        // field. The next line asks for the keyboard to be shown with the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        return dialog;
    }
}
