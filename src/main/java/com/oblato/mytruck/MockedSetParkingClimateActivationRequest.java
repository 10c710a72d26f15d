/*
 * Blocks for two seconds, then returns a ParkingClimateActivation built from the request's own vin
 * and state, so the caller receives exactly the state it asked to set. Returning that result is
 * the only thing this override does.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;
import com.oblato.mytruck.longrangeservice.requests.SetParkingClimateActivationRequest;

public class MockedSetParkingClimateActivationRequest extends
		SetParkingClimateActivationRequest {

	public MockedSetParkingClimateActivationRequest(String vin, ParkingClimateActivation.State state) {
		super(vin, state);
	}

	@Override
	public ILongRangeResult<ParkingClimateActivation> performRequest()
			throws Exception {
		Thread.sleep(2000);
		return new LongRangeResult<ParkingClimateActivation>(new ParkingClimateActivation(getVin(), getState()), null, null);
	}

}
