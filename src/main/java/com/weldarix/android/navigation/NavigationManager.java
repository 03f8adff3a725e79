/*
 * Runs indoor positioning as a reference-counted singleton. Calls to startNavigation and
 * stopNavigation are balanced, and only the first start and the last stop set up or tear down the
 * Bluetooth-state receiver, a beacon or Wi-Fi locator, the optional compass and the store
 * listener. Each new beacon or Wi-Fi position from the locator becomes a NavigationPosition: the
 * nearest known store is found, a per-store navigation map is built or reused, the position is
 * placed on a floor point, and it may be smoothed by a motion model. Store, floor, position and
 * heading changes go to the delegate first and then to a copy of the listener list; when no nearby
 * store is known the server may be asked, and a token counter discards replies that arrive after
 * navigation stopped.
 */
package com.weldarix.android.navigation;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.client.Client;
import com.weldarix.android.client.ClientDownloadCallback;
import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.location.BeaconDistance;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.Location;
import com.weldarix.android.location.WifiDistance;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.locator.Locator;
import com.weldarix.android.locator.beacon.BeaconLocator;
import com.weldarix.android.locator.beacon.BeaconLocatorListener;
import com.weldarix.android.locator.beacon.BeaconRangingResult;
import com.weldarix.android.locator.beacon.DefaultBeaconLocator;
import com.weldarix.android.locator.wifi.DefaultWifiLocator;
import com.weldarix.android.locator.wifi.WifiLocator;
import com.weldarix.android.locator.wifi.WifiLocatorListener;
import com.weldarix.android.locator.wifi.WifiScanResult;
import com.weldarix.android.navigation.graph.GraphUtils;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.location.NavMap;
import com.weldarix.android.navigation.motion.MotionModel;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreListener;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.store.StoreRepoDownloadToken;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lint's SparseArray suggestion is silenced because the navigation map caches are HashMaps keyed
 * by boxed store ids.
 */
@SuppressLint("UseSparseArrays")
public class NavigationManager implements AppSingleton, StoreListener, BeaconLocatorListener, WifiLocatorListener, SensorEventListener {
    private static final String TAG = "NavigationManager";

    /**
     * The one and only instance.
     */
    private static NavigationManager instance;

    /**
     * The balance of the number of pairs of `startNavigation()` and `stopNavigation()` that have been called.
     * If `isNavigating` is true then this must be positive.
     */
    protected int balance = 0;

    /**
     * Token, a serial number that is incremented anytime the navigation actually stops.
     * This is used to see if a newly arrived result is actually valid or too old.
     * It ensures that the order of which the results arrive does not mess things up.
     */
    protected int token = 0;

    /**
     * Navigation maps.
     */
    protected Map<Long, NavMap> navMaps = null;
    /**
     * Wi-Fi navigation maps keyed by store id. They are built lazily in getOrCreateWifiNavMap, one
     * store's entry is dropped when its repository is downloaded again, and the whole map is
     * dropped on stop.
     */
    protected Map<Long, NavMap> wifiNavMaps = null;
    /**
     * Smoothing model shared by beacon and Wi-Fi evaluation. It is created on first use from the
     * motion options of the store being evaluated at that moment and discarded on stop, so it
     * carries state across positions only within one navigation session.
     */
    protected MotionModel motionModel = null;

    /**
     * An object that listens to the on/off event of the Bluetooth.
     */
    protected BroadcastReceiver bluetoothStateReceiver = null;

    /**
     * The beacon locator.
     */
    protected BeaconLocator locator;
    /**
     * Wi-Fi locator. initLocator sets only one of locator and wifiLocator, so at most one of them
     * is non-null, and the other methods test locator first.
     */
    protected WifiLocator wifiLocator;

    /**
     * The compass' sensors.
     */
    private SensorManager mSensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    /**
     * Latest sensor readings, replaced by copies in onSensorChanged. They start as zeros, so until
     * both sensors have reported, the orientation is computed with zeros for the silent one.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticFieldValues = new float[3];

    /**
     * The delegate.
     */
    protected NavigationDelegate delegate;

    /**
     * The latest navigation position.
     */
    protected NavigationPosition navigationPosition;

    /**
     * The oneshot readers with result.
     */
    protected Map<String, NavigationPositionOnetimeReaderWithResult> readers;

    /**
     * The list of listeners.
     * {@link #getListeners()}
     */
    protected List<NavigationListener> listeners = new ArrayList<>();

    /**
     * The latest beacon position.
     */
    protected BeaconPosition beaconPosition;
    /**
     * Latest Wi-Fi position from the Wi-Fi locator, read by evaluateWifiPosition and cleared on
     * stop.
     */
    protected WifiPosition wifiPosition;
    /**
     * True while one server where-am-I request is outstanding, so a second request is not sent. A
     * reply with a matching token clears it, and so does doStopNavigation.
     */
    protected boolean checkingWhereAmI;

