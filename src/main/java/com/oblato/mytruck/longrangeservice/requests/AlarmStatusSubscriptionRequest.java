/*
 * Fetches the alarm subscription for a VIN with a single GET on alarmSubscription and wraps the
 * outcome in a result. An OK response is parsed into an AlarmSubscription. Any other code gives a
 * result holding an UnexpectedHttpCodeException, and a parse failure gives one holding the
 * MalformedResponseException. If the request was cancelled while the call ran, null is returned
 * instead of a result.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.AlarmSubscription;

import java.util.HashMap;
import java.util.Map;

public class AlarmStatusSubscriptionRequest extends LongRangeRequest<AlarmSubscription> {
    private String mVin;

    public AlarmStatusSubscriptionRequest(String vin) {
        super();
        mVin = vin;
    }

    public String getVin() {
        return mVin;
    }

    @Override
    public ILongRangeResult<AlarmSubscription> performRequest() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("vin", mVin);
        LongRangeHttpRequest alarmSubscription = getService().getLongRangeHttpRequestFactory()
                .getRequest("alarmSubscription", params);
        HttpCode httpCode = alarmSubscription.httpCode();
        // Cancellation is checked only after the status code is read, so a request cancelled
        // during the call returns null rather than a result.
        if (isCancelled()) {
            return null;
        }
        LongRangeResult<AlarmSubscription> result;
        // OK is the only success code. The exception records both the expected OK code and the
        // code actually received.
        if (httpCode != HttpCode.OK) {
            result = new LongRangeResult<>(null, alarmSubscription,
                    new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code));
        } else {
            try {
                AlarmSubscription response = alarmSubscription.parseObject(AlarmSubscription.class);
                result = new LongRangeResult<>(response, alarmSubscription, null);
            } catch (MalformedResponseException e) {
                result = new LongRangeResult<>(null, alarmSubscription, e);
            }
        }
        return result;
    }
}
