/*
 * Runs a service request as an AsyncTask. The subclass's performRequest does the work on a
 * background thread and may publish interim results. Its outcome, after the response body is
 * forced to parse, is handed back to the main thread. There a success notifies the listener and
 * forwards the session expiry and latest notification id to the service; a failure goes to the
 * listener's handleError and then to the service. The service must be set before execution, since
 * the failure path calls it without a null check.
 */
package com.oblato.mytruck.longrangeservice;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

/**
 * Base class for asynchronous requests to the long range service.
 */
public abstract class LongRangeRequest<Result> extends AsyncTask<Void, ILongRangeResult<Result>, ILongRangeResult<Result>> {

	private static final String TAG = LongRangeRequest.class.getName();

	/**
	 * Also serves as the Context for building exception messages.
	 */
	private LongRangeService mService;
	/**
	 * Counts interim results published from the background thread; nothing resets it.
	 */
	private int mBackgroundUpdateCount;
	private ILongRangeRequestListener<Result> mListener;

    public LongRangeService getService() {
        return mService;
    }

    public void setService(LongRangeService service) {
		mService = service;
	}

	public void setListener(ILongRangeRequestListener<Result> listener) {
		mListener = listener;
	}

	/**
	 * On cancellation only onCancelled reaches the listener; onUpdate and onFinished are skipped.
	 */
	@Override
	protected void onCancelled(ILongRangeResult<Result> result) {
		if(mListener != null)
			mListener.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		Log.v(TAG, "onPreExecute " + this);

		willPerformRequest();
	}

	@Override
	protected void onPostExecute(ILongRangeResult<Result> result) {
		

		Log.v(TAG, "onPostExecute " + this);

        // The hook runs before the cancellation check, so subclasses see the result even for a
        // cancelled task.
        didPerformRequest(result);
		if (isCancelled()) {
			return;
		}

        LongRangeRequestException excpetion = result.getException();
        LongRangeHttpRequest request = result.getLongRangeHttpRequest();

        // Exception conversion to ApiLevelException
        if (excpetion instanceof UnexpectedHttpCodeException &&
                request != null && request.getMeta() != null &&
                request.getMeta().getErrors() != null && !request.getMeta().getErrors().isEmpty()) {

            // The server's meta message becomes the user-facing text; ApiLevelException builds its
            // own string only when this is empty.
            String msg = request.getMeta().getMsg();
            if (msg == null)
                msg = "API level error";

            excpetion = new ApiLevelException(getService(), msg, (UnexpectedHttpCodeException) excpetion);
        }

        // On success the listener gets the final result with finishingUpdate true. The service
        // then learns of a session expiry or notification id when the response carries one.
        if (excpetion == null) {
            if (mListener != null)
                mListener.onUpdate(result.getResult(), true);

            if (request != null) {
                Date sessionExpireDate = request.sessionExpireDate();
                if (sessionExpireDate != null) {
                    mService.requestDidReceiveSessionExpireDate(sessionExpireDate);
                }

                String notificationId = request.getLastNotificationId();
                if (notificationId != null) {
                    mService.requestDidReceiveNotificationId(notificationId);
                }
            }

        }
        else {
            // Without a listener the error counts as unrecoverable; the service is told either
            // way.
            boolean recoverableError = mListener != null
                    && mListener.handleError(request, excpetion);

            mService.requestDidRaiseException(request, excpetion, recoverableError);
        }

        // Reached on both success and failure, after the update or error handling.
        if (mListener != null)
            mListener.onFinished();
	}

	/**
	 * Called on the background thread. A thrown LongRangeRequestException is passed through as is;
	 * any other exception is wrapped.
	 */
	public abstract ILongRangeResult<Result> performRequest() throws Exception;

	public void willPerformRequest() {
		
	}

	public void didPerformRequest(ILongRangeResult<Result> result) {

    }

	/**
	 * Call only from performRequest, on the background thread, since publishProgress delivers the
	 * result to onProgressUpdate on the main thread.
	 */
	public void publishResultUpdate(ILongRangeResult<Result> result) {
		mBackgroundUpdateCount++;
		publishProgress(result);
	}

	public int getBackgroundUpdateCount() {
		return mBackgroundUpdateCount;
	}

	/**
	 * Only the first value of each call is delivered, and always with finishingUpdate false.
	 */
	@Override
	protected void onProgressUpdate(ILongRangeResult<Result>... values) {
		if (mListener != null)
			mListener.onUpdate(values[0].getResult(), false);
	}

	@Override
	final protected ILongRangeResult<Result> doInBackground(Void... params) {
		ILongRangeResult<Result> result;
		LongRangeRequestException exception;
		try {
			result = performRequest();
			exception = null;
		} catch(LongRangeRequestException e) {
			result = null;
			exception = e;
		} catch (Exception e) {
            result = null;
			exception = new LongRangeRequestException(getService(), null, e);
		}

		// Store the exception found during parsing the body lazily
		if(result != null && result.getLongRangeHttpRequest() != null) {
			// Forces the lazy body parse on the background thread so a parse error is reported,
			// without replacing an exception raised earlier or carried by the result.
			try {
				result.getLongRangeHttpRequest().getRoot();
			} catch (Exception e) {
				if(exception == null && result.getException() == null) {
                    if (e instanceof LongRangeRequestException)
                        exception = (LongRangeRequestException) e;
                    else
                        exception = new LongRangeRequestException(getService(), null, e);
                }
			}
		}

        // A null result from performRequest still yields a result object, carrying only the
        // exception, which may itself be null; a body that failed to parse fails the result.
        return result != null && exception == null
                ? result : new LongRangeResult<Result>(null, result != null ? result.getLongRangeHttpRequest() : null, exception);
	}

	/**
	 * Runs on the thread pool executor, so several requests can run in parallel instead of queuing
	 * on the serial default.
	 */
	public AsyncTask<Void, ILongRangeResult<Result>, ILongRangeResult<Result>> execute() {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}
}
