/*
 * Carries the result of an engage event: a notification list that is created only when the first
 * notification arrives, plus one geofence update and one store update, all printed together by
 * toString.
 */
package com.weldarix.android.response;

import com.weldarix.android.geofence.GeofenceUpdate;
import com.weldarix.android.notification.Notification;
import com.weldarix.android.store.StoreUpdate;
import com.weldarix.android.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class EngageEventResponse extends BaseResponse {
	public List<Notification> notifications;
	public GeofenceUpdate geofenceUpdate;
	public StoreUpdate storeUpdate;

	/**
	 * default constructor
	 */
	public EngageEventResponse() {
		super();
	}

	/**
	 * @param ref
	 */
	public EngageEventResponse(long ref) {
		super(ref);
	}

	/**
	 * A null or empty list changes nothing, so notifications stays null until something is added;
	 * the first batch is copied into a new list rather than kept.
	 */
	public void addNotifications(List<Notification> newNotifications) {
		if (newNotifications != null && !newNotifications.isEmpty()) {
			if (this.notifications == null) {
				this.notifications = new ArrayList<Notification>(
						newNotifications);
			} else {
				this.notifications.addAll(newNotifications);
			}
		}
	}

	public void addNotification(Notification no) {
		if (no != null) {
			if (this.notifications == null) {
				this.notifications = new ArrayList<Notification>();
			}
			this.notifications.add(no);
		}
	}

	@Override
	public String toString() {
		// Appends three brace groups to the base short string, with the notifications joined by
		// ";".
		return super.toString() + "{"
				+ GeneralUtils.toString(this.notifications, ";") + "}{"
				+ this.geofenceUpdate + "}{" + this.storeUpdate + "}";
	}

}
