/*
 * Waits one blocking second, then returns the single pairing from the pairingData.json asset with
 * its vin copied from the nested vehicle. getVehicle() is read without a null check, so the asset
 * must contain a vehicle. The requested vin does not affect the result.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.requests.PairingRequest;

public class MockedPairingRequest extends PairingRequest {

	public MockedPairingRequest(String vin) {
		super(vin);
	}

	@Override
	public ILongRangeResult<Pairing> performRequest() throws Exception {
		String json = Utils.loadJSONFromAsset(getService(), "pairingData.json");
		Thread.sleep(1000);
		Pairing pairing = LongRangeGsonUtil.safeFromJson(json, Pairing.class);
		pairing.setVin(pairing.getVehicle().getVin());
		return new LongRangeResult<Pairing>(pairing, null, null);
	}
}
