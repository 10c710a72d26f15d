/*
 * Orders alarm notifications newest first: returns 1 when rhs is later, -1 when it is earlier, 0
 * when equal, comparing rather than subtracting.
 */
package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotification;

import java.io.Serializable;
import java.util.Comparator;

public class AlarmHistoryComparator implements Comparator<AlarmTriggerNotification>,
		Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(AlarmTriggerNotification lhs, AlarmTriggerNotification rhs) {
		return rhs.getTime() > lhs.getTime() ? 1 : rhs.getTime() < lhs
				.getTime() ? -1 : 0;
	}

}
