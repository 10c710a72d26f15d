/*
 * Blocks for one second, then returns a ParkingClimateActivation made with its no-argument
 * constructor. The vin given to this request is not placed in the result, unlike the setter mock,
 * which copies its vin and state.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;
import com.oblato.mytruck.longrangeservice.requests.ParkingClimateActivationRequest;

public class MockedParkingClimateActivationRequest extends
		ParkingClimateActivationRequest {

	public MockedParkingClimateActivationRequest(String vin) {
		super(vin);
	}

	@Override
	public ILongRangeResult<ParkingClimateActivation> performRequest() throws Exception {
		Thread.sleep(1000);
		return new LongRangeResult<ParkingClimateActivation>(new ParkingClimateActivation(), null, null);
	}

}
