/*
 * Removes a pairing in two phases. willPerformRequest deletes the locally stored pairing and its
 * per-vehicle settings. performRequest then sends a DELETE for the same identifier to the server.
 * The result carries no value, only the HTTP request and any status error; cancellation after the
 * call returns null.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Pairing;

import java.util.List;

public class RemovePairingRequest extends LongRangeRequest<Void> {
	private final String mPairingIdentifier;

	public RemovePairingRequest(String pairingIdentifier) {
		mPairingIdentifier = pairingIdentifier;
	}

	public String getPairingIdentifier() {
		return mPairingIdentifier;
	}

	@Override
	public void willPerformRequest() {
		RuntimeExceptionDao<Pairing, String> pairingDao = getService().getDatabaseHelper().getPairingDao();
		RuntimeExceptionDao<Pairing.LocalSettings, String> pairingLocalSettingsDao =
			getService().getDatabaseHelper().getPairingLocalSettingsDao();

		// Cached result from DB
		Pairing cachedPairing = null;
		List<Pairing> pairings = pairingDao.queryForEq("mPairingId", mPairingIdentifier);
		if (pairings != null && !pairings.isEmpty()) {
			cachedPairing = pairings.get(0);
		}

		// Remove the pairing and its local settings from the DB
		if (cachedPairing != null) {
			pairingDao.delete(cachedPairing);
			// Settings are keyed by VIN rather than pairing id, so they are removed through the
			// pairing's stored VIN.
			pairingLocalSettingsDao.deleteById(cachedPairing.getVin());
		}
	}

	@Override
	public ILongRangeResult<Void> performRequest() throws Exception {
		String path = "pairings/delete/" + mPairingIdentifier;
		// Nothing here restores the local rows if the server call fails; the local deletion does
		// not depend on this response.
		LongRangeHttpRequest httpRequest = getService()
			.getLongRangeHttpRequestFactory()
			.deleteRequest(path);
		HttpCode httpCode = httpRequest.httpCode();

		if (isCancelled()) {
			return null;
		}

		LongRangeResult<Void> result;
		if (httpCode != HttpCode.OK) {
			result = new LongRangeResult<Void>(
				null,
				httpRequest,
				new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
			);
		}
		else {
			// Success is signalled only by a result with no error, since the value type is Void.
			result = new LongRangeResult<Void>(null, httpRequest, null);
		}
		return result;
	}
}
