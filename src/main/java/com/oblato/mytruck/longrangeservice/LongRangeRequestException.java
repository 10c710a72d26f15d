/*
 * Unchecked base exception for the service, with its message fixed at construction. An
 * HttpRequestException cause gets a localized I/O error string from the context. Otherwise the
 * message is the localized message of the innermost cause, or the given message when there is no
 * cause. getMessage returns the same text.
 */
package com.oblato.mytruck.longrangeservice;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.oblato.mytruck.R;

/**
 * Used for parser errors, http request errors and connection errors.
 */
public class LongRangeRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private String mLocalizedMessage;

    public LongRangeRequestException(Context context, String message, Throwable cause) {
        super(cause);

        // A null context makes getString throw; that is caught, leaving the cause-chain fallback.
        if (cause instanceof HttpRequest.HttpRequestException) {
            try { mLocalizedMessage = context.getString(R.string.httpErrorIO); } catch (Throwable e) { /* falls back to the cause's message below */ }
        }
        if (mLocalizedMessage == null) {
            mLocalizedMessage = message;

            // Walks to the end of the cause chain. For a RuntimeException wrapping an IOException,
            // the IOException's message wins, even if it is null.
            while (cause != null) {
                mLocalizedMessage = cause.getLocalizedMessage();
                cause = cause.getCause();
            }
        }
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return mLocalizedMessage;
    }
}
