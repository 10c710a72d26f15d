package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * Create a new signup request
 * 
 * A signup request for giving a device name and signing the device up to the
 * long range service. After signup the client will have an account that works
 * with the long range service.
 * 
 */
public class SignupRequest extends LongRangeRequest<Account> {

    /**
     * Device name
     */
    private final String mDeviceName;

    /**
     * Create a new signup request
     * 
     * @param deviceName - String description of the device (phone/tablet/etc.)
     */
    public SignupRequest(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * Device name
     * 
     * String description of the device (phone/tablet/etc.)
     * 
     * @return Device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }
    
    /**
     * Overridden with an empty body, so whatever the base class does before a request is not done
     * for signup.
     */
    @Override
    public void willPerformRequest() {
        
    }

    /**
     * POSTs the device name to "accounts"; only 201 Created counts as success.
     */
    @Override
    public ILongRangeResult<Account> performRequest() throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("name", mDeviceName);

        // issue the request
        LongRangeResult<Account> result = null;
        final LongRangeHttpRequest accountPostRequest = getService().getLongRangeHttpRequestFactory().postRequest("accounts", params);

        // did it it work?
        final LongRangeHttpRequest.HttpCode httpCode = accountPostRequest.httpCode();
        // The cancel check comes after the HTTP call, so a cancelled signup may still have created
        // the account on the server while returning null.
        if (isCancelled()) {
            return null;
        }
        if (httpCode != LongRangeHttpRequest.HttpCode.CREATED) {
            return new LongRangeResult<Account>(null, accountPostRequest, new UnexpectedHttpCodeException(getService(), LongRangeHttpRequest.HttpCode.CREATED.code, httpCode.code));
        }
        // A body that cannot be parsed comes back as a result that carries the exception, not as a
        // thrown error.
        try {
            final Account account = accountPostRequest.parseObject(Account.class);
            result = new LongRangeResult<Account>(account, accountPostRequest, null);
        } catch (MalformedResponseException e) {
            result = new LongRangeResult<Account>(null, accountPostRequest, e);
        }

        return result;
    }

    /**
     * Overridden with an empty body, so whatever the base class does after a request is not done
     * for signup.
     */
    @Override
    public void didPerformRequest(ILongRangeResult<Account> result) {   
        
    }
}
