/*
 * Sets the alarm-status subscription for one vehicle with a PUT carrying the VIN and the enabled
 * flag. The server's parsed reply is returned as the result. A non-OK status or a malformed body
 * becomes an error result, and cancellation after the call returns null.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.AlarmSubscription;

import java.util.HashMap;
import java.util.Map;

public class SetAlarmStatusSubscriptionRequest extends LongRangeRequest<AlarmSubscription> {
	private String mVin;
	private boolean mEnabled;

	public SetAlarmStatusSubscriptionRequest(String vin, boolean enabled) {
		mVin = vin;
		mEnabled = enabled;
	}

	public String getVin() {
		return mVin;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public ILongRangeResult<AlarmSubscription> performRequest() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("vin", mVin);
		params.put("enabled", mEnabled);

		// Unlike the fetch requests, this goes through putRequest, so the parameters are sent with
		// a PUT rather than a GET.
		LongRangeHttpRequest httpRequest = getService()
			.getLongRangeHttpRequestFactory()
			.putRequest("alarmSubscription", params);
		HttpCode httpCode = httpRequest.httpCode();

		// The PUT has already been sent, so a cancelled request may still have changed the
		// subscription on the server.
		if (isCancelled()) {
			return null;
		}
		LongRangeResult<AlarmSubscription> result;

		if (httpCode != HttpCode.OK) {
			result = new LongRangeResult<AlarmSubscription>(
				null,
				httpRequest,
				new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
			);
		}
		else {
			try {
				// The result holds the subscription as the server reports it after the change, not
				// the values sent.
				AlarmSubscription response = httpRequest.parseObject(AlarmSubscription.class);
				result = new LongRangeResult<AlarmSubscription>(response, httpRequest, null);
			}
			catch (MalformedResponseException e) {
				result = new LongRangeResult<AlarmSubscription>(null, httpRequest, e);
			}
		}
		return result;
	}
}