    /**
     * Route set by the caller. When projectOnRoute is enabled, beacon positions close enough to it
     * are snapped onto it. Stopping navigation does not clear it.
     */
    private NavigationRoute route = null;

    /**
     * Get the one and only instance of the NavigationManager.
     */
    public static NavigationManager sharedInstance() {
        // Null until init has been called.
        return instance;
    }

    /**
     * Initiate the manager.
     *
     * @param yourManagerClass The manager class. If null then the default {@link NavigationManager} is used.
     * @param delegate         The delegate.
     * @return The instance of the manager.
     */
    public static NavigationManager init(Class<? extends NavigationManager> yourManagerClass, NavigationDelegate delegate) {
        // init may succeed only once: a second call throws, and every later call throws as well.
        // If instantiation fails, instance stays null and init can be tried again.
        if (instance != null)
            throw new IllegalStateException("NavigationManager already inited.");
        try {
            // newInstance needs the subclass to have an accessible no-argument constructor. Any
            // failure is wrapped in an IllegalArgumentException.
            instance = yourManagerClass != null ? yourManagerClass.newInstance() : new NavigationManager();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't init NavigationManager instance.", e);
        }
        // Runs after instance has been assigned, so sharedInstance already returns this object
        // during initialisation.
        instance.initNavigationManager(delegate);
        return instance;
    }

    protected void initNavigationManager(NavigationDelegate delegate) {
        LoggingUtils.logUser("initNavigationManager " + delegate);
        // A null delegate is replaced by the default one, so the notify methods can call delegate
        // without a null check.
        this.delegate = delegate != null ? delegate : new DefaultNavigationDelegate();
    }

    /**
     * Nothing is done after app initialisation; all setup waits for the first startNavigation.
     */
    @Override
    public void postAppInit() {

    }

    /**
     * Will return whether we currently navigating or not.
     *
     * @return True if and only if the manager is 'in' navigation mode.
     */
    public boolean isNavigating() {
        // Derived only from the start/stop balance, not from whether a locator is actually
        // running.
        return balance > 0;
    }

    /**
     * Indicate to the manager that you want to start the navigation process.
     * The navigation really starts only on the first call; then the delegate as well as
     * listeners are notified through the "onNavigationStarted" method.
     * <p>
     * Each call must be balanced by a call to `stopNavigation()`.
     * <p>
     * {@link #stopNavigation()}
     * {@link #isNavigating()}
     * {@link #getListeners()}
     */
    public void startNavigation() {
        // The balance is incremented before the test, so only the call that moves it from 0 to 1
        // starts anything. For example, two starts give 1 and then 2, and only the first one runs
        // doStartNavigation and notifies.
        this.balance++;
        if (balance <= 1) {
            doStartNavigation();
            notifyNavigationStarted();
        }
    }

    /**
     * Stop the navigation. IOW, stop the indoor location detection.
     * <p>
     * Note: this method must be called the same number of times that {@link #startNavigation()} was called.
     * In other words: the manager keeps a balance of the calls and ignores any call to stopNavigation
     * when the balance is not positive. If `isNavigating()` then the balance is positive.
     * <p>
     * {@link #startNavigation()}
     * {@link #isNavigating()}
     */
    public void stopNavigation() {
        // An extra stop is logged and ignored, so the balance never drops below zero and no
        // duplicate stop notification is sent.
        if (this.balance <= 0) {
            Log.e(TAG, "You are calling stopNavigation more than you have called startNavigation!");
        } else {
            this.balance--;
            // With two outstanding starts, the first stop takes the balance to 1 and does nothing
            // more; the second takes it to 0 and tears down and notifies.
            if (this.balance <= 0) {
                doStopNavigation();
                notifyNavigationStopped();
            }
        }
    }

