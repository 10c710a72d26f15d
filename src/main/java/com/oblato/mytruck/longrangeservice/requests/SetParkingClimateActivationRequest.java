package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateActivation;

import java.util.HashMap;
import java.util.Map;

/**
 * Set parking climate activation to something new
 * 
 *
 */
public class SetParkingClimateActivationRequest extends LongRangeRequest<ParkingClimateActivation> {

    /**
     * VIN we are interested in
     */
    private String mVin;
    
    /**
     * New state
     */
    private ParkingClimateActivation.State mState;
    
    /**
     * Create a new request
     * 
     * @param vin - VIN we are interested in
     * @param state - New state
     */
    public SetParkingClimateActivationRequest(String vin, ParkingClimateActivation.State state) {
        mVin = vin;
        mState = state;
    }
    
    /**
     * Get the VIN we are interested in
     * 
     * @return VIN we are interested in
     */
    public String getVin() {
        return mVin;
    }
    
    /**
     * Get the new state
     * 
     * @return New state
     */
    public ParkingClimateActivation.State getState() {
        return mState;
    }
    
    @Override
    public ILongRangeResult<ParkingClimateActivation> performRequest() throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("vin", mVin);
        params.put("state", mState.name());
        // The service has to answer 202 Accepted; any other code is returned as an
        // UnexpectedHttpCodeException and no polling happens.
        final LongRangeHttpRequest parkingClimateActivationPutRequest = getService().getLongRangeHttpRequestFactory().putRequest("parkingClimateActivation", params);
        final LongRangeHttpRequest.HttpCode httpCode = parkingClimateActivationPutRequest.httpCode();
        // When the request is cancelled, null is returned and no result object is built.
        if (isCancelled()) {
            return null;
        }
        if (httpCode != LongRangeHttpRequest.HttpCode.ACCEPTED) {
            return new LongRangeResult<ParkingClimateActivation>(null, parkingClimateActivationPutRequest, new UnexpectedHttpCodeException(getService(), LongRangeHttpRequest.HttpCode.ACCEPTED.code, httpCode.code));
        }
        
        ILongRangeResult<ParkingClimateActivation> result = null;
        try {
            ParkingClimateActivation parkingClimateActivation;
            try {
                parkingClimateActivation = parkingClimateActivationPutRequest.parseObject(ParkingClimateActivation.class);
            } catch (Exception e) {
                // head unit has nothing to say, build a response that we are pending
                long now = System.currentTimeMillis();
                // If the accepted reply cannot be parsed, a WORKING placeholder with the requested
                // state is built, so the loop keeps polling and does not fail.
                parkingClimateActivation = new ParkingClimateActivation(mVin, mState, new CommState(CommState.State.WORKING, null, null, null, now), now);
            }
            
            result = new LongRangeResult<ParkingClimateActivation>(parkingClimateActivation, parkingClimateActivationPutRequest, null);
            // The loop runs when there is no result, no comm state yet, or a state that is still
            // WORKING.
            boolean streamWork = result.getResult() == null || result.getResult().getCommState() == null || result.getResult().getCommState().getState() == CommState.State.WORKING;
    
            // keep polling for the results
            while (streamWork) {
                // new interim result
                if (result.getResult() != null && result.getResult().getCommState() != null) {
                    // Each pass publishes the result from the previous pass, so the first poll's
                    // data is only published on the next pass, if there is one.
                    publishResultUpdate(result);
                }
                
                final ILongRangeResult<ParkingClimateActivation> bubbleResult = getService().getParkingClimateActivation(mVin).performRequest();
                
                // may be cancelled
                if (isCancelled()) {
                    break;
                }
    
                // copy result for return
                {
                    // exception found, keep polling
                    if (bubbleResult.getException() != null) {
                        // Poll errors do not end the loop: the last known activation is kept and
                        // the exception goes with it, so a loop that ends by cancellation can
                        // return that error.
                        result = new LongRangeResult<ParkingClimateActivation>(parkingClimateActivation, bubbleResult.getLongRangeHttpRequest(), bubbleResult.getException());
                    } else {
                        parkingClimateActivation = bubbleResult.getResult();
                        result = new LongRangeResult<ParkingClimateActivation>(parkingClimateActivation, bubbleResult.getLongRangeHttpRequest(), null);
                        // As before the loop, a poll with no result or comm state yet keeps polling.
                        streamWork = parkingClimateActivation == null || parkingClimateActivation.getCommState() == null
                                || parkingClimateActivation.getCommState().getState() == CommState.State.WORKING;
                    }
                }
                
                // wait before polling again
                Thread.sleep(1000);
    
                // may be cancelled
                streamWork &= !isCancelled();
            }
        } catch (MalformedResponseException e) {
            // Only a MalformedResponseException from polling becomes a result; any other exception
            // leaves this method.
            result = new LongRangeResult<ParkingClimateActivation>(null, parkingClimateActivationPutRequest, e);
        }
        
        return result;
    }
}
