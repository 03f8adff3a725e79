/*
 * Callback contract that receives each user event together with the tracker it came from and
 * answers with a boolean.
 */
package com.weldarix.android.tracker;

import com.weldarix.android.entity.UserEvent;

public interface TrackerDelegate {
    public boolean onUserEvent(UserEvent userEvent, Tracker tracker);
}
