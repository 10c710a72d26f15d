/*
 * Reports pairing removal as done at once, with a Void result whose three arguments are all null.
 * The vin reaches only the parent constructor.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.requests.RemovePairingRequest;

public class MockedRemovePairingRequest extends RemovePairingRequest {

	public MockedRemovePairingRequest(String vin) {
		super(vin);
	}

	@Override
	public ILongRangeResult<Void> performRequest() throws Exception {
		return new LongRangeResult<Void>(null, null, null);
	}

}
