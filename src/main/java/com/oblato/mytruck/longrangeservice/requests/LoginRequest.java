/*
 * Opens a session by POSTing the identifier as uak to sessions. Success requires the CREATED code,
 * and the body is then parsed into a Session. A different code or a parse failure yields a result
 * holding the exception, and cancellation during the call returns null.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Session;

import java.util.HashMap;

public class LoginRequest extends LongRangeRequest<Session> {
    /**
     * Sent unchanged as the uak parameter of the POST.
     */
    private final String mIdentifier;

    public LoginRequest(String identifier) {
        super();
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public ILongRangeResult<Session> performRequest() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uak", mIdentifier);
        LongRangeHttpRequest sessions = getService().getLongRangeHttpRequestFactory()
                .postRequest("sessions", params);
        HttpCode httpCode = sessions.httpCode();
        if (isCancelled()) {
            return null;
        }
        LongRangeResult<Session> result;
        // CREATED is the only success code here. For example, an OK response is still reported as
        // an UnexpectedHttpCodeException that expects CREATED.
        if (httpCode != HttpCode.CREATED) {
            result = new LongRangeResult<>(null, sessions,
                    new UnexpectedHttpCodeException(getService(), HttpCode.CREATED.code, httpCode.code));
        } else {
            try {
                Session session = sessions.parseObject(Session.class);
                result = new LongRangeResult<>(session, sessions, null);
            } catch (MalformedResponseException e) {
                result = new LongRangeResult<>(null, sessions, e);
            }
        }
        return result;
    }
}
