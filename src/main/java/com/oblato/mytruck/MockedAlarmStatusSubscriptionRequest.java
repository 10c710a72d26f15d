/*
 * Waits one second, blocking the calling thread, and then returns the AlarmSubscription parsed
 * from the alarmSubscriptions.json asset. The vin is passed only to the parent constructor, so
 * every vehicle receives the same subscription data.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.AlarmSubscription;
import com.oblato.mytruck.longrangeservice.requests.AlarmStatusSubscriptionRequest;

public class MockedAlarmStatusSubscriptionRequest extends
		AlarmStatusSubscriptionRequest {

	public MockedAlarmStatusSubscriptionRequest(String vin) {
		super(vin);
	}

	@Override
	public ILongRangeResult<AlarmSubscription> performRequest() throws Exception {
		Thread.sleep(1000);
		String json = Utils.loadJSONFromAsset(getService(), "alarmSubscriptions.json");
		AlarmSubscription subscription = LongRangeGsonUtil.safeFromJson(json, AlarmSubscription.class);
		return new LongRangeResult<AlarmSubscription>(subscription, null, null);
	}

}
