/*
 * Enriches pairings loaded from the server or the database with data held only locally:
 * per-vehicle settings and the unread notifications for that vehicle's VIN.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.Pairing;

import java.util.List;

public class PairingRequestUtil {

	public void joinLocalSettingsWithPairings(LongRangeService service, List<Pairing> pairings) throws Exception {
		for (Pairing pairing : pairings) {
			joinLocalSettingsWithPairing(service, pairing);
		}
	}

	public void joinLocalSettingsWithPairing(LongRangeService service, Pairing pairing) throws Exception {
		// If the vehicle carries a VIN, it overrides the pairing's own VIN. Otherwise the stored
		// VIN is kept for the lookup below.
		if (pairing.getVehicle() != null && pairing.getVehicle().getVin() != null) {
			pairing.setVin(pairing.getVehicle().getVin());
		}
		// The settings row is keyed by VIN; ORMLite's queryForId returns null when no row exists,
		// leaving the pairing without settings.
		pairing.setLocalSettings(service.getDatabaseHelper().getPairingLocalSettingsDao().queryForId(pairing.getVin()));
	}

	public void joinNotificationsWithPairings(LongRangeService service, List<Pairing> pairings) throws Exception {
		for (Pairing pairing : pairings) {
			joinNotificationsWithPairing(service, pairing);
		}
	}

	public void joinNotificationsWithPairing(LongRangeService service, Pairing pairing) throws Exception {
		// Selects notifications matching this VIN with mRead false, so it relies on the VIN having
		// been set by joinLocalSettingsWithPairing.
		pairing.updateNotifications(
			service.getDatabaseHelper().getNotificationDao().queryBuilder().where()
				.eq("mVin", pairing.getVin()).and()
				.eq("mRead", false)
				.query()
		);
	}
}
