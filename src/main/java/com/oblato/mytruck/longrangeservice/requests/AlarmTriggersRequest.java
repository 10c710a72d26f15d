/*
 * Lists alarm trigger notifications for a VIN with one GET on alarmTriggerNotifications,
 * optionally limited by a start time. The start time is epoch milliseconds; it is formatted as a
 * UTC timestamp and sent as startDate, and is left out when null. The outcome is null on
 * cancellation, and a result holding the exception for a non-OK code or a parse failure. Otherwise
 * the result holds the parsed collection.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotifications;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AlarmTriggersRequest extends LongRangeRequest<AlarmTriggerNotifications> {
    private String mVin;
    /**
     * Epoch milliseconds; null means no startDate parameter is sent.
     */
    private Long mStartTime;

    public AlarmTriggersRequest(String vin, Long startTime) {
        super();
        mVin = vin;
        mStartTime = startTime;
    }

    public String getVin() {
        return mVin;
    }

    public Long getStartTime() {
        return mStartTime;
    }

    @Override
    public ILongRangeResult<AlarmTriggerNotifications> performRequest() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("vin", mVin);
        if (mStartTime != null) {
            // The pattern has seconds resolution, so milliseconds are dropped; for example, 1500
            // ms and 1999 ms format to the same string. The Z letter writes the offset as +0000
            // because the zone is set to UTC next.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US); /* a fixed Locale keeps the digits ASCII */
            // UTC makes the sent string independent of the device's default time zone.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startDate = formatter.format(new Date(mStartTime.longValue()));
            params.put("startDate", startDate);
        }
        LongRangeHttpRequest alarmTriggerNotifications = getService().getLongRangeHttpRequestFactory()
                .getRequest("alarmTriggerNotifications", params);
        // The code is read before the cancellation check, so a cancelled request still waits for
        // the call but then returns null.
        HttpCode httpCode = alarmTriggerNotifications.httpCode();
        if (isCancelled()) {
            return null;
        }
        LongRangeResult<AlarmTriggerNotifications> result;
        if (httpCode != HttpCode.OK) {
            result = new LongRangeResult<>(null, alarmTriggerNotifications,
                    new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code));
        } else {
            try {
                AlarmTriggerNotifications response = alarmTriggerNotifications
                        .parseObject(AlarmTriggerNotifications.class);
                result = new LongRangeResult<>(response, alarmTriggerNotifications, null);
            } catch (MalformedResponseException e) {
                result = new LongRangeResult<>(null, alarmTriggerNotifications, e);
            }
        }
        return result;
    }
}
