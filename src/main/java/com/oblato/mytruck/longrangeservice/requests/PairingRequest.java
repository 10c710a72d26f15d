/*
 * Fetches one pairing by its identifier, publishing the locally stored copy first and then asking
 * the server for a fresh one. Both the cached and the server pairing are enriched through
 * PairingRequestUtil, which fills in local settings and unread notifications. A successful server
 * response is written back to the pairing table, so the next request can publish it from cache.
 * HTTP status errors and malformed bodies come back as error results, while cancellation after the
 * server call yields null.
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

import java.util.List;

public class PairingRequest extends LongRangeRequest<Pairing> {
	private static final String TAG = PairingRequest.class.getName();
	private String mPairingIdentifier;
	/**
	 * Replaceable through setPairingRequestUtil, so the joins can be swapped without changing
	 * performRequest.
	 */
	private PairingRequestUtil pairingRequestUtil = new PairingRequestUtil();

	public PairingRequest(String pairingIdentifier) {
		mPairingIdentifier = pairingIdentifier;
	}

	public PairingRequestUtil getPairingRequestUtil() {
		return pairingRequestUtil;
	}

	public void setPairingRequestUtil(PairingRequestUtil pairingRequestUtil) {
		this.pairingRequestUtil = pairingRequestUtil;
	}

	public String getPairingIdentifier() {
		return mPairingIdentifier;
	}

	@Override
	public ILongRangeResult<Pairing> performRequest() throws Exception {
		RuntimeExceptionDao<Pairing, String> pairingDao = getService().getDatabaseHelper().getPairingDao();

		// Cached result from DB
		Pairing cachedPairing = null;
		// Looks up rows by the "mPairingId" column. If several rows match, only the first is used
		// as the cached copy.
		List<Pairing> pairings = pairingDao.queryForEq("mPairingId", mPairingIdentifier);
		if (pairings != null && !pairings.isEmpty()) {
			cachedPairing = pairings.get(0);
		}

		if (cachedPairing != null) {
			// Local settings must be joined first: that join copies the VIN from the vehicle, and
			// the notifications join filters by that VIN.
			pairingRequestUtil.joinLocalSettingsWithPairing(getService(), cachedPairing);
			pairingRequestUtil.joinNotificationsWithPairing(getService(), cachedPairing);
			// The cache update carries no HTTP request and no error, which is how it differs from
			// the final result returned below.
			publishResultUpdate(new LongRangeResult<Pairing>(cachedPairing, null, null));
		}

		String path = "pairings/" + mPairingIdentifier;
		LongRangeHttpRequest httpRequest = getService()
			.getLongRangeHttpRequestFactory()
			.getRequest(path, null);
		HttpCode httpCode = httpRequest.httpCode();

		// Checked only after the network call has finished, so a cancelled request still costs one
		// round trip, then returns null instead of a result.
		if (isCancelled()) {
			return null;
		}

		LongRangeResult<Pairing> result;
		if (httpCode != HttpCode.OK) {
			result = new LongRangeResult<Pairing>(
				null,
				httpRequest,
				new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
			);
		}
		else {
			try {
				// A null parsed body skips the joins and the save, and gives a successful result
				// holding a null pairing.
				Pairing pairing = httpRequest.parseObject(Pairing.class);
				if (pairing != null) {
					pairingRequestUtil.joinLocalSettingsWithPairing(getService(), pairing);
					pairingRequestUtil.joinNotificationsWithPairing(getService(), pairing);
					try {
						pairingDao.createOrUpdate(pairing);
					}
					catch (Exception e) {
						Log.e(TAG, "Error inserting: " + pairing.toString());
						// Only MalformedResponseException is turned into an error result; a failed
						// save is logged and escapes performRequest.
						throw e;
					}
				}
				result = new LongRangeResult<Pairing>(pairing, httpRequest, null);
			}
			catch (MalformedResponseException e) {
				result = new LongRangeResult<Pairing>(null, httpRequest, e);
			}
		}
		return result;
	}
}
