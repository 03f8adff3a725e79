/*
 * Default delegate that returns false for every user event without reading the event or the
 * tracker.
 */
package com.weldarix.android.tracker;

import com.weldarix.android.entity.UserEvent;

public class DefaultTrackerDelegate implements TrackerDelegate {

	@Override
	public boolean onUserEvent(UserEvent userEvent, Tracker tracker) {
		return false;
	}

}
