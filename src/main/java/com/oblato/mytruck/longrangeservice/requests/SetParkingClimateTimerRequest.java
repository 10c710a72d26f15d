/*
 * Sends an edited parking climate timer to the service, then polls the vehicle's timer list until
 * the matching timer leaves the WORKING communication state. The constructor works on a fresh
 * instance filled from the caller's timer, so the fields it clears are cleared on that instance
 * and not on the caller's object. performRequest issues one PUT and must get ACCEPTED before
 * polling starts. Each WORKING copy of the timer is published as an interim update, and the first
 * settled copy or the first error is returned.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimers;

/**
 * Set a new parking climate timer
 * 
 */
public class SetParkingClimateTimerRequest extends LongRangeRequest<ParkingClimateTimer> {

    /**
     * New parking climate timer
     */
    private final ParkingClimateTimer mTimer;

    /**
     * Create a new request
     * 
     * @param timer - New parking climate timer
     */
    public SetParkingClimateTimerRequest(ParkingClimateTimer timer) {
        mTimer = new ParkingClimateTimer();
        mTimer.copy(timer);
        
        // these are unsupplied
        mTimer.setCommState(null);
        // Comm state and updated time are read back from the poll below, so the request carries
        // neither.
        mTimer.setUpdatedTime(null);
    }

    /**
     * New parking climate timer
     * 
     * @return New parking climate timer
     */
    public ParkingClimateTimer getTimer() {
        return mTimer;
    }

    @Override
    public ILongRangeResult<ParkingClimateTimer> performRequest() throws Exception {
        // The path is built from the timer id, so an id of 7 gives parkingClimateTimers/7.
        final String path = "parkingClimateTimers/" + mTimer.getId();
        final LongRangeHttpRequest parkingClimateTimerPutRequest = getService().getLongRangeHttpRequestFactory().putRequest(path, mTimer);
        final LongRangeHttpRequest.HttpCode httpCode = parkingClimateTimerPutRequest.httpCode();
        // Cancellation is only noticed once the PUT has returned, and a cancelled request returns
        // null instead of a result.
        if (isCancelled()) {
            return null;
        }
        // Only ACCEPTED counts as success; any other code, even OK, becomes an
        // UnexpectedHttpCodeException holding the expected and actual codes.
        if (httpCode != LongRangeHttpRequest.HttpCode.ACCEPTED) {
            return new LongRangeResult<ParkingClimateTimer>(null, parkingClimateTimerPutRequest, new UnexpectedHttpCodeException(getService(), LongRangeHttpRequest.HttpCode.ACCEPTED.code, httpCode.code));
        }

        // keep polling for the results until we understand the signal
        LongRangeResult<ParkingClimateTimer> result = null;
        boolean streamWork = true;
        while (streamWork) {
            // Each pass fetches the whole timer list for the vehicle, not just this timer.
            final ILongRangeResult<ParkingClimateTimers> bubbleResult = getService().getParkingClimateTimers(mTimer.getVin(), true).performRequest();

            // may be cancelled
            if (isCancelled()) {
                // Leaving here keeps result null unless a settled answer already arrived, so
                // cancelling mid-poll normally returns null.
                break;
            }

            // copy result for return
            {
                // exception found
                if (bubbleResult.getException() != null) {
                    // A failed poll stops polling at once and returns the list request's own
                    // exception and HTTP request.
                    streamWork = false;
                    result = new LongRangeResult<ParkingClimateTimer>(null, bubbleResult.getLongRangeHttpRequest(), bubbleResult.getException());
                } else {
                    // A missing or empty list is treated as an error, since the timer that was
                    // just accepted should appear in it.
                    if (bubbleResult.getResult() == null || bubbleResult.getResult().getItems() == null || bubbleResult.getResult().getItems().isEmpty()) {
                        final LongRangeRequestException exception = new LongRangeRequestException(getService(), "Missing return value", null);
                        streamWork = false;
                        result = new LongRangeResult<ParkingClimateTimer>(null, bubbleResult.getLongRangeHttpRequest(), exception);
                    } else {
                        // look for our specific timer
                        ParkingClimateTimer timer = null;
                        // Timers are matched by id, and the first one with an equal id is used.
                        for (final ParkingClimateTimer singleTimer : bubbleResult.getResult().getItems()) {
                            if (singleTimer.getId().equals(mTimer.getId())) {
                                timer = singleTimer;
                                break;
                            }
                        }

                        // did we find the timer in the list?
                        if (timer == null) {
                            final LongRangeRequestException exception = new LongRangeRequestException(getService(), "Timer list response did not include the timer that is being updated", null);
                            streamWork = false;
                            result = new LongRangeResult<ParkingClimateTimer>(null, bubbleResult.getLongRangeHttpRequest(), exception);
                        } else {
                            // are we done?
                            streamWork = timer.getCommState().getState() == CommState.State.WORKING;

                            // not done yet
                            if (streamWork) {
                                // new interim result
                                publishResultUpdate(new LongRangeResult<ParkingClimateTimer>(timer, bubbleResult.getLongRangeHttpRequest(), null));
                            }

                            // result for return
                            else {
                                // Only a settled timer is stored for return; for example, polls
                                // giving WORKING, WORKING, then another state publish two updates
                                // and return the third copy.
                                result = new LongRangeResult<ParkingClimateTimer>(timer, bubbleResult.getLongRangeHttpRequest(), null);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
}
