/*
 * Declares what an application hands the SDK: hooks named before and after app initialization, a
 * start and stop pair for periodic service checking, the initial Settings and default Preferences,
 * the AppConfig, one delegate per component, and a class per component. Fourteen of the class
 * getters are bounded to an SDK component type, while getResourceClass returns an unbounded raw
 * Class. The interface holds no state of its own, so every value comes from the implementing
 * application.
 */
package com.weldarix.android.app;

import com.weldarix.android.account.AccountDelegate;
import com.weldarix.android.account.AccountManager;
import com.weldarix.android.caching.CachingDelegate;
import com.weldarix.android.caching.CachingManager;
import com.weldarix.android.client.Client;
import com.weldarix.android.engage.EngageDelegate;
import com.weldarix.android.engage.EngageManager;
import com.weldarix.android.geofence.GeofenceDelegate;
import com.weldarix.android.geofence.GeofenceManager;
import com.weldarix.android.navigation.NavigationDelegate;
import com.weldarix.android.navigation.NavigationManager;
import com.weldarix.android.navigation.NavigationMarkerDelegate;
import com.weldarix.android.navigation.NavigationMarkerManager;
import com.weldarix.android.notification.NotificationDelegate;
import com.weldarix.android.notification.NotificationManager;
import com.weldarix.android.preferences.Preferences;
import com.weldarix.android.preferences.PreferencesManager;
import com.weldarix.android.profile.ProfileDelegate;
import com.weldarix.android.profile.ProfileManager;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.settings.SettingsManager;
import com.weldarix.android.store.StoreDelegate;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.tracker.TrackerDelegate;

public interface AppDelegate {

    /**
     * Only the method names set this apart from beforeAppInited; the interface itself enforces no
     * call order between the two.
     */
    void afterAppInited();
    
    Settings getInitialSettings();
    
    /**
     * Declared as a pair with no shared state in the interface, so any flag recording whether
     * checking is running belongs to the implementation.
     */
    void startPeriodicServiceChecking();
    void stopPeriodicServiceChecking();

    /**
     * Each method returns the class of one component type, or of the app's subclass of it, or null
     * for the SDK's own.
     */
    Class<? extends AccountManager> getCustomizedAccountManagerClass();
    Class<? extends ProfileManager> getCustomizedProfileManagerClass();
    Class<? extends Client> getCustomizedClientClass();
    Class<? extends CachingManager> getCustomizedCachingManagerClass();
    Class<? extends GcmClient> getCustomizedGcmClientClass();
    Class<? extends EngageManager> getCustomizedEngageManagerClass();
    Class<? extends StoreManager> getCustomizedStoreManagerClass();
    Class<? extends NotificationManager> getCustomizedNotificationManagerClass();
    Class<? extends NavigationMarkerManager> getCustomizedNavigationMarkerManagerClass();
    Class<? extends NavigationManager> getCustomizedNavigationManagerClass();
    Class<? extends Tracker> getCustomizedTrackerClass();
    Class<? extends PreferencesManager> getCustomizedPreferencesManagerClass();
    Class<? extends SettingsManager> getCustomizedSettingsManagerClass();
    Class<? extends GeofenceManager> getCustomizedGeofenceManagerClass();
    /**
     * Returns a raw Class with no type bound, so the compiler checks nothing about what is
     * returned here.
     */
    Class getResourceClass();

    /**
     * Preferences and AppConfig come back as instances, not classes, so the app supplies ready
     * objects for these.
     */
    Preferences getDefaultPreferences();
    AppConfig getAppConfig();
    /**
     * Delegates exist for ten components; Client, GcmClient, PreferencesManager and
     * SettingsManager have a class getter above but no delegate getter here.
     */
    AccountDelegate getAccountDelegate();
    ProfileDelegate getProfileDelegate();
    CachingDelegate getCachingDelegate();
    EngageDelegate getEngageDelegate();
    StoreDelegate getStoreDelegate();
    NotificationDelegate getNotificationDelegate();    
    NavigationMarkerDelegate getNavigationMarkerDelegate();
    NavigationDelegate getNavigationDelegate();
    TrackerDelegate getTrackerDelegate();
    GeofenceDelegate getGeofenceDelegate();

    void beforeAppInited();
}
