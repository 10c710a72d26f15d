package com.oblato.mytruck.longrangeservice;

import android.content.Context;

import com.oblato.mytruck.R;

import org.apache.commons.lang3.StringUtils;

/**
 * In order to present an application level error to the user,
 * this should be uncaught and passed to ILongRangeRequestListener#handleError.
 */
public class ApiLevelException extends LongRangeRequestException {

	private static final long serialVersionUID = 1L;

    private String mLocalizedMessage;

	/**
	 * When no message is given, a resource string is built from the received and expected HTTP
	 * codes. If resources can't be read, the null or empty message is kept.
	 */
	public ApiLevelException(Context context, String message, UnexpectedHttpCodeException cause) {
        super(null, null, cause);

        mLocalizedMessage = message;
        if (StringUtils.isEmpty(mLocalizedMessage)) {
            try {
                mLocalizedMessage = context.getString(R.string.serverApplicationError, cause.getReceivedCode(), cause.getExpectedCode(), "");
            } catch (Throwable e) {
                // Resources unavailable, keep the given message
                mLocalizedMessage = message;
            }
        }
	}

	/**
	 * The return type is narrowed because the constructor only accepts an
	 * UnexpectedHttpCodeException as cause.
	 */
	@Override
	public UnexpectedHttpCodeException getCause() {
		return (UnexpectedHttpCodeException) super.getCause();
	}

    @Override
    public String getLocalizedMessage() {
        return mLocalizedMessage;
    }
}
