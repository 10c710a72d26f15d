/*
 * Returns the parking climate timers parsed from the climate.json asset, with no delay. The vin
 * and subscribe flag go only to the parent constructor, so every call returns the same timers
 * whatever the vehicle or subscription setting.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimers;
import com.oblato.mytruck.longrangeservice.requests.ParkingClimateTimersRequest;

public class MockedParkingClimateTimersRequest extends
		ParkingClimateTimersRequest {

	public MockedParkingClimateTimersRequest(String vin, boolean subscribe) {
		super(vin, subscribe);
	}

	@Override
	public ILongRangeResult<ParkingClimateTimers> performRequest()
			throws Exception {
		String json = Utils.loadJSONFromAsset(getService(), "climate.json");
		ParkingClimateTimers timers = LongRangeGsonUtil.safeFromJson(json, ParkingClimateTimers.class);
		return new LongRangeResult<ParkingClimateTimers>(timers, null, null);
	}

}