    /**
     * Registers this object for both sensors at the normal rate; readings then arrive in
     * onSensorChanged. It is called only when the navigation settings enable the compass.
     */
    protected void initCompass() {
        mSensorManager = (SensorManager) SystemUtils.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // register listener
        mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void shutdownCompass() {
        if (mSensorManager != null) {
            // A single unregisterListener(this) removes both sensor registrations. The null check
            // makes shutdown harmless when the compass was never started.
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            accelerometerSensor = null;
            magneticSensor = null;
        }
    }

    protected boolean shouldUseBeaconLocator() {
        NavigationSettings settings = Settings.sharedInstance().navigationSettings;
        // The beacon locator is used only when the settings allow it and Bluetooth is currently
        // on.
        return settings.useBeacon && SystemUtils.isBluetoothEnabled();
    }

    protected boolean shouldUseWifiLocator() {
        NavigationSettings settings = Settings.sharedInstance().navigationSettings;
        // Wi-Fi is chosen only while Bluetooth is off, so this and shouldUseBeaconLocator are
        // never both true. The Bluetooth state therefore decides between the two.
        return settings.useWifi && !SystemUtils.isBluetoothEnabled();
    }

    /**
     * Beacon positioning takes precedence over Wi-Fi. Observers are always told the outcome, and
     * receive null when neither locator can be used.
     */
    protected void initLocator() {
        if (shouldUseBeaconLocator()) {
            locator = new DefaultBeaconLocator(true, false);
            locator.init();
            locator.addListener(this);
            locator.setRealTime(true);
            notifyStartUsingLocator(locator);
        } else if (shouldUseWifiLocator()) {
            wifiLocator = new DefaultWifiLocator(true, false);
            wifiLocator.init();
            wifiLocator.addListener(this);
            notifyStartUsingLocator(wifiLocator);
        } else {
            notifyStartUsingLocator(null);
        }
    }

    public NavigationMethod getMethod() {
        // Reports WIFI whenever there is no beacon locator, which includes having no locator at
        // all and not navigating.
        return locator != null ? NavigationMethod.BEACON : NavigationMethod.WIFI;
    }

    /**
     * Example: the beacon locator is running, Bluetooth goes off and useWifi is true.
     * shouldUseWifiLocator is then true, so the beacon locator is shut down and the Wi-Fi one
     * started. If useWifi is false, the beacon locator is kept.
     */
    protected void switchLocatorIfNeeded() {
        boolean needToSwitch;
        if (locator != null) {
            needToSwitch = shouldUseWifiLocator();
        } else if (wifiLocator != null) {
            needToSwitch = shouldUseBeaconLocator();
        } else {
            // With no locator running, a switch happens as soon as either kind becomes usable.
            needToSwitch = shouldUseBeaconLocator() || shouldUseWifiLocator();
        }
        if (needToSwitch) {
            // The old locator is detached and shut down before initLocator chooses again, so two
            // locators never report to this listener at once.
            shutdownLocator();
            initLocator();
        }
    }

    /**
     * The else-if relies on at most one locator being set.
     */
    protected void shutdownLocator() {
        if (locator != null) {
            locator.removeListener(this);
            locator.shutdown();
            locator = null;
        } else if (wifiLocator != null) {
            wifiLocator.removeListener(this);
            wifiLocator.shutdown();
            wifiLocator = null;
        }
    }


    /**
     * Shutdowns and releases the `bluetoothStateReceiver` variable.
     */
    protected void shutdownBluetoothStateReceiver() {
        if (this.bluetoothStateReceiver != null) {
            // The receiver was registered on the application context, so it is unregistered there
            // too. Clearing the field makes a second shutdown a no-op.
            SystemUtils.getApplication().unregisterReceiver(this.bluetoothStateReceiver);
            this.bluetoothStateReceiver = null;
        }
    }

    /**
     * Listens for Bluetooth on/off broadcasts on the application context for the whole navigation
     * session, so locator choice can follow the adapter state.
     */
    protected void initBluetoothStateReceiver() {
        this.bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to STATE_OFF.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                onBluetoothStatusChanged(previousState, state);
            }
        };
        SystemUtils.getApplication().registerReceiver(this.bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    protected void onBluetoothStatusChanged(int previousState, int state) {
        // A late broadcast after navigation has stopped is ignored, so no locator is started
        // outside a session.
        if (isNavigating()) {
            switchLocatorIfNeeded();
        }
    }

    /**
     * Actually starts the navigation operations.
     * This method is called only when the balance is moving pass (starting from 0 going up to 1) zero.
     */
    protected void doStartNavigation() {
        LoggingUtils.logDebug("startNavigation.");
        // Sets up, in order: the Bluetooth receiver, the locator chosen from the current Bluetooth
        // state, the optional compass, and store updates.
        initBluetoothStateReceiver();
        initLocator();
        if (Settings.sharedInstance().navigationSettings.useCompass) {
            initCompass();
        }
        StoreManager.sharedInstance().addListener(this);
        // The evaluate methods and the compass code read navigationPosition without a null check,
        // so it is non-null for the whole session.
        this.navigationPosition = new NavigationPosition();
        if (Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
            Tracker.trackEvent("NAVIGATE", "START", null, 0D);
        }
    }

    /**
     * Actually stops the navigation operations.
     * This method is called each time when the balance is moving pass (going down to 0) zero.
     */
    protected void doStopNavigation() {
        LoggingUtils.logDebug("doStopNavigation.");
        StoreManager.sharedInstance().removeListener(this);
        shutdownBluetoothStateReceiver();
        shutdownLocator();
        shutdownCompass();
        // All per-session state is dropped, so the next session starts with no positions, caches
        // or motion history.
        this.navigationPosition = null;
        this.beaconPosition = null;
        this.wifiPosition = null;
        // Reset here so the next session can send its own request; any reply still pending is
        // discarded by the token check.
        checkingWhereAmI = false;
        // Pending one-shot readers are dropped without a callback; their timeouts later find no
        // entry for their key.
        this.readers = null;
        this.navMaps = null;
        this.wifiNavMaps = null;
        this.motionModel = null;
        // Bumping the token invalidates every server reply requested in this session.
        this.token++;
        if (Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
            Tracker.trackEvent("NAVIGATE", "STOP", null, 0D);
        }
    }

    /**
     * Each notify method calls the delegate first and then iterates over a copy of the listener
     * list, so a listener may add or remove listeners during the callback.
     */
    protected void notifyNavigationStarted() {
        delegate.onNavigationStarted();
        for (NavigationListener listener : getListeners())
            listener.onNavigationStarted();
    }

    protected void notifyNavigationStopped() {
        delegate.onNavigationStopped();
        for (NavigationListener listener : getListeners())
            listener.onNavigationStopped();
    }

    protected void notifyNewNavigationPosition(NavigationPosition pos) {
        delegate.onNewNavigationPosition(pos);
        for (NavigationListener listener : getListeners())
            listener.onNewNavigationPosition(pos);
    }

    protected void notifyEnteringStore(NavigationPosition pos) {
        delegate.onEnteringStore(pos);
        for (NavigationListener listener : getListeners())
            listener.onEnteringStore(pos);
    }

    protected void notifyLeavingStore(Store store) {
        delegate.onLeavingStore(store);
        for (NavigationListener listener : getListeners())
            listener.onLeavingStore(store);
    }

    protected void notifyChangingFloor(NavigationPosition pos, Floor previousFloor) {
        delegate.onChangingFloor(pos, previousFloor);
        for (NavigationListener listener : getListeners())
            listener.onChangingFloor(pos, previousFloor);
    }

    protected void notifyLocationChange(Location location, Locator locator) {
        delegate.onLocationChanged(location, locator);
        for (NavigationListener listener : getListeners())
            listener.onLocationChanged(location, locator);
    }

    protected void notifyNewRangingResult(BeaconRangingResult result) {
        delegate.onNewRangingResult(result);
        for (NavigationListener listener : getListeners())
            listener.onNewRangingResult(result);
    }

    protected void notifyNewPosition(BeaconPosition position) {
        delegate.onNewPosition(position);
        for (NavigationListener listener : getListeners())
            listener.onNewPosition(position);
    }

    protected void notifyLocatorStatusChanged(boolean stateEnabled, Locator locator) {
        delegate.onLocatorStatusChanged(stateEnabled, locator);
        for (NavigationListener listener : getListeners())
            listener.onLocatorStatusChanged(stateEnabled, locator);
    }

    /**
     * Typed Object because it receives a BeaconLocator, a WifiLocator or null.
     */
    protected void notifyStartUsingLocator(Object locator) {
        delegate.onStartUsingLocator(locator);
        for (NavigationListener listener : getListeners())
            listener.onStartUsingLocator(locator);
    }

    protected void notifyNewWifiScanResult(WifiScanResult result) {
        delegate.onNewWifiScanResult(result);
        for (NavigationListener listener : getListeners())
            listener.onNewWifiScanResult(result);
    }

    /**
     * Wi-Fi overload of notifyNewPosition; the Java overload is chosen by the argument's type.
     */
    protected void notifyNewPosition(WifiPosition position) {
        delegate.onNewPosition(position);
        for (NavigationListener listener : getListeners())
            listener.onNewPosition(position);
    }

    public BeaconPosition getBeaconPosition() {
        return this.beaconPosition;
    }

    public WifiPosition getWifiPosition() {
        return this.wifiPosition;
    }

    /**
     * Null whenever navigation is not running.
     */
    public NavigationPosition getNavigationPosition() {
        return this.navigationPosition;
    }

    /**
     * We are using a copy on mutate mechanism, i.e. the listeners member is read only.
     * When we want to change it then we replace listeners with a newly created list.
     * This method provide a copy of the list of listeners.
     *
     * @return A copy of the list of listeners.
     */
    public List<NavigationListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addListener(NavigationListener listener) {
        List<NavigationListener> listeners = getListeners();
        listeners.add(listener);
        // The field is swapped for a new list instead of being mutated, so a loop already running
        // over an earlier copy is unaffected.
        this.listeners = listeners;
    }

    public boolean removeListener(NavigationListener listener) {
        List<NavigationListener> listeners = getListeners();
        // List.remove drops only the first occurrence and reports whether one was found.
        boolean res = listeners.remove(listener);
        this.listeners = listeners;
        return res;
    }

    /**
     * Builds the Wi-Fi map for a store on first use and reuses it until that store's repository is
     * downloaded again or navigation stops. repo and repo.store must be non-null.
     */
    protected NavMap getOrCreateWifiNavMap(StoreRepo repo) {
        if (wifiNavMaps == null) {
            wifiNavMaps = new HashMap<>();
        }
        NavMap map = wifiNavMaps.get(repo.store.id);
        if (map == null) {
            NavigationSettings settings = StoreManager.sharedInstance().getSettingsOfStore(repo).navigationSettings;
            // Built with false and the Wi-Fi nav options, where the beacon map uses true and
            // navOptions. The two caches are kept apart, so a store can hold one map of each kind.
            map = NavigationUtils.buildNavMap(repo, false, settings.graphOptions, settings.navOptionsForWifi);
            wifiNavMaps.put(repo.store.id, map);
        }
        return map;
    }

    /**
     * Beacon counterpart of getOrCreateWifiNavMap, with its own cache.
     */
    protected NavMap getOrCreateNavMap(StoreRepo repo) {
        if (navMaps == null) {
            navMaps = new HashMap<>();
        }
        NavMap map = navMaps.get(repo.store.id);
        if (map == null) {
            NavigationSettings settings = StoreManager.sharedInstance().getSettingsOfStore(repo).navigationSettings;
            map = NavigationUtils.buildNavMap(repo, true, settings.graphOptions, settings.navOptions);
            navMaps.put(repo.store.id, map);
        }
        return map;
    }

    protected void newCompassDegreeProvided(int newDegree) {
        // A heading is published only when GraphUtils.diff of the stored and the new heading
        // exceeds 8. Smaller changes are dropped and the stored heading stays at the last
        // published value, so a slow drift is reported once it adds up past the threshold.
        if (GraphUtils.diff(this.navigationPosition.compassDegree, newDegree) > 8) {
            LoggingUtils.logNav("newCompassDegreeProvided, newDegree = " + newDegree + " , position = " + this.navigationPosition);
            // The position is cloned rather than changed in place, so objects already handed to
            // listeners keep their old heading.
            this.navigationPosition = this.navigationPosition.clone();
            this.navigationPosition.compassDegree = newDegree;
            notifyNewNavigationPosition(this.navigationPosition);
        }
    }

    protected void newNavigationPositionProvided(NavigationPosition pos) {
        // Positions equal to the current one are dropped, so listeners see no duplicate updates;
        // this relies on NavigationPosition.equals.
        if (!pos.equals(this.navigationPosition)) {
            LoggingUtils.logNav("newNavigationPositionProvided, pos = " + pos);
            // Keep old
            Floor oldFloor = this.navigationPosition.floor;
            // A missing floor or store is mapped to id 0, which the checks below treat as not in a
            // store or not on a floor.
            long oldFloorId = oldFloor == null ? 0 : oldFloor.id;
            Store oldStore = this.navigationPosition.store;
            long oldStoreId = oldStore == null ? 0 : oldStore.id;
            // Override
            this.navigationPosition = pos;
            // new one
            Floor newFloor = this.navigationPosition.floor;
            long newFloorId = newFloor == null ? 0 : newFloor.id;
            Store newStore = this.navigationPosition.store;
            long newStoreId = newStore == null ? 0 : newStore.id;
            // 1. Check if moved store
            if (newStoreId != oldStoreId) {
                LoggingUtils.logNav("Store changed, newStoreId = " + newStoreId + " , oldStoreId = " + oldStoreId);
                if (oldStoreId > 0) {
                    notifyLeavingStore(oldStore);
                }
                if (newStoreId > 0) {
                    notifyEnteringStore(this.navigationPosition);
                }
            }
            // 2. If not moved store check if moved floor
            else if (newFloorId != oldFloorId) {
                LoggingUtils.logNav("Floor changed, newFloorId = " + newFloorId + " , oldFloorId = " + oldFloorId);
                notifyChangingFloor(this.navigationPosition, oldFloor);
            }
            // Always sent, after any store or floor event, for every position that differs from
            // the previous one.
            notifyNewNavigationPosition(this.navigationPosition);
        }
    }

    /**
     * Every waiting reader gets the same result once. The map is then dropped so later positions
     * are not delivered again, and each reader's timeout finds no entry and only stops navigation.
     */
    protected void notifyReaders(NavigationPosition pos, NavigationPositionOnetimeResult.Status status) {
        if (readers != null) {
            NavigationPositionOnetimeResult result = new NavigationPositionOnetimeResult(pos, status);
            for (NavigationPositionOnetimeReaderWithResult reader : readers.values())
                reader.onResult(result);
            readers = null;
        }
    }

    protected void onServerRespondChecking(Store store) {
        LoggingUtils.logNav("onServerRespondChecking " + store);
        // A positive id means the server placed the device in that store. The position carries the
        // store but no floor or coordinates, which is why the status is IN_STORE_NO_DATA.
        if (store.id > 0) {
            NavigationPosition pos = new NavigationPosition(store);
            notifyReaders(pos, NavigationPositionOnetimeResult.Status.IN_STORE_NO_DATA);
            newNavigationPositionProvided(pos);
        } else {
            // When the server finds no store, only the readers are told; the navigation position
            // is not changed here.
            notifyReaders(null, NavigationPositionOnetimeResult.Status.NOT_IN_STORE);
        }
    }

    protected void onServerFailedToRespondChecking(Throwable error, String textResponse) {
        LoggingUtils.logNav("onServerFailedToRespondChecking, error = " + error + ", textResponse = " + textResponse);
        notifyReaders(null, NavigationPositionOnetimeResult.Status.NO_CONNECTION);
    }

    /**
     * Asks the server for the store matching a Wi-Fi position, with one request at a time.
     * Example: the request is sent with token 0; if navigation stops first, the token becomes 1,
     * so the reply fails the check and is ignored.
     */
    protected void checkWhereIAmWithWifiPosition(WifiPosition position) {
        if (checkingWhereAmI) {
            LoggingUtils.logNav("checkWhereIAmWithWifiPosition: already checking where i am.");
        } else {
            checkingWhereAmI = true;
            // While we are waiting the token may change. We use the token to identify that
            // the current call that returns is indeed a valid call.
            final int myToken = token;
            Client.sharedInstance().checkWhereIAmWithWifiPosition(position, new ClientDownloadCallback<Store>() {
                @Override
                public void onSucceeded(int code, Store data) {
                    // The token is captured when the request is made; a mismatch means navigation
                    // stopped in between, and that stop already reset checkingWhereAmI.
                    if (token == myToken) {
                        checkingWhereAmI = false;
                        if (isNavigating()) {
                            onServerRespondChecking(data);
                        }
                    }
                }

                @Override
                public void onFailed(int code, Throwable error, String textResponse) {
                    if (token == myToken) {
                        checkingWhereAmI = false;
                        if (isNavigating()) {
                            onServerFailedToRespondChecking(error, textResponse);
                        }
                    }
                }
            });
        }
    }

    /**
     * Beacon counterpart of checkWhereIAmWithWifiPosition, with the same single-request flag and
     * token check.
     */
    protected void checkWhereIAmWithBeaconPosition(BeaconPosition position) {
        if (checkingWhereAmI) {
            LoggingUtils.logNav("checkWhereIAmWithBeaconPosition: already checking where i am.");
        } else {
            checkingWhereAmI = true;
            // While we are waiting the token may change. We use the token to identify that
            // the current call that returns is indeed a valid call.
            final int myToken = token;
            Client.sharedInstance().checkWhereIAmWithBeaconPosition(position, new ClientDownloadCallback<Store>() {
                @Override
                public void onSucceeded(int code, Store data) {
                    if (token == myToken) {
                        checkingWhereAmI = false;
                        if (isNavigating()) {
                            onServerRespondChecking(data);
                        }
                    }
                }

                @Override
                public void onFailed(int code, Throwable error, String textResponse) {
                    if (token == myToken) {
                        checkingWhereAmI = false;
                        if (isNavigating()) {
                            onServerFailedToRespondChecking(error, textResponse);
                        }
                    }
                }
            });
        }
    }

    protected void evaluateWifiPosition() {
        // The new position starts empty but keeps the current compass heading, so replacing the
        // position does not lose the heading.
        NavigationPosition pos = new NavigationPosition();
        pos.compassDegree = this.navigationPosition.compassDegree;
        // With no usable Wi-Fi fix, the device is reported as outside any store, which fires a
        // leaving-store event if it was inside one.
        if (wifiPosition == null || wifiPosition.isUnknown()) {
            newNavigationPositionProvided(pos);
            return;
        }
        // Access points are tried from closest to farthest, and the first one that StoreManager
        // maps to a store decides the store.
        WifiDistance[] wifiDistances = wifiPosition.getDistancesSortedByCloseness();
        Store closestStore = null;
        for (WifiDistance wd : wifiDistances) {
            closestStore = StoreManager.sharedInstance().getStoreOfBssid(wd.bssid);
            if (closestStore != null)
                break;
        }
        if (closestStore == null) {
            // The server is asked only when a one-shot reader is waiting or the delegate approves.
            // Meanwhile an empty position is reported.
            if (readers != null || delegate.shouldSendRequestToCheckWhereAmIWithWifiPosition(wifiPosition))
                checkWhereIAmWithWifiPosition(wifiPosition);
            newNavigationPositionProvided(pos);
            return;
        }
        pos.store = closestStore;

        // Handle found store. Extract the store repo + nav map
        // If needed, create the nav map.
        StoreRepo repo = StoreManager.sharedInstance().getStoreRepository(closestStore.id);
        NavMap map = getOrCreateWifiNavMap(repo);

        // Locate point on the map.
        List<Point> pts = NavigationUtils.getFloorPoint(wifiPosition, 1, map, repo, false);
        // The store is known but no point was found, so the position carries the store without a
        // floor or coordinates.
        if (pts == null || pts.isEmpty()) {
            newNavigationPositionProvided(pos);
            return;
        }
        Point bestPoint = pts.get(0);

        // Cope with new location (Adaptive)
        NavigationSettings settings = StoreManager.sharedInstance().getSettingsOfStore(repo).navigationSettings;
        // Wi-Fi positions use their own motion-model switch and are never projected onto the
        // route.
        if (settings.useMotionModelForWifi) {
            if (motionModel == null) {
                motionModel = new MotionModel(settings.motionOptions);
            }
            bestPoint = motionModel.offer(bestPoint);
        }

        // Find the floor
        pos.floor = repo.getFloorById(bestPoint.z);
        bestPoint = pos.floor.getFloorCoordinates(bestPoint);
        pos.x = (int) bestPoint.x;
        pos.y = (int) bestPoint.y;

        // Readers get the in-store result before the listeners are told about the new position.
        notifyReaders(pos, NavigationPositionOnetimeResult.Status.IN_STORE);
        newNavigationPositionProvided(pos);
    }

    /**
     * Turns the latest beacon position into a navigation position in the same steps as
     * evaluateWifiPosition, with an optional projection onto the current route before smoothing.
     */
    protected void evaluateBeaconPosition() {
        NavigationPosition pos = new NavigationPosition();
        pos.compassDegree = this.navigationPosition.compassDegree;
        if (beaconPosition == null || beaconPosition.isUnknown()) {
            newNavigationPositionProvided(pos);
            return;
        }
        BeaconDistance[] beaconDistances = beaconPosition.getDistancesSortedByCloseness();
        Store closestStore = null;
        for (BeaconDistance bd : beaconDistances) {
            // Beacons are matched to a store by proximity id, from the closest one onward.
            closestStore = StoreManager.sharedInstance().getStoreOfBeacon(bd.proximityId);
            if (closestStore != null)
                break;
        }
        if (closestStore == null) {
            if (readers != null || delegate.shouldSendRequestToCheckWhereAmIWithBeaconPosition(beaconPosition))
                checkWhereIAmWithBeaconPosition(beaconPosition);
            newNavigationPositionProvided(pos);
            return;
        }
        pos.store = closestStore;

        // Handle found store. Extract the store repo + nav map
        // If needed, create the nav map.
        StoreRepo repo = StoreManager.sharedInstance().getStoreRepository(closestStore.id);
        NavMap map = getOrCreateNavMap(repo);

        // Locate point on the map.
        List<Point> pts = NavigationUtils.getFloorPoint(beaconPosition, 1, map, repo, false);
        if (pts == null || pts.isEmpty()) {
            newNavigationPositionProvided(pos);
            return;
        }
        Point bestPoint = pts.get(0);

        // Cope with new location (Adaptive)
        NavigationSettings settings = StoreManager.sharedInstance().getSettingsOfStore(repo).navigationSettings;
        // Example: with projectOnRouteMaxDistance 3, a point 2 away from the route is replaced by
        // the closest point on the route, and a point 4 away is kept. Projection happens before
        // the motion model, so the model sees the snapped points.
        if (settings.projectOnRoute && route != null) {
            GraphUtils.ClosestPointAndDistance cpd = route.route.getClosestPointAndDistance(bestPoint);
            if (cpd != null && cpd.intersection != null && cpd.dist <= settings.projectOnRouteMaxDistance)
                bestPoint = cpd.intersection;
        }
        if (settings.useMotionModel) {
            if (motionModel == null) {
                motionModel = new MotionModel(settings.motionOptions);
            }
            bestPoint = motionModel.offer(bestPoint);
        }

        // Find the floor
        pos.floor = repo.getFloorById(bestPoint.z);
        bestPoint = pos.floor.getFloorCoordinates(bestPoint);
        pos.x = (int) bestPoint.x;
        pos.y = (int) bestPoint.y;

        notifyReaders(pos, NavigationPositionOnetimeResult.Status.IN_STORE);
        newNavigationPositionProvided(pos);
    }


    /**
     * Dispatches to the evaluator for whichever locator is active; evaluation runs only during
     * navigation.
     */
    protected void evaluate() {
        if (isNavigating()) {
            if (locator != null) {
                evaluateBeaconPosition();
            } else if (wifiLocator != null) {
                evaluateWifiPosition();
            } else {
                Log.e(TAG, "Something is wrong, we don't have a locator here...");
            }
        }
    }

    /////////////////////////
    // StoreListener Interface
    /////////////////////////

    @Override
    public void onStoreRepoDownloadFailed(StoreRepoDownloadToken token, Throwable cause, String text) {

    }

    @Override
    public void onStoreRepoDownloaded(StoreRepo repo) {
        // The cached maps for this store are discarded so the next evaluation rebuilds them from
        // the new repository data.
        LoggingUtils.logNav("StoreRepository downloaded, remove existing nav map for " + repo.store.id);
        if (navMaps != null) {
            navMaps.remove(repo.store.id);
        }
        if (wifiNavMaps != null) {
            wifiNavMaps.remove(repo.store.id);
        }
        if (isNavigating()) {
            // The last known position is evaluated again at once, so the new data takes effect
            // without waiting for another locator update.
            evaluate();
        }
    }

    //////////////////////////////
    // BeaconLocatorListener Interface
    //////////////////////////////

    @Override
    public void onLocationChanged(Location location, Locator provider) {
        // Locator events are forwarded unchanged to the delegate and the listeners.
        notifyLocationChange(location, provider);
    }

    @Override
    public void onLocatorStatusChanged(boolean stateEnabled, Locator locator) {
        notifyLocatorStatusChanged(stateEnabled, locator);
    }

    @Override
    public void onNewRangingResult(BeaconRangingResult result) {
        notifyNewRangingResult(result);
    }

    @Override
    public void onNewPosition(BeaconPosition position) {
        // Stored before notifying, so listeners that call getBeaconPosition already see the new
        // value.
        this.beaconPosition = position;
        notifyNewPosition(position);
        if (isNavigating()) {
            evaluate();
        }
    }

    //////////////////////////////
    // WifiLocatorListener Interface
    //////////////////////////////

    @Override
    public void onNewWifiScanResult(WifiScanResult result) {
        notifyNewWifiScanResult(result);
    }

    @Override
    public void onNewPosition(WifiPosition position) {
        // Stored before notifying, so getWifiPosition already returns the new value during the
        // callbacks.
        this.wifiPosition = position;
        notifyNewPosition(position);
        if (isNavigating()) {
            evaluate();
        }
    }

    //////////////////////////////
    // Compass Implementation
    //////////////////////////////

    private void calculateOrientation() {
        float[] values = new float[3];
        float[] R = new float[9];
        // Builds the rotation matrix from the gravity and magnetic vectors; values[0] is the
        // azimuth in radians.
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(R, values);

        int azimuth = (int) Math.floor(Math.toDegrees(values[0]));
        // Folds the heading into the range -179 to 180; for example, a floored -180 becomes 180,
        // and 181 becomes -179.
        azimuth = azimuth > 180 ? azimuth - 360 : azimuth <= -180 ? azimuth + 360 : azimuth;
        newCompassDegreeProvided(azimuth);
    }

    /**
     * Callback method for the compass sensor.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events are ignored outside navigation, when navigationPosition is null and
        // newCompassDegreeProvided could not use it.
        if (isNavigating()) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // The values are copied so that later sensor events cannot alter the stored
                // reading.
                magneticFieldValues = sensorEvent.values.clone();
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = sensorEvent.values.clone();
            }
            // The heading is recomputed on every event from either sensor, pairing it with the
            // other sensor's last reading.
            calculateOrientation();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Holds a navigation session open until timeout. The first evaluation that finds a store, or
     * the server's answer, delivers the result and clears every reader. On timeout, if the reader
     * is still pending, it gets NOT_IN_STORE with navigationPosition, which is null if that stop
     * ended the session.
     */
    public void readCurrentNavigationPositionWithResult(final NavigationPositionOnetimeReaderWithResult reader, long timeout) {
        if (Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
            Tracker.trackEvent("NAVIGATE", "LOCATEMYSELF", null, 0D);
        }
        startNavigation();
        // Joins the current time and the number of waiting readers, so two readers added in the
        // same millisecond get different keys, such as T-0 and T-1.
        final String key = "" + System.currentTimeMillis() + "-" + (readers == null ? 0 : readers.size());
        if (readers == null)
            readers = new HashMap<String, NavigationPositionOnetimeReaderWithResult>();
        readers.put(key, reader);
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The entry is removed before stopNavigation, which may clear readers, so whether
                // the reader was already served is known. The start made by this call is balanced
                // by this stop.
                NavigationPositionOnetimeReaderWithResult existingReader = readers == null ? null : readers.remove(key);
                stopNavigation();
                if (existingReader != null) {
                    reader.onResult(new NavigationPositionOnetimeResult(navigationPosition, NavigationPositionOnetimeResult.Status.NOT_IN_STORE));
                } else {
                    LoggingUtils.logBeacon("NavigationPositionOnetimeReaderWithResult already processed, skip timeout.");
                }
            }
        }, timeout);
    }

    @Deprecated
    public void readCurrentNavigationPosition(final NavigationPositionOnetimeReader reader, final long timeout) {
        final long start = System.currentTimeMillis();
        final Handler handler = new Handler();
        startNavigation();
        if (Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
            Tracker.trackEvent("NAVIGATE", "LOCATEMYSELF", null, 0D);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If navigation has already ended, null is reported and no stop is made, since the
                // balance is already zero.
                if (isNavigating() == false) {
                    reader.onNavigationPositionDetermined(null);
                } else if (navigationPosition.isOnFloor()) {
                    reader.onNavigationPositionDetermined(navigationPosition);
                    stopNavigation();
                } else if (System.currentTimeMillis() - start >= timeout) {
                    reader.onNavigationPositionDetermined(null);
                    stopNavigation();
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    public void setCurrentRoute(NavigationRoute route) {
        this.route = route;
    }

    public NavigationRoute getCurrentRoute() {
        return this.route;
    }

    public Settings getSettingsForCurrentStoreIfPossible() {
        // Uses the current store's settings while the device is inside a store, and the global
        // settings otherwise.
        return navigationPosition != null && navigationPosition.isInStore() ? StoreManager.sharedInstance().getSettingsOfStore(navigationPosition.store.id) : Settings.sharedInstance();
    }
}
