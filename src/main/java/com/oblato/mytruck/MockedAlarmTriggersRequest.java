/*
 * Waits one second, blocking the calling thread, and then returns AlarmTriggerNotifications parsed
 * from the alarmHistory.json asset. The vin and the from time go only to the parent constructor,
 * so the same history comes back whatever range is requested.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotifications;
import com.oblato.mytruck.longrangeservice.requests.AlarmTriggersRequest;

public class MockedAlarmTriggersRequest extends AlarmTriggersRequest {

	public MockedAlarmTriggersRequest(String vin, Long from) {
		super(vin, from);
	}

	@Override
	public ILongRangeResult<AlarmTriggerNotifications> performRequest()
			throws Exception {
		Thread.sleep(1000);
		String json = Utils.loadJSONFromAsset(getService(), "alarmHistory.json");
		AlarmTriggerNotifications alarmTriggers = LongRangeGsonUtil.safeFromJson(json, AlarmTriggerNotifications.class);
		return new LongRangeResult<AlarmTriggerNotifications>(alarmTriggers, null, null);
	}

}
