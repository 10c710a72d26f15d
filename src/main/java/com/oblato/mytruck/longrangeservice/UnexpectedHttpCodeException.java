/*
 * Signals that a long-range request got an HTTP status other than the expected one, keeping both
 * codes for callers and a message for display.
 */
package com.oblato.mytruck.longrangeservice;

import android.content.Context;

import com.oblato.mytruck.R;

public class UnexpectedHttpCodeException extends LongRangeRequestException {
  private static final long serialVersionUID = 1L;

  private String mLocalizedMessage;
  private int mExpectedCode;
  private int mReceivedCode;

  public UnexpectedHttpCodeException(Context appContext, int expectedCode, int receivedCode) {
    super(null, null, null);

    // Any failure to load the string resource, such as a null context, falls back to a message
    // built from the codes; for example, 500 against 200 gives "Got 500 but expected 200".
    try {
      mLocalizedMessage = appContext.getString(R.string.generalError);
    } catch (Throwable t) {
      mLocalizedMessage = "Got " + receivedCode + " but expected " + expectedCode;
    }

    mExpectedCode = expectedCode;
    mReceivedCode = receivedCode;
  }

  public int getReceivedCode() {
    return mReceivedCode;
  }

  public int getExpectedCode() {
    return mExpectedCode;
  }

  @Override
  public String getLocalizedMessage() {
    return mLocalizedMessage;
  }
}
