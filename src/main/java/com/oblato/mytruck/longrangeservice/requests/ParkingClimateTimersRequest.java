/*
 * Fetches a vehicle's parking-climate timers, publishing the locally stored timers first, or three
 * fresh default timers when none are stored. The server's timers are then saved over the matching
 * local rows. Any local timer the server did not return is reset to default values, saved, and
 * appended to the server list. The merged list is the result. Status errors and malformed bodies
 * become error results; cancellation after the call returns null.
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
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParkingClimateTimersRequest extends LongRangeRequest<ParkingClimateTimers> {
	private static final String TAG = ParkingClimateTimersRequest.class.getName();
	/**
	 * Number of default timers generated when the database holds none for this VIN; they get ids
	 * "1", "2" and "3".
	 */
	private static final int MAX_TIMER_NB = 3;
	private final String mVin;
	private final boolean mFromVehicle;


	public ParkingClimateTimersRequest(String vin, boolean fromVehicle) {
		mVin = vin;
		mFromVehicle = fromVehicle;
	}

	public String getVin() {
		return mVin;
	}

	public boolean isFromVehicle() {
		return mFromVehicle;
	}

	@Override
	public ILongRangeResult<ParkingClimateTimers> performRequest() throws Exception {
		RuntimeExceptionDao<ParkingClimateTimer, String> parkingClimateTimerDao =
			getService().getDatabaseHelper().getParkingClimateTimerDao();

		List<ParkingClimateTimer> climateTimerList = parkingClimateTimerDao.queryForEq("mVin", getVin());
		ParkingClimateTimers parkingClimateTimers;

		if (climateTimerList != null && climateTimerList.size() > 0) {
			parkingClimateTimers = new ParkingClimateTimers(climateTimerList);
		}
		else {
			// These defaults are published but not saved here. They reach the table only if the
			// server responds OK with a body, through the leftover loop below.
			List<ParkingClimateTimer> timers = generateDefaultTimers(MAX_TIMER_NB, 1);
			parkingClimateTimers = new ParkingClimateTimers(timers);
		}
		// Always published before the network call, even when it holds only the generated
		// defaults.
		publishResultUpdate(new LongRangeResult<ParkingClimateTimers>(parkingClimateTimers, null, null));

		Map<String, Object> getParams = new HashMap<String, Object>();
		getParams.put("vin", mVin);
		getParams.put("requestFromVehicle", mFromVehicle);

		LongRangeHttpRequest httpRequest = getService()
			.getLongRangeHttpRequestFactory()
			.getRequest("parkingClimateTimers", getParams);
		HttpCode httpCode = httpRequest.httpCode();

		if (isCancelled()) {
			return null;
		}

		LongRangeResult<ParkingClimateTimers> result;
		if (httpCode != HttpCode.OK) {
			result = new LongRangeResult<ParkingClimateTimers>(
				null,
				httpRequest,
				new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code)
			);
		}
		else {
			try {
				ParkingClimateTimers climateTimers = httpRequest.parseObject(ParkingClimateTimers.class);
				if (climateTimers != null) {
					// Add all the timers from server
					for (ParkingClimateTimer timer : climateTimers.getItems()) {
						// Update the mDatabaseId to make it not create a duplicate, the server timer doesn't have a db id
						for (Iterator<ParkingClimateTimer> iterator = parkingClimateTimers.getItems().iterator(); iterator.hasNext();) {
							ParkingClimateTimer dbTimer = iterator.next();
							if (dbTimer.getVin() != null && dbTimer.getId() != null &&
								dbTimer.getVin().equals(timer.getVin()) && dbTimer.getId().equals(timer.getId())) {
								timer.setDatabaseId(dbTimer.getDatabaseId());
								// Removing each matched local timer leaves the collection holding
								// only timers the server did not return, which the loop below
								// relies on.
								iterator.remove();
							}
						}
						try {
							parkingClimateTimerDao.createOrUpdate(timer);
						}
						catch (Exception e) {
							Log.e(TAG, "Error inserting: " + timer.toString());
							// Rethrowing aborts the request; timers saved earlier in this loop
							// stay in the table.
							throw e;
						}
					}
					//Save the timers that did not exist on the server, with default values.
					for (ParkingClimateTimer timer : parkingClimateTimers.getItems()) {
						// Leftover local timers are reset before saving, so their stored settings
						// are replaced by the defaults.
						timer.setDefaultValues();
						parkingClimateTimerDao.createOrUpdate(timer);
					}
					// The result is the server list followed by the reset leftovers. With the
					// example above, that is server timers "1" and "2" followed by default timer
					// "3".
					climateTimers.getItems().addAll(parkingClimateTimers.getItems());
				}
				result = new LongRangeResult<ParkingClimateTimers>(climateTimers, httpRequest, null);
			}
			catch (MalformedResponseException e) {
				result = new LongRangeResult<ParkingClimateTimers>(null, httpRequest, e);
			}
		}
		return result;
	}

	/**
	 * Builds nb timers with consecutive string ids starting at startId, all for this request's
	 * VIN; nb 3 and startId 1 give ids "1", "2" and "3".
	 */
	private List<ParkingClimateTimer> generateDefaultTimers(int nb, int startId) {
		List<ParkingClimateTimer> defaultTimers = new ArrayList<ParkingClimateTimer>();
		for (int i = 0; i < nb; i++) {
			ParkingClimateTimer parkingClimateTimer = new ParkingClimateTimer(String.valueOf(startId + i), getVin());
			defaultTimers.add(parkingClimateTimer);
		}
		return defaultTimers;
	}
}
