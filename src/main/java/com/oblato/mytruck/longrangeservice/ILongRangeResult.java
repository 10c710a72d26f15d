/*
 * Bundles one request's outcome: the HTTP request, the parsed result and any exception.
 */
package com.oblato.mytruck.longrangeservice;

public interface ILongRangeResult<Result> {

	public LongRangeHttpRequest getLongRangeHttpRequest();

    public Result getResult();

    public LongRangeRequestException getException();

}
