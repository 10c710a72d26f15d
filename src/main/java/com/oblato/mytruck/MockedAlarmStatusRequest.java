/*
 * Answers an alarm status request from the doorsStatus.json asset, parsed into an AlarmStatus and
 * wrapped in a LongRangeResult whose other two arguments are null. There is no delay. The vin and
 * live flag reach only the parent constructor.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.AlarmStatus;
import com.oblato.mytruck.longrangeservice.requests.AlarmStatusRequest;

public class MockedAlarmStatusRequest extends AlarmStatusRequest {

	public MockedAlarmStatusRequest(String vin, boolean live) {
		super(vin, live);
	}

	@Override
	public ILongRangeResult<AlarmStatus> performRequest() throws Exception {
		String json = Utils.loadJSONFromAsset(getService(), "doorsStatus.json");
		AlarmStatus alarmStatus = LongRangeGsonUtil.safeFromJson(json, AlarmStatus.class);
		return new LongRangeResult<AlarmStatus>(alarmStatus, null, null);
	}

}
