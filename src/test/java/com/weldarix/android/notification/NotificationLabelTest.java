/*
 * Checks that a Notification's labels behave as a sorted set: each add or remove reports whether
 * anything changed, the isViewed, isFavorite, isRemoved and isExpired checks read that set, and
 * setLabels sorts what it is given.
 */
package com.weldarix.android.notification;

import static org.junit.Assert.*;

import org.junit.Test;

public class NotificationLabelTest {

	@Test
	public void labelsStaySortedWithoutDuplicates() {
		Notification ntf = new Notification();
		assertFalse(ntf.hasLabel(Notification.LABEL_VIEWED));
		assertTrue(ntf.addLabel(Notification.LABEL_VIEWED));
		assertTrue(ntf.addLabel(Notification.LABEL_FAVORITE));
		assertTrue(ntf.addLabel(Notification.LABEL_REMOVED));
		// A second add of the same label returns false and keeps a single copy.
		assertFalse(ntf.addLabel(Notification.LABEL_VIEWED));
		assertArrayEquals(new String[] {"favorite", "removed", "viewed"}, ntf.getLabels());
		assertTrue(ntf.isViewed() && ntf.isFavorite() && ntf.isRemoved());
		assertFalse(ntf.isExpired());
		// null is never reported as a label.
		assertFalse(ntf.hasLabel(null));

		assertTrue(ntf.removeLabel(Notification.LABEL_REMOVED));
		assertFalse(ntf.removeLabel(Notification.LABEL_REMOVED));
		assertArrayEquals(new String[] {"favorite", "viewed"}, ntf.getLabels());
		ntf.removeLabel(Notification.LABEL_FAVORITE);
		ntf.removeLabel(Notification.LABEL_VIEWED);
		// Removing the last label makes getLabels return null, not an empty array.
		assertNull(ntf.getLabels());

		ntf.setLabels(new String[] {"viewed", "expired"});
		assertTrue(ntf.isExpired());
		assertArrayEquals(new String[] {"expired", "viewed"}, ntf.getLabels());
	}
}
