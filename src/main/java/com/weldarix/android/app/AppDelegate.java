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

/**
 * Hooks the host app supplies to the library: lifecycle steps, initial settings, component
 * classes, config and per-feature delegates.
 */
public interface AppDelegate {

    /**
     * Declared before beforeAppInited, but declaration order in an interface says nothing about
     * call order.
     */
    void afterAppInited();
    
    Settings getInitialSettings();
    
    /**
     * Start and stop come as a pair, so an implementation should make stop undo whatever start set
     * up.
     */
    void startPeriodicServiceChecking();
    void stopPeriodicServiceChecking();

    /**
     * Each method returns a Class for one component type, bound to that exact class.
     */
    Class<AccountManager> getCustomizedAccountManagerClass();
    Class<ProfileManager> getCustomizedProfileManagerClass();
    Class<Client> getCustomizedClientClass();
    Class<CachingManager> getCustomizedCachingManagerClass();
    Class<GcmClient> getCustomizedGcmClientClass();
    Class<EngageManager> getCustomizedEngageManagerClass();
    Class<StoreManager> getCustomizedStoreManagerClass();
    Class<NotificationManager> getCustomizedNotificationManagerClass();
    Class<NavigationMarkerManager> getCustomizedNavigationMarkerManagerClass();
    Class<NavigationManager> getCustomizedNavigationManagerClass();
    Class<Tracker> getCustomizedTrackerClass();
    Class<PreferencesManager> getCustomizedPreferencesManagerClass();
    Class<SettingsManager> getCustomizedSettingsManagerClass();
    Class<GeofenceManager> getCustomizedGeofenceManagerClass();
    /**
     * Raw Class with no type bound, unlike the component getters above.
     */
    Class getResourceClass();

    /**
     * Configuration getters and one delegate per feature area, each returned separately.
     */
    Preferences getDefaultPreferences();
    AppConfig getAppConfig();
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
