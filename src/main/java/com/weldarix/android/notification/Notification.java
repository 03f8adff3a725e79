/*
 * Models one notification with its ids, display fields, timing and a label set. labels is kept
 * sorted, so labelIndex, hasLabel, addLabel and removeLabel can binary-search it; addLabel and
 * removeLabel swap in a new array rather than editing the old one. validate must run before
 * compareTo, which orders by show time, then timestamp, then retailer, content and notification
 * id. clone copies every field and gives the copy its own labels array.
 */
package com.weldarix.android.notification;

import com.weldarix.android.utils.GeneralUtils;

import java.util.Arrays;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Notification implements Comparable<Notification>, Cloneable {
	public final static String LABEL_VIEWED   = "viewed";
	public final static String LABEL_FAVORITE = "favorite";
	public final static String LABEL_REMOVED  = "removed";
	public final static String LABEL_EXPIRED  = "expired";

	public long notificationId;
	public long retailerId;
	public long campaignId;
	public long contentId;

	public String icon;
	public boolean image;
	public String sound;
	public String vibrate;
	public String title;
	public String secondLine;
	public String url;
	public String customType;
	public String customPayload;
	public boolean pushed;

	public Date timeStamp;
	public long delay;
	public Date expiry;

	public int systemId;

	public Date showTimeStamp;

	public long ref;

	/** Kept sorted so labels can be found by binary search. */
	public String[] labels;

	public boolean cached;

	public Notification() {
		
	}
	
	public Notification(long retailerId, long campaignId, long contentId, long notificationId, String icon, String sound,
			String vibrate, String title, String secondLine, boolean image, String url, String customType, String customPayload, Date timeStamp, long delay, Date expiry, long ref, boolean cached) {
		this.retailerId = retailerId;
		this.campaignId = campaignId;
		this.contentId = contentId;
		this.notificationId = notificationId;
		this.icon = icon;
		this.sound = sound;
		this.vibrate = vibrate;
		this.title = title;
		this.secondLine = secondLine;
		this.image = image;
		this.url = url;
		this.customType = customType;
		this.customPayload = customPayload;
		this.timeStamp = timeStamp;
		this.delay = delay;
		this.expiry = expiry;
		this.ref = ref;
		this.cached = cached;
	}

	// BEGIN Label
	
	/**
	 * @return The array of labels. Do not change the returned labels directly.
	 * Use addLabel() or removeLabel() to add or remove label.
	 */
	public String[] getLabels() {
		return labels;
	}

	/**
	 * Sets the array of labels. Do not access the labels array directly after calling this method.
	 * You should always call getLabels() to get the labels array.
	 * 
	 * @param labels The array of labels
	 */
	public void setLabels(String[] labels) {
		this.labels = labels;
		if (this.labels != null) {
			// Arrays.sort reorders the caller's array itself, not a copy, so the caller's array
			// becomes this notification's label storage.
			Arrays.sort(this.labels);
		}
	}
	
	/**
	 * Returns Arrays.binarySearch's result: the index when found, else -(insertion point)-1. With
	 * no labels it returns -1, the same value as a miss at insertion point 0.
	 */
	public int labelIndex(String label) {
		if (labels == null || labels.length == 0) {
			return -1;
		}
		
		return Arrays.binarySearch(labels, label);
	}
	
	public boolean hasLabel(String label) {
		boolean result = false;
		
		if (labels != null && labels.length != 0) {
			// A null or empty label, like an empty label set, gives false without searching.
			if (label != null && !label.isEmpty()) {
				int res = Arrays.binarySearch(labels, label);
				if (res >= 0) {
					result = true;
				}
			}
		}
		
		return result;
	}

	public boolean addLabel(String label) {
		boolean result = false;

		// A label already present gives a non-negative index, so duplicates leave labels unchanged
		// and return false.
		int index = labelIndex(label);
		if (index < 0) {
			// Decodes the insertion point. For example, labels [favorite, viewed] and label
			// "removed" give -2 from the search, so index is 1 and the result is [favorite,
			// removed, viewed].
			index = -index - 1;
			// With no labels, labelIndex returned -1, so index is 0 and a one-element array is
			// created.
			if (labels == null || labels.length == 0) {
				labels = new String[] {label};
			} else {
				// Insert element at position index
				String[] old = labels;
				labels = new String[old.length + 1];
				System.arraycopy(old, 0, labels, 0, index);
				labels[index] = label;
				System.arraycopy(old, index, labels, index + 1, old.length - index);
			}

			result = true;
		}

		return result;
	}

	public boolean removeLabel(String label) {
		boolean result = false;

		int index = labelIndex(label);
		if (index >= 0) {
			// Remove element from position index
			if (labels.length == 1) {
				labels = null;
			} else {
				String[] old = labels;
				labels = new String[old.length - 1];
				System.arraycopy(old, 0, labels, 0, index);
				// Shifts the tail left by one. For example, removing index 1 from [a, b, c] copies
				// a, then c, giving [a, c].
				System.arraycopy(old, index + 1, labels, index, old.length - index - 1);
			}

			result = true;
		}

		return result;
	}

	public boolean isViewed() {
		return hasLabel(LABEL_VIEWED);
	}

	public boolean isFavorite() {
		return hasLabel(LABEL_FAVORITE);
	}

	public boolean isRemoved() {
		return hasLabel(LABEL_REMOVED);
	}

	public boolean isExpired() {
		return hasLabel(LABEL_EXPIRED);
	}

	// END Label

	public boolean expired() {
		// True only once the current time is past expiry, and a null expiry never expires. This
		// does not check or set the expired label that isExpired reads.
		return expiry != null && System.currentTimeMillis() > expiry.getTime();
	}

	public void validate() {
		// Fills a missing timeStamp with now and sets showTimeStamp to now plus delay. For
		// example, delay 60000 shows one minute after the call, while zero or a negative delay
		// shows at once. Each call resets showTimeStamp.
		if (timeStamp == null) {
			timeStamp = new Date();
		}

		if (delay > 0) {
			showTimeStamp = new Date(System.currentTimeMillis() + delay);
		} else {
			showTimeStamp = new Date();
		}
	}
	
	public boolean isValid() {
		return timeStamp != null && showTimeStamp != null;
	}

	@Override
	public int compareTo(Notification another) {
		// Both objects need non-null showTimeStamp and timeStamp, as after validate, because the
		// dates are compared with no null checks.
		int res = showTimeStamp.compareTo(another.showTimeStamp);

		if (res != 0) {
			return res;
		}

		res = timeStamp.compareTo(another.timeStamp);

		if (res != 0) {
			return res;
		}

		// Each long id gives -1, 0 or 1. campaignId, systemId and labels take no part, so
		// notifications that differ only there compare as equal.
		if (retailerId < another.retailerId) {
			res = -1;
		} else if (retailerId == another.retailerId) {
			res = 0;
		} else {
			res = 1;
		}

		if (res != 0) {
			return res;
		}

		if (contentId < another.contentId) {
			res = -1;
		} else if (contentId == another.contentId) {
			res = 0;
		} else {
			res = 1;
		}

		if (res != 0) {
			return res;
		}

		if (notificationId < another.notificationId) {
			res = -1;
		} else if (notificationId == another.notificationId) {
			res = 0;
		} else {
			res = 1;
		}

		return res;
	}

	public String toShortString() {
		return "Notification(N" + notificationId + "R" + retailerId + "M" + campaignId + "C" + contentId + "S" + systemId + ")";
	}

	@Override
	public String toString() {
		return toShortString() + showTimeStamp + GeneralUtils.toString(labels, ",") + " " + title;
	}

	@JsonIgnore
	public NotificationPayload getPayload() {
		// Builds a new payload from the display fields on each call. JsonIgnore keeps it from
		// being written as a property when the notification is serialized.
		return new NotificationPayload(title, secondLine, image, url, customType, customPayload);
	}
	
	@Override
	public Notification clone() {
		// Copies field by field. Date objects are shared with the original, while labels gets its
		// own array, so sorting or editing it in one copy does not show in the other.
		Notification n = new Notification();
		
		n.cached = cached;
		n.pushed = pushed;
		
		n.retailerId = retailerId;
		n.campaignId = campaignId;
		n.contentId = contentId;
		n.notificationId = notificationId;

		n.icon = icon;
		n.sound = sound;
		n.vibrate = vibrate;
		n.title = title;
		n.secondLine = secondLine;
		n.image = image;
		n.url = url;
		n.customType = customType;
		n.customPayload = customPayload;
		
		n.timeStamp = timeStamp;
		n.delay = delay;
		n.expiry = expiry;
		n.systemId = systemId;

		n.showTimeStamp = showTimeStamp;
		n.labels = labels == null ? null : labels.clone();
		n.ref = ref;
		
		return n;
	}
}
