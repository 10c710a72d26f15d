/*
 * Asks the server for the parking-climate activation of one vehicle, identified by VIN, and
 * returns the parsed object. Nothing is cached or stored locally. A non-OK status or a malformed
 * body becomes an error result, and cancellation during the call returns null.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;

import java.util.HashMap;
import java.util.Map;

public class ParkingClimateActivationRequest extends LongRangeRequest<ParkingClimateActivation> {
	private String mVin;

	public ParkingClimateActivationRequest(String vin) {
		mVin = vin;
	}

	public String getVin() {
		return mVin;
	}

	@Override
	public ILongRangeResult<ParkingClimateActivation> performRequest() throws Exception {
		Map<String, Object> getParams = new HashMap<String, Object>();
		// The VIN travels as a request parameter rather than in the path, unlike the pairing
		// requests.
		getParams.put("vin", mVin);

		LongRangeHttpRequest httpRequest = getService()
			.getLongRangeHttpRequestFactory()
			.getRequest("parkingClimateActivation", getParams);
		HttpCode httpCode = httpRequest.httpCode();

		// The network call has already completed at this point; a cancelled request discards its
		// response.
		if (isCancelled()) {
			return null;
		}

		LongRangeResult<ParkingClimateActivation> result;
		if (httpCode != HttpCode.OK) {
			result = new LongRangeResult<ParkingClimateActivation>(
				null,
				httpRequest,
				new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
			);
		}
		else {
			try {
				ParkingClimateActivation climateActivation = httpRequest.parseObject(ParkingClimateActivation.class);
				// A null parsed body is returned as a successful result with a null value.
				result = new LongRangeResult<ParkingClimateActivation>(climateActivation, httpRequest, null);
			}
			catch (MalformedResponseException e) {
				// The failed HTTP request is kept in the result alongside the parse error.
				result = new LongRangeResult<ParkingClimateActivation>(null, httpRequest, e);
			}
		}
		return result;
	}
}
