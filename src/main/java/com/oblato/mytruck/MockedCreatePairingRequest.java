/*
 * Plays out pairing creation in two steps from the pairingVehicle.json asset. It publishes the
 * parsed pairing as an interim update and waits a second. It then marks the pairing ESTABLISHED,
 * records in preferences that a vehicle is paired, publishes again, and returns the same object as
 * the final result.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.requests.CreatePairingRequest;

public class MockedCreatePairingRequest extends CreatePairingRequest {

	public MockedCreatePairingRequest(String vin) {
		super(vin);
	}
	
	public MockedCreatePairingRequest(Pairing pairing) {
		super(pairing);
	}

	@Override
	public ILongRangeResult<Pairing> performRequest() throws Exception {
		String json = Utils.loadJSONFromAsset(getService(), "pairingVehicle.json");
		Thread.sleep(1000);
		Pairing pairing = LongRangeGsonUtil.safeFromJson(json, Pairing.class);
		// Copies the vin from the nested vehicle, so the asset must contain a vehicle or this line
		// throws NullPointerException.
		pairing.setVin(pairing.getVehicle().getVin());
		publishResultUpdate(new LongRangeResult<Pairing>(pairing, null, null));
		Thread.sleep(1000);
		pairing.setState(Pairing.State.ESTABLISHED);
		pairing.setVin(pairing.getVehicle().getVin());
		(new MyTruckPreferences(getService())).setAtLeastOneVehiclePaired(true);
		publishResultUpdate(new LongRangeResult<Pairing>(pairing, null, null));
		return new LongRangeResult<Pairing>(pairing, null, null);
	}

}
