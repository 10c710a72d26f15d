/*
 * Polls the server for a vehicle's sensor data while its communication state is WORKING. Each
 * intermediate result is published, then the loop waits one second before polling again. The last
 * result is returned once the state changes, a status error or malformed body occurs, or the
 * request is cancelled.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.SensorData;

import java.util.HashMap;
import java.util.Map;

public class SensorDataRequest extends LongRangeRequest<SensorData> {
	/**
	 * Milliseconds passed to Thread.sleep, so consecutive polls are about one second apart.
	 */
	private static final long REFRESH_DELAY = 1000;
	private final String mVin;
	private final boolean mFromVehicle;

	public SensorDataRequest(String vin, boolean fromVehicle) {
		mVin = vin;
		mFromVehicle = fromVehicle;
	}

	public String getVin() {
		return mVin;
	}

	public boolean isFromVehicle() {
		return mFromVehicle;
	}

	@Override
	public ILongRangeResult<SensorData> performRequest() throws Exception {
		LongRangeResult<SensorData> result = null;

		Map<String, Object> getParams = new HashMap<String, Object>();
		getParams.put("vin", mVin);
		getParams.put("requestFromVehicle", mFromVehicle);
		boolean shouldContinue = true;

		// Poll until the communication state is no longer WORKING
		while (shouldContinue) {
			// The first pass has no result yet. Later passes first publish the previous poll's
			// result, so every WORKING response reaches listeners before the next call.
			if (result != null) {
				publishResultUpdate(result);
				Thread.sleep(REFRESH_DELAY);
				if (isCancelled()) {
					// Cancellation during the wait returns the last fetched result instead of
					// null.
					return result;
				}
			}
			LongRangeHttpRequest httpRequest = getService()
				.getLongRangeHttpRequestFactory()
				.getRequest("sensorData", getParams);
			HttpCode httpCode = httpRequest.httpCode();

			if (isCancelled()) {
				// Cancellation during the network call returns the previous poll's result, which
				// is null on the first pass.
				break;
			}

			if (httpCode != HttpCode.OK) {
				result = new LongRangeResult<SensorData>(
					null,
					httpRequest,
					new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
				);
				break;
			}
			else {
				try {
					SensorData sensorData = httpRequest.parseObject(SensorData.class);
					result = new LongRangeResult<SensorData>(sensorData, httpRequest, null);
					// For example, if the state is WORKING on two polls and then something else,
					// two updates are published and the third response is returned.
					shouldContinue = this.shouldContinueForState(sensorData.getCommState().getState());
				}
				catch (MalformedResponseException e) {
					result = new LongRangeResult<SensorData>(null, httpRequest, e);
					shouldContinue = false;
				}
			}
		}
		return result;
	}

	/**
	 * Only WORKING keeps the loop polling; every other state ends it.
	 */
	public boolean shouldContinueForState(CommState.State state) {
		switch (state) {
			case WORKING:
				return true;
			default:
				return false;
		}
	}
}
