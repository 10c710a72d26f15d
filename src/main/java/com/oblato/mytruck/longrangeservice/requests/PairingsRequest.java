/*
 * Loads every pairing, publishing the cached table contents first, then reconciling the table with
 * the server's list. Server pairings are written with createOrUpdate. Any cached pairing missing
 * from the server list is marked revoked instead of being deleted. The table is then read again,
 * so the returned list holds the server rows plus the locally revoked ones, each joined with local
 * settings and unread notifications. Status errors and malformed bodies become error results;
 * cancellation returns null.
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
import com.oblato.mytruck.longrangeservice.models.Pairings;

import java.util.List;

public class PairingsRequest extends LongRangeRequest<Pairings> {
	private static final String TAG = PairingsRequest.class.getName();
	/**
	 * Stored as the state reason of pairings revoked locally because the server stopped returning
	 * them.
	 */
	protected static final String PAIRING_NOT_RETURNED_FROM_SERVER = "pairing_not_returned_from_server";
	protected PairingRequestUtil pairingRequestUtil = new PairingRequestUtil();

	public PairingRequestUtil getPairingRequestUtil() {
		return pairingRequestUtil;
	}

	public void setPairingRequestUtil(PairingRequestUtil pairingRequestUtil) {
		this.pairingRequestUtil = pairingRequestUtil;
	}

	@Override
	public ILongRangeResult<Pairings> performRequest() throws Exception {
		// Unlike the single-pairing request, cancellation is also checked before any database or
		// network work.
		if (isCancelled()) {
			return null;
		}
		RuntimeExceptionDao<Pairing, String> pairingDao = getService().getDatabaseHelper().getPairingDao();

		// Cached result from DB
		List<Pairing> cachedPairings = pairingDao.queryForAll();
		Pairings pairings = new Pairings();
		// With an empty table no cache update is published, and the revocation loop below has
		// nothing to check.
		if (cachedPairings != null && cachedPairings.size() > 0) {
			pairingRequestUtil.joinLocalSettingsWithPairings(getService(), cachedPairings);
			pairingRequestUtil.joinNotificationsWithPairings(getService(), cachedPairings);
			pairings.addAll(cachedPairings);
			publishResultUpdate(new LongRangeResult<Pairings>(pairings, null, null));
		}

		LongRangeHttpRequest httpRequest = getService()
			.getLongRangeHttpRequestFactory()
			.getRequest("pairings", null);
		HttpCode httpCode = httpRequest.httpCode();

		if (isCancelled()) {
			return null;
		}

		LongRangeResult<Pairings> result;
		if (httpCode != HttpCode.OK) {
			result = new LongRangeResult<Pairings>(
				null,
				httpRequest,
				new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
			);
		}
		else {
			try {
				Pairings serverPairings = httpRequest.parseObject(Pairings.class);
				if (serverPairings != null) {
					// Add all the pairings from server
					for (Pairing pairing : serverPairings) {
						// Same VIN copy as joinLocalSettingsWithPairing, done inline because only
						// the VIN is needed before saving.
						if (pairing.getVehicle() != null && pairing.getVehicle().getVin() != null) {
							pairing.setVin(pairing.getVehicle().getVin());
						}
						try {
							pairingDao.createOrUpdate(pairing);
						}
						catch (Exception e) {
							Log.e(TAG, "Error inserting: " + pairing.toString());
							// Rethrowing aborts the whole request; pairings saved earlier in this
							// loop stay in the table.
							throw e;
						}
					}
					// if a local pairing is not returned from the server, revoke it locally
					for (Pairing localPairing : pairings) {
						boolean foundLocalPairingInServerPairings = false;
						for (Pairing serverPairing : serverPairings) {
							if (serverPairing.getPairingId().equals(localPairing.getPairingId())) {
								foundLocalPairingInServerPairings = true;
								break;
							}
						}
						// Pairings already revoked are skipped, so each refresh does not rewrite
						// the same row.
						if (!foundLocalPairingInServerPairings && localPairing.getState() != Pairing.State.REVOKED) {
							Log.i(TAG, "Pairing missing in server response, revoking it");
							localPairing.setState(Pairing.State.REVOKED);
							localPairing.setStateReason(PAIRING_NOT_RETURNED_FROM_SERVER);
							pairingDao.update(localPairing);
						}
					}
				}
				// Re-reading the table picks up both the saved server rows and the revocations. A
				// null server body skips reconciling and just returns the table as it stands.
				List<Pairing> freshPairings = pairingDao.queryForAll();
				pairingRequestUtil.joinLocalSettingsWithPairings(getService(), freshPairings);
				pairingRequestUtil.joinNotificationsWithPairings(getService(), freshPairings);
				pairings = new Pairings();
				pairings.addAll(freshPairings);
				result = new LongRangeResult<Pairings>(pairings, httpRequest, null);
			}
			catch (MalformedResponseException e) {
				result = new LongRangeResult<Pairings>(null, httpRequest, e);
			}
		}
		return result;
	}
}
