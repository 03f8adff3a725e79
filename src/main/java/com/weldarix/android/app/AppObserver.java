/*
 * Extends Android's activity lifecycle callbacks with app-level background, foreground and
 * user-launch notifications.
 */
package com.weldarix.android.app;

import android.app.Activity;
import android.app.Application;

public interface AppObserver extends Application.ActivityLifecycleCallbacks {

    void didEnterBackground();
    void didEnterForeground(Activity activity);    
    void didLaunchedByUser(int launchType, int launchCount);
}
