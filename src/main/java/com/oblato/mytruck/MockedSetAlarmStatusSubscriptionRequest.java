/*
 * Echoes the requested setting back without delay: the result is a new AlarmSubscription built
 * from the request's own vin and enabled flag, so the caller sees its change returned as the
 * current subscription.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.AlarmSubscription;
import com.oblato.mytruck.longrangeservice.requests.SetAlarmStatusSubscriptionRequest;

public class MockedSetAlarmStatusSubscriptionRequest extends
		SetAlarmStatusSubscriptionRequest {

	public MockedSetAlarmStatusSubscriptionRequest(String vin, boolean enabled) {
		super(vin, enabled);
	}

	@Override
	public ILongRangeResult<AlarmSubscription> performRequest() throws Exception {
		AlarmSubscription subscription = new AlarmSubscription(getVin(), isEnabled());
		return new LongRangeResult<AlarmSubscription>(subscription, null, null);
	}

}
