/*
 * Fetches one alarm trigger notification by id with a GET on alarmTriggerNotifications/<id>,
 * sending no parameters. The outcome is null on cancellation and a result holding an
 * UnexpectedHttpCodeException for any code other than OK. A parse failure gives a result holding
 * the MalformedResponseException; otherwise the result holds the parsed AlarmTriggerNotification.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotification;

public class AlarmTriggerRequest extends LongRangeRequest<AlarmTriggerNotification> {
    private String mAlarmTriggerId;

    public AlarmTriggerRequest(String alarmTriggerId) {
        super();
        mAlarmTriggerId = alarmTriggerId;
    }

    public String getAlarmTriggerId() {
        return mAlarmTriggerId;
    }

    @Override
    public ILongRangeResult<AlarmTriggerNotification> performRequest() throws Exception {
        // The id becomes a path segment; for example, id 42 gives alarmTriggerNotifications/42. A
        // null id is concatenated as the text null.
        String resource = "alarmTriggerNotifications" + "/" + mAlarmTriggerId;
        LongRangeHttpRequest alarmTriggerNotifications = getService().getLongRangeHttpRequestFactory()
                .getRequest(resource, null);
        HttpCode httpCode = alarmTriggerNotifications.httpCode();
        // A request cancelled during the call returns null and its response is not parsed.
        if (isCancelled()) {
            return null;
        }
        LongRangeResult<AlarmTriggerNotification> result;
        if (httpCode != HttpCode.OK) {
            result = new LongRangeResult<>(null, alarmTriggerNotifications,
                    new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code));
        } else {
            try {
                AlarmTriggerNotification response = alarmTriggerNotifications.parseObject(AlarmTriggerNotification.class);
                result = new LongRangeResult<>(response, alarmTriggerNotifications, null);
            } catch (MalformedResponseException e) {
                result = new LongRangeResult<>(null, alarmTriggerNotifications, e);
            }
        }
        return result;
    }
}
