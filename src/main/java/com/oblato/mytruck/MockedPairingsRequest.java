package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairings;
import com.oblato.mytruck.longrangeservice.requests.PairingsRequest;

/**
 * Returns every pairing from pairingsData.json after a one-second delay, and stores them in the
 * demo database.
 */
public class MockedPairingsRequest extends PairingsRequest {

	public MockedPairingsRequest() {
	}

	@Override
	public ILongRangeResult<Pairings> performRequest() throws Exception {
		String json = Utils.loadJSONFromAsset(getService(), "pairingsData.json");
		Thread.sleep(1000);
		Pairings pairings = LongRangeGsonUtil.safeFromJson(json, Pairings.class);
		if(pairings != null) {
			for (Pairing pairing: pairings) {
				// Entries without a vehicle or vin keep their existing vin instead of throwing.
				if(pairing.getVehicle() != null && pairing.getVehicle().getVin() != null) {
					pairing.setVin(pairing.getVehicle().getVin());
					// Stored in the demo database, where the pairing wizard looks the listed pairing up.
					getService().getDatabaseHelper().getPairingDao().createOrUpdate(pairing);
				}
			}
		}
		return new LongRangeResult<Pairings>(pairings, null, null);
	}
}
