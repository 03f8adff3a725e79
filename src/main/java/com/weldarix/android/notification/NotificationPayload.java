/*
 * Holds what a notification shows: title, second line, image flag, link and a custom type with its
 * payload. equals and hashCode compare all six fields, so equal payloads act as one map key.
 */
package com.weldarix.android.notification;

import com.weldarix.android.utils.GeneralUtils;

/**
 * What a notification shows. Two notifications with equal payloads are the same notification
 * to the inbox, so the payload is a map key.
 */
public class NotificationPayload {

	public String title;
	public String secondLine;
	public boolean image;
	public String url;
	public String customType;
	public String customPayload;

	public NotificationPayload() {
	}

	public NotificationPayload(String title, String secondLine, boolean image, String url, String customType,
			String customPayload) {
		this.title = title;
		this.secondLine = secondLine;
		this.image = image;
		this.url = url;
		this.customType = customType;
		this.customPayload = customPayload;
	}

	@Override
	public boolean equals(Object o) {
		// Subclass instances can compare equal to a plain payload, because the check is instanceof
		// and not an exact class match.
		if (!(o instanceof NotificationPayload)) {
			return false;
		}
		NotificationPayload other = (NotificationPayload) o;
		return image == other.image && GeneralUtils.isEqual(title, other.title) && GeneralUtils.isEqual(secondLine, other.secondLine)
				&& GeneralUtils.isEqual(url, other.url) && GeneralUtils.isEqual(customType, other.customType)
				&& GeneralUtils.isEqual(customPayload, other.customPayload);
	}

	@Override
	public int hashCode() {
		// The image flag seeds the hash, then each string is folded in with factor 31, a null
		// counting as 0. With image true and all strings null: 1, 31, 961, 29791, 923521,
		// 28629151. Keep this field order and set in step with equals.
		int h = image ? 1 : 0;
		for (String s : new String[] {title, secondLine, url, customType, customPayload}) {
			h = h * 31 + (s == null ? 0 : s.hashCode());
		}
		return h;
	}

	@Override
	public String toString() {
		return "NotificationPayload [title=" + title + ", secondLine=" + secondLine + ", image=" + image + ", url=" + url
				+ ", customType=" + customType + ", customPayload=" + customPayload + "]";
	}
}
