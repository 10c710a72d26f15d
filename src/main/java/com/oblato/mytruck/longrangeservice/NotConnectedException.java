/*
 * Signals a missing connection with a localized message taken from the context. It uses a built-in
 * English sentence when the context is null or the resource lookup fails.
 */
package com.oblato.mytruck.longrangeservice;

import android.content.Context;

import com.oblato.mytruck.R;

/**
 * Thrown if no internet connection available.
 */
public class NotConnectedException extends LongRangeRequestException {

    private static final long serialVersionUID = 1L;
    private String mLocalizedMessage;

    public NotConnectedException(Context context) {
        // No cause is passed, so the superclass message would be null; the override supplies the
        // text.
        super(null, null, null);

        try {
            mLocalizedMessage = context.getString(R.string.httpErrorConnect);
        } catch (Throwable e) {
            // Fallback when resources are unavailable
            mLocalizedMessage = "Couldn't connect to the server.";
        }

    }

    @Override
    public String getLocalizedMessage() {
        return mLocalizedMessage;
    }
}
