/*
 * POSTs to unpairings with the VIN and scope OTHERS, and expects ACCEPTED. It then polls the
 * unpairing through the service's getUnpairing request until the state is FAILED or SUCCESS. Each
 * poll publishes the current result and sleeps before re-fetching. Cancellation stops the loop and
 * returns the last result, and a failed re-fetch ends it with the previous unpairing plus the
 * error. A non-ACCEPTED code or an unparsable body returns a result holding the exception, and
 * cancellation during the POST returns null.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Unpairing;

import java.util.HashMap;
import java.util.Map;

public class CreateUnpairingRequest extends LongRangeRequest<Unpairing> {
    /**
     * Milliseconds to wait between unpairing status polls.
     */
    private static final long REFRESH_DELAY = 1000;

    private final String mVin;

    public CreateUnpairingRequest(String vin) {
        super();
        mVin  = vin;
    }

    public String getVin() {
        return mVin;
    }

    @Override
    public ILongRangeResult<Unpairing> performRequest() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("vin", mVin);
        // The scope is fixed; callers cannot choose another value through this request.
        params.put("scope", "OTHERS");
        LongRangeHttpRequest createUnpairing = getService().getLongRangeHttpRequestFactory()
                .postRequest("unpairings", params);
        HttpCode httpCode = createUnpairing.httpCode();
        if (isCancelled()) {
            return null;
        }
        if (httpCode != HttpCode.ACCEPTED) {
            return new LongRangeResult<>(null, createUnpairing,
                    new UnexpectedHttpCodeException(getService(), HttpCode.ACCEPTED.code, httpCode.code));
        } else {
            LongRangeResult<Unpairing> result;
            try {
                // The POST response already carries the initial state, so a state of FAILED or
                // SUCCESS here returns at once without any polling.
                Unpairing unpairing = createUnpairing.parseObject(Unpairing.class);
                result = new LongRangeResult<>(unpairing, createUnpairing, null);
                boolean shouldContinue = shouldContinueForState(unpairing.getState());
                while (shouldContinue) {
                    publishResultUpdate(result);
                    Thread.sleep(REFRESH_DELAY);
                    if (isCancelled()) {
                        break;
                    }
                    // The re-fetch is keyed by the VIN, not by an id from the POST response. It
                    // runs synchronously on this thread.
                    ILongRangeResult<Unpairing> unpairingResult =
                            getService().getUnpairing(mVin).performRequest();
                    if (isCancelled()) {
                        break;
                    }
                    if (unpairingResult.getException() == null) {
                        unpairing = unpairingResult.getResult();
                        result = new LongRangeResult<>(unpairing, unpairingResult.getLongRangeHttpRequest(),
                                null);
                        shouldContinue = shouldContinueForState(unpairing.getState());
                    } else {
                        // The previous unpairing is kept with the error, so the caller still sees
                        // the last known state.
                        result = new LongRangeResult<>(unpairing, unpairingResult.getLongRangeHttpRequest(),
                                unpairingResult.getException());
                        break;
                    }
                }
            } catch (MalformedResponseException e) {
                result = new LongRangeResult<>(null, createUnpairing, e);
            }
            return result;
        }
    }

    /**
     * FAILED and SUCCESS end polling; every other state keeps the loop running. A null state makes
     * the switch throw a NullPointerException.
     */
    public boolean shouldContinueForState(Unpairing.State state) {
        switch(state) {
            case FAILED:
            case SUCCESS:
                return false;
            default:
                return true;
        }
    }
}
