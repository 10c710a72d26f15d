package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Unpairing;

import java.util.HashMap;
import java.util.Map;

/**
 * Use the current session account and request for the account to have a paired
 * head unit removed using a VIN
 * 
 * The account must already exists and this must be requested after the session
 * was signed in.
 * 
 */
public class UnpairingRequest extends LongRangeRequest<Unpairing> {

    /**
     * Vehicle's unique identifier
     */
    private final String mVin;

    /**
     * Create a new unpairing request
     * 
     * @param vin - String representation of the VIN that this unpairing request
     *            is against.
     */
    public UnpairingRequest(String vin) {
        mVin = vin;
    }

    /**
     * get the vehicle's unique identifier
     * 
     * String representation of the VIN that this unpairing request is against.
     * 
     * @return vehicle's unique identifier
     */
    public String getVin() {
        return mVin;
    }

    /**
     * The unpairing is issued as a GET on "unpairings" with the VIN as a parameter, and only 200
     * OK counts as success.
     */
    @Override
    public ILongRangeResult<Unpairing> performRequest() throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("vin", mVin);

        // issue the request
        LongRangeResult<Unpairing> result = null;
        final LongRangeHttpRequest unpairingRequest = getService().getLongRangeHttpRequestFactory().getRequest("unpairings", params);

        // did it it work?
        final LongRangeHttpRequest.HttpCode httpCode = unpairingRequest.httpCode();
        // The HTTP call has already gone out by this point, so a cancelled request may still have
        // unpaired on the server while returning null.
        if (isCancelled()) {
            return null;
        }
        if (httpCode != LongRangeHttpRequest.HttpCode.OK) {
            return new LongRangeResult<Unpairing>(null, unpairingRequest, new UnexpectedHttpCodeException(getService(), LongRangeHttpRequest.HttpCode.OK.code, httpCode.code));
        }
        // A body that cannot be parsed is returned as a result carrying the exception; other
        // exceptions leave this method.
        try {
            final Unpairing unpairing = unpairingRequest.parseObject(Unpairing.class);
            result = new LongRangeResult<Unpairing>(unpairing, unpairingRequest, null);
        } catch (MalformedResponseException e) {
            result = new LongRangeResult<Unpairing>(null, unpairingRequest, e);
        }

        return result;
    }
}
