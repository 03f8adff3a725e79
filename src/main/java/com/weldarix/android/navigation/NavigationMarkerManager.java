package com.weldarix.android.navigation;

import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.utils.LoggingUtils;

/**
 * Finds the markers that routes may start or end at, through the host app's delegate.
 */
public class NavigationMarkerManager implements AppSingleton {

    private static NavigationMarkerManager instance;

    /**
     * Null until init has been called.
     */
    public static NavigationMarkerManager sharedInstance() {
        return instance;
    }

    /**
     * Initiate the manager.
     *
     * @param yourManagerClass The manager class. If null then the default {@link NavigationMarkerManager} is used.
     * @param delegate         The delegate that knows the markers; may be null when there are none.
     * @return The instance of the manager.
     */
    public static NavigationMarkerManager init(Class<? extends NavigationMarkerManager> yourManagerClass, NavigationMarkerDelegate delegate) {
        if (instance != null)
            throw new IllegalStateException("NavigationMarkerManager already inited.");
        try {
            instance = yourManagerClass != null ? yourManagerClass.newInstance() : new NavigationMarkerManager();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't init NavigationMarkerManager instance.", e);
        }
        instance.initNavigationMarkerManager(delegate);
        return instance;
    }

    protected NavigationMarkerDelegate delegate;

    protected void initNavigationMarkerManager(NavigationMarkerDelegate delegate) {
        LoggingUtils.logUser("initNavigationMarkerManager " + delegate);
        this.delegate = delegate;
    }

    @Override
    public void postAppInit() {
    }

    /**
     * The marker with this id, or null when the delegate knows none.
     */
    public NavigationMarker getMarker(long markerId) {
        return delegate == null ? null : delegate.getMarker(markerId);
    }
}
