/*
 * Immutable holder for one request outcome, pairing the parsed result, the HTTP request and the
 * exception. Any of the three may be null.
 */
package com.oblato.mytruck.longrangeservice;

public class LongRangeResult<Result> implements ILongRangeResult<Result>  {
	
	private final LongRangeHttpRequest mRequest;
	private final Result mResult;
	private final LongRangeRequestException mException;

	/**
	 * doInBackground builds one with a null result to carry only a failure.
	 */
	public LongRangeResult(Result result, LongRangeHttpRequest request, LongRangeRequestException exception) {
		mResult = result;
		mRequest = request;
		mException = exception;
	}

	@Override
    public LongRangeHttpRequest getLongRangeHttpRequest() {
		return mRequest;
	}

    @Override
    public Result getResult() {
        return mResult;
    }

    @Override
    public LongRangeRequestException getException() {
        return mException;
    }
}
