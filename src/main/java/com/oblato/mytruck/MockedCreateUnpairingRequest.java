/*
 * Passes the vin to CreateUnpairingRequest and overrides none of its behaviour.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.requests.CreateUnpairingRequest;

public class MockedCreateUnpairingRequest extends CreateUnpairingRequest {

	public MockedCreateUnpairingRequest(String vin) {
		super(vin);
	}
}
