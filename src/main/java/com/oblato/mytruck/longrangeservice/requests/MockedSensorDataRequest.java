/*
 * Returns sensor data parsed from the bundled asset dashboard_data1.json after a fixed one-second
 * pause, with no HTTP call. The VIN and source flag are passed to the parent class but not used
 * here. The result carries no request and no exception.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.Utils;
import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.SensorData;

/**
 * Provides mocked sensor data without contacting the server.
 */
public class MockedSensorDataRequest extends SensorDataRequest {

    public MockedSensorDataRequest(String vin, boolean fromVehicle) {
        super(vin, fromVehicle);
    }

    @Override
    public ILongRangeResult<SensorData> performRequest() throws Exception {
        String json = Utils.loadJSONFromAsset(getService(), "dashboard_data1.json");
        /* emulate server/net latency */
        Thread.sleep(1000);
        SensorData sensorData = LongRangeGsonUtil.safeFromJson(json, SensorData.class);
        // The request slot is null because no HTTP call is made, so callers reading the request
        // from this result get null.
        return new LongRangeResult<>(sensorData, null, null);
    }
}
