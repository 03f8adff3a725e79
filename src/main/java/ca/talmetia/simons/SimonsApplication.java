/*
 * Starts the SDK with this Application as its delegate, starts the engage service, and answers the
 * SDK's delegate requests for configuration, periodic wakeups and notification taps. onCreate
 * hands itself to App.init as both context and delegate, and the getters below supply settings,
 * preferences, the app config and component classes. The only state kept is the started list,
 * written by the two init callbacks. Periodic checking is started with the alarm frequency from
 * the shared Settings. It is stopped by cancelling a service PendingIntent for the engage service
 * action.
 */
package ca.talmetia.simons;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SplashActivity;

import com.weldarix.android.account.AccountDelegate;
import com.weldarix.android.account.AccountManager;
import com.weldarix.android.app.App;
import com.weldarix.android.app.AppConfig;
import com.weldarix.android.app.AppDelegate;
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
import com.weldarix.android.notification.DefaultNotificationDelegate;
import com.weldarix.android.notification.Notification;
import com.weldarix.android.notification.NotificationDelegate;
import com.weldarix.android.notification.NotificationManager;
import com.weldarix.android.preferences.Preferences;
import com.weldarix.android.preferences.PreferencesManager;
import com.weldarix.android.profile.ProfileDelegate;
import com.weldarix.android.profile.ProfileManager;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.service.WeldarixEngage;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.settings.SettingsManager;
import com.weldarix.android.store.StoreDelegate;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.tracker.TrackerDelegate;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application, the host of the SDK: it is its own AppDelegate, starts the SDK, then the
 * engage service as a user's tap does. Every component class and delegate is the SDK's default
 * (null) but the notification delegate, which opens a tapped notification's URL in the app; the
 * server is the settings' default, a server on this machine. What starts is logged in
 * {@link #started}.
 */
public class SimonsApplication extends Application implements AppDelegate {

    /**
     * Startup log in the order added: "beforeAppInited" from the first callback, then in
     * afterAppInited the simple class name of each component the shared App reports, then
     * "afterAppInited".
     */
    public final List<String> started = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // This object is passed twice, as the context and as the AppDelegate, so the getters in
        // this class are the delegate the SDK is given.
        App.init(this, this);
        // Runs only after App.init has been given the delegate. Because it is in
        // Application.onCreate, it runs whenever the app process starts, not only when an activity
        // opens.
        WeldarixEngage.startServiceFromApplicationClass(this);
    }

    @Override
    public void beforeAppInited() {
        started.add("beforeAppInited");
    }

    @Override
    public void afterAppInited() {
        // Components are read from the shared App instance, so this relies on App having been
        // initialized before the callback runs.
        for (Object component : App.sharedInstance().getComponents()) {
            started.add(component.getClass().getSimpleName());
        }
        started.add("afterAppInited");
    }

    @Override
    public Settings getInitialSettings() {
        return new Settings();
    }

    @Override
    public void startPeriodicServiceChecking() {
        // The wakeup period is not fixed here: it is read at each call from the shared Settings'
        // general alarmFrequency, so a settings change applies the next time checking is started.
        WeldarixEngage.setupBackgroundServiceWakeup(this, Settings.sharedInstance().generalSettings.alarmFrequency);
    }

    @Override
    public void stopPeriodicServiceChecking() {
        // AlarmManager.cancel matches by PendingIntent equality: the intent's action, package,
        // data, type, class and categories plus the request code, but not extras. This getService
        // intent with request code 0 must therefore equal the one the wakeup was scheduled with,
        // or nothing is cancelled.
        Intent wakeup = new Intent(SystemUtils.getIntentActionName("engage.service")).setPackage(getPackageName());
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getService(this, 0, wakeup, 0));
    }

    @Override
    public AppConfig getAppConfig() {
        return new AppConfig(1, "example-retailer-key");
    }

    @Override
    public Preferences getDefaultPreferences() {
        return new Preferences();
    }

    @Override
    public Class getResourceClass() {
        // Returns the SDK's own resource class, not this app's R.
        return com.weldarix.android.R.class;
    }

    @Override public Class<? extends AccountManager> getCustomizedAccountManagerClass() { return null; }
    @Override public Class<? extends ProfileManager> getCustomizedProfileManagerClass() { return null; }
    @Override public Class<? extends Client> getCustomizedClientClass() { return null; }
    @Override public Class<? extends CachingManager> getCustomizedCachingManagerClass() { return null; }
    @Override public Class<? extends GcmClient> getCustomizedGcmClientClass() { return null; }
    @Override public Class<? extends EngageManager> getCustomizedEngageManagerClass() { return null; }
    @Override public Class<? extends StoreManager> getCustomizedStoreManagerClass() { return null; }
    @Override public Class<? extends NotificationManager> getCustomizedNotificationManagerClass() { return null; }
    @Override public Class<? extends NavigationMarkerManager> getCustomizedNavigationMarkerManagerClass() { return null; }
    @Override public Class<? extends NavigationManager> getCustomizedNavigationManagerClass() { return null; }
    @Override public Class<? extends Tracker> getCustomizedTrackerClass() { return null; }
    @Override public Class<? extends PreferencesManager> getCustomizedPreferencesManagerClass() { return null; }
    @Override public Class<? extends SettingsManager> getCustomizedSettingsManagerClass() { return null; }
    @Override public Class<? extends GeofenceManager> getCustomizedGeofenceManagerClass() { return null; }

    @Override public AccountDelegate getAccountDelegate() { return null; }
    @Override public ProfileDelegate getProfileDelegate() { return null; }
    @Override public CachingDelegate getCachingDelegate() { return null; }
    @Override public EngageDelegate getEngageDelegate() { return null; }
    @Override public StoreDelegate getStoreDelegate() { return null; }
    @Override public NavigationMarkerDelegate getNavigationMarkerDelegate() { return null; }
    @Override public NavigationDelegate getNavigationDelegate() { return null; }
    @Override public TrackerDelegate getTrackerDelegate() { return null; }
    @Override public GeofenceDelegate getGeofenceDelegate() { return null; }

    /**
     * A tapped notification with a URL is labelled viewed and its URL opens in the app: the splash
     * screen hands it to HomeActivity as goto_url, which opens it after the login check. Without a
     * URL the SDK's default applies.
     */
    @Override
    public NotificationDelegate getNotificationDelegate() {
        return new DefaultNotificationDelegate() {
            @Override
            public boolean viewNotification(Notification ntf) {
                // TextUtils.isEmpty treats both null and "" as empty, so a notification with no
                // URL returns before it is labelled or anything is opened.
                if (TextUtils.isEmpty(ntf.url)) {
                    return false;
                }
                NotificationManager.sharedInstance().labelNotification(ntf, Notification.LABEL_VIEWED, true);
                // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from the
                // Application context, which has no task of its own. The URL travels under the key
                // HomeActivity reads it from.
                startActivity(new Intent(SimonsApplication.this, SplashActivity.class)
                        .putExtra(HomeActivity.EXTRA_GOTO_URL, ntf.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // True tells the caller the tap was handled here.
                return true;
            }
        };
    }
}
