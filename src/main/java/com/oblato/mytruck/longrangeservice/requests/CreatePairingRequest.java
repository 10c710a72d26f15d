/*
 * Creates a pairing for a VIN, or resumes a given pairing, and polls until the pairing reaches a
 * final state. With a VIN it POSTs to pairings and expects ACCEPTED; with a resumed Pairing it
 * skips the POST. An ESTABLISHED pairing is replaced by the stored copy from the database, joined
 * with its local settings. While the state is not final, the current result is published, the
 * thread sleeps, and the pairing is re-fetched through the service's getPairing request. A failed
 * re-fetch ends polling with the last known pairing plus the error.
 */
package com.oblato.mytruck.longrangeservice.requests;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairing.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreatePairingRequest extends LongRangeRequest<Pairing> {
    private static final String TAG = CreatePairingRequest.class.getName();
    /**
     * Milliseconds to wait between pairing status polls.
     */
    private static final long REFRESH_DELAY = 1000;

    private final String mVin;
    /**
     * Set only by the resume constructor. When it is non-null, mVin is null and no POST is made.
     */
    private final Pairing mResumedPairing;

    public CreatePairingRequest(String vin) {
        super();
        mVin = vin;
        mResumedPairing = null;
    }

    public CreatePairingRequest(Pairing resumedPairing) {
        super();
        mResumedPairing = resumedPairing;
        mVin = null;
    }

    /**
     * Copies the VIN from the nested vehicle when one is present, then loads the local settings
     * keyed by that VIN. Without a vehicle VIN, the pairing's existing VIN is used as the key.
     */
    private void joinLocalSettingsWithPairing(Pairing pairing) throws Exception {
        if (pairing.getVehicle() != null && pairing.getVehicle().getVin() != null) {
            pairing.setVin(pairing.getVehicle().getVin());
        }
        pairing.setLocalSettings(
                getService().getDatabaseHelper().getPairingLocalSettingsDao().queryForId(pairing.getVin()));
    }

    public String getVin() {
        return mVin;
    }

    public Pairing getResumedPairing() {
        return mResumedPairing;
    }

    @Override
    public ILongRangeResult<Pairing> performRequest() throws Exception {
        LongRangeHttpRequest createPairing = null;
        // Defaults to ACCEPTED so a resumed pairing passes the code check below without an HTTP
        // call. In that case createPairing stays null, so the results it builds carry a null
        // request.
        HttpCode httpCode = HttpCode.ACCEPTED;
        if (mResumedPairing == null) {
            Map<String, Object> params = new HashMap<>();
            params.put("vehicleKey", mVin);
            createPairing = getService().getLongRangeHttpRequestFactory().postRequest("pairings", params);
            httpCode = createPairing.httpCode();
        }
        if (isCancelled()) {
            return null;
        }
        if (httpCode != HttpCode.ACCEPTED) {
            return new LongRangeResult<>(null, createPairing,
                    new UnexpectedHttpCodeException(getService(), HttpCode.ACCEPTED.code, httpCode.code));
        } else {
            LongRangeResult<Pairing> result;
            try {
                Pairing pairing;
                if (mResumedPairing == null) {
                    pairing = createPairing.parseObject(Pairing.class);
                } else {
                    pairing = mResumedPairing;
                }
                // The VIN is read from the pairing's vehicle here, so the pairing must carry a
                // vehicle at this point.
                pairing.setVin(pairing.getVehicle().getVin());
                result = new LongRangeResult<>(pairing, createPairing, null);
                // The database is consulted only for an ESTABLISHED pairing. A stored row with the
                // same pairing id replaces the result, so the caller gets the persisted object
                // with its local settings. If no row is found, the freshly parsed pairing stays as
                // the result.
                if (pairing.getState() == State.ESTABLISHED) {
                    RuntimeExceptionDao<Pairing, String> pairingDao = getService().getDatabaseHelper().getPairingDao();
                    if (pairingDao != null) {
                        List<Pairing> pairingList = pairingDao.queryForEq("mPairingId", pairing.getPairingId());
                        Pairing existingPairing = pairingList == null || pairingList.isEmpty() ? null
                                : pairingList.get(0);
                        if (existingPairing != null) {
                            /* return the stored pairing together with its local settings from the db. */
                            joinLocalSettingsWithPairing(existingPairing);
                            result = new LongRangeResult<>(existingPairing, createPairing, null);
                        }
                    }
                }
                // ESTABLISHED, FAILED and REVOKED are final, so an ESTABLISHED pairing never
                // enters the loop. The loop tracks the pairing variable, not the stored copy.
                boolean shouldContinue = shouldContinueForState(pairing.getState());
                while (shouldContinue) {
                    Log.v(TAG, "Publishing create pairing update with state:" + pairing.getState());
                    publishResultUpdate(result);
                    Thread.sleep(REFRESH_DELAY);
                    if (isCancelled()) {
                        break;
                    }
                    // The single-fetch request runs directly on this thread through
                    // performRequest, so each poll blocks until its response arrives.
                    ILongRangeResult<Pairing> pairingResult = getService().getPairing(pairing.getPairingId())
                            .performRequest();
                    if (isCancelled()) {
                        break;
                    }
                    if (pairingResult.getException() == null) {
                        pairing = pairingResult.getResult();
                        result = new LongRangeResult<>(pairing, pairingResult.getLongRangeHttpRequest(),
                                null);
                        shouldContinue = shouldContinueForState(pairing.getState());
                    } else {
                        // The last successfully fetched pairing is kept alongside the exception,
                        // so the caller sees both the last state and the failure.
                        result = new LongRangeResult<>(pairing, pairingResult.getLongRangeHttpRequest(),
                                pairingResult.getException());
                        break;
                    }
                }
            } catch (MalformedResponseException e) {
                result = new LongRangeResult<>(null, createPairing, e);
            }
            return result;
        }
    }

    /**
     * Returns false for ESTABLISHED, FAILED and REVOKED, and true for every other state. A null
     * state makes the switch throw a NullPointerException.
     */
    public boolean shouldContinueForState(State state) {
        switch(state) {
            case ESTABLISHED:
            case FAILED:
            case REVOKED:
                return false;
            default:
                return true;
        }
    }
}
