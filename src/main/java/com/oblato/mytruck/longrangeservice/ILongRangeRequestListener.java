package com.oblato.mytruck.longrangeservice;

/**
 * Callbacks run on the main thread. Non-final onUpdate calls come from publishResultUpdate, and
 * the final one comes from onPostExecute.
 */
public interface ILongRangeRequestListener<Result> {

	/**
	 * Only invoked if not cancelled.
	 *
	 * @param result Result available upon calling onFinished().
	 * @param finishingUpdate When true this is the last update for this request.
	 */
	public void onUpdate(Result result, boolean finishingUpdate);

	/**
	 * @param request May be null.
	 * @return true if this is a recoverable error that will be retried, or handled in some other way.
	 */
	public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException exception);

	/**
	 * Invoked if the request was cancelled.
	 */
	public void onCancelled();


    /**
     * Invoked after the last update or error, unless the request was cancelled.
     */
	public void onFinished();
}
