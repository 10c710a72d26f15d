/*
 * Reports a response that could not be parsed or lacks an expected part. Its own message wins;
 * otherwise the text the superclass derived from the cause is used.
 */
package com.oblato.mytruck.longrangeservice;

public class MalformedResponseException extends LongRangeRequestException {

	private static final long serialVersionUID = 1L;
    private String mLocalizedMessage;

    public MalformedResponseException(String message, Exception cause) {
        super(null, null, cause);

        mLocalizedMessage = message;
	}

    @Override
    public String getLocalizedMessage() {
        return mLocalizedMessage == null ? super.getLocalizedMessage() : mLocalizedMessage;
    }
}
