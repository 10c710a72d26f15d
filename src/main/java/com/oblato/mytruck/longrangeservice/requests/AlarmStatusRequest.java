/*
 * Polls the alarmStatus resource for one VIN until the reported communication state is no longer
 * WORKING. Between polls it publishes the previous result and waits one second. performRequest
 * builds the query parameters once and reuses them for every GET. A non-OK code or an unparsable
 * body ends the loop with a result holding the exception. Cancellation ends it and returns
 * whatever result was last built, which is null if no pass has finished.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.AlarmStatus;
import com.oblato.mytruck.longrangeservice.models.CommState;

import java.util.HashMap;
import java.util.Map;

public class AlarmStatusRequest extends LongRangeRequest<AlarmStatus> {
    /**
     * Pause in milliseconds before each repeat poll, so a request stays at about one GET per
     * second while the state remains WORKING.
     */
    private static final long REFRESH_DELAY = 1000;

    private final boolean mFromVehicle;
    private String mVin;

    public AlarmStatusRequest(String vin, boolean fromVehicle) {
        super();
        mVin = vin;
        mFromVehicle = fromVehicle;
    }

    public String getVin() {
        return mVin;
    }

    public boolean isFromVehicle() {
        return mFromVehicle;
    }

    @Override
    public ILongRangeResult<AlarmStatus> performRequest() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("vin", mVin);
        params.put("requestFromVehicle", mFromVehicle);
        LongRangeResult<AlarmStatus> result = null;
        boolean shouldContinue = true;
        // On the first pass result is null, so nothing is published and there is no delay. Every
        // later pass publishes the previous result before fetching again.
        while (shouldContinue) {
            if (result != null) {
                publishResultUpdate(result);
                Thread.sleep(REFRESH_DELAY);
                if (isCancelled()) {
                    break;
                }
            }
            LongRangeHttpRequest alarmStatus = getService().getLongRangeHttpRequestFactory()
                    .getRequest("alarmStatus", params);
            HttpCode httpCode = alarmStatus.httpCode();
            // If cancelled during the GET, the previous pass's result is returned unchanged, or
            // null when this was the first pass.
            if (isCancelled()) {
                break;
            }
            if (httpCode != HttpCode.OK) {
                result = new LongRangeResult<>(null, alarmStatus,
                        new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code));
                shouldContinue = false;
            } else {
                try {
                    AlarmStatus response = alarmStatus.parseObject(AlarmStatus.class);
                    result = new LongRangeResult<>(response, alarmStatus, null);
                    // Only WORKING keeps polling; any other state makes this parsed status the
                    // final result.
                    shouldContinue = shouldContinueForState(response.getCommState().getState());
                } catch (MalformedResponseException e) {
                    result = new LongRangeResult<>(null, alarmStatus, e);
                    break;
                }
            }
        }
        return result;
    }

    public boolean shouldContinueForState(CommState.State state) {
        switch(state) {
            case WORKING:
                return true;
            default:
                return false;
        }
    }
}
