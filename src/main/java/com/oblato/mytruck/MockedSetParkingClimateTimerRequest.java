/*
 * Blocks for two seconds, then returns the timer held by the request, from getTimer(), as the
 * result. The caller therefore gets back the timer it submitted as the saved one.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;
import com.oblato.mytruck.longrangeservice.requests.SetParkingClimateTimerRequest;

public class MockedSetParkingClimateTimerRequest extends
		SetParkingClimateTimerRequest {

	public MockedSetParkingClimateTimerRequest(ParkingClimateTimer timer) {
		super(timer);
	}

	@Override
	public ILongRangeResult<ParkingClimateTimer> performRequest()
			throws Exception {
		Thread.sleep(2000);
		return new LongRangeResult<ParkingClimateTimer>(getTimer(), null, null);
	}

}
