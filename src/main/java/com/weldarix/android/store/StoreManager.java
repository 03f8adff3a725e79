package com.weldarix.android.store;

import android.util.Log;

import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.client.Client;
import com.weldarix.android.client.ClientDownloadCallback;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the stores' repositories, keeps them across restarts and answers lookups over them.
 */
public class StoreManager implements AppSingleton {
    private static final String TAG = "StoreManager";

    /**
     * The file the repositories are kept in.
     */
    private static final String REPOS_FILE = "engagestorerepos.json";

    private static StoreManager instance;

    /**
     * Null until init has been called.
     */
    public static StoreManager sharedInstance() {
        return instance;
    }

    /**
     * Initiate the manager.
     *
     * @param yourManagerClass The manager class. If null then the default {@link StoreManager} is used.
     * @param delegate         The delegate, told of downloads before the listeners; may be null.
     * @return The instance of the manager.
     */
    public static StoreManager init(Class<? extends StoreManager> yourManagerClass, StoreDelegate delegate) {
        if (instance != null)
            throw new IllegalStateException("StoreManager already inited.");
        try {
            instance = yourManagerClass != null ? yourManagerClass.newInstance() : new StoreManager();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't init StoreManager instance.", e);
        }
        instance.initStoreManager(delegate);
        return instance;
    }

    protected StoreDelegate delegate;

    /**
     * The repositories by store id.
     */
    protected Map<Long, StoreRepo> repos = new LinkedHashMap<Long, StoreRepo>();

    /**
     * Copy-on-write list of listeners.
     */
    protected List<StoreListener> listeners = new ArrayList<StoreListener>();

    protected void initStoreManager(StoreDelegate delegate) {
        LoggingUtils.logUser("initStoreManager " + delegate);
        this.delegate = delegate;
        loadRepos();
    }

    /**
     * The kept repositories get the app's language once the app is up.
     */
    @Override
    public void postAppInit() {
        for (StoreRepo repo : repos.values())
            repo.updateLocale();
    }

    public StoreRepo getStoreRepository(long storeId) {
        return repos.get(storeId);
    }

    /**
     * The kept repository the token names: by id when it is positive, else by ref, else by name
     * (ignoring case); null when none is kept.
     */
    public StoreRepo getStoreRepositoryWithToken(StoreRepoDownloadToken token) {
        if (token.id > 0)
            return getStoreRepository(token.id);
        for (StoreRepo repo : repos.values()) {
            if (token.ref != null && !token.ref.isEmpty() ? token.ref.equals(repo.store.ref)
                    : token.name != null && token.name.equalsIgnoreCase(repo.store.name))
                return repo;
        }
        return null;
    }

    public List<StoreRepo> getAllStoreRepositories() {
        return new ArrayList<StoreRepo>(repos.values());
    }

    /**
     * The store whose repository holds this beacon, or null.
     */
    public Store getStoreOfBeacon(BeaconProximityId proximityId) {
        for (StoreRepo repo : repos.values())
            if (repo.getBeacon(proximityId) != null)
                return repo.store;
        return null;
    }

    /**
     * The store whose repository holds this access point, or null.
     */
    public Store getStoreOfBssid(String bssid) {
        for (StoreRepo repo : repos.values())
            if (repo.getWifi(bssid) != null)
                return repo.store;
        return null;
    }

    /**
     * The settings the repository brought, else the app's settings.
     */
    public Settings getSettingsOfStore(StoreRepo repo) {
        return repo != null && repo.settings != null ? repo.settings : Settings.sharedInstance();
    }

    public Settings getSettingsOfStore(long storeId) {
        return getSettingsOfStore(getStoreRepository(storeId));
    }

    /**
     * Downloads the repository the token names (by id when positive, else ref, else name), keeps
     * it in place of the store's previous one, and tells the delegate, the listeners, then the
     * callback (which may be null).
     *
     * @param alwaysDownloadSettings Whether the server should send the store's settings even when
     *                               the app's are current.
     */
    public void downloadStoreRepository(final StoreRepoDownloadToken token, boolean alwaysDownloadSettings, final StoreDownloadCallback callback) {
        if (callback != null)
            callback.onDownloadProgress(0);
        Client.sharedInstance().downloadStoreRepository(token.id, token.ref, token.name, alwaysDownloadSettings, new ClientDownloadCallback<StoreRepo>() {
            @Override
            public void onSucceeded(int code, StoreRepo repo) {
                repo.updateLocale();
                repos.put(repo.store.id, repo);
                saveRepos();
                if (callback != null)
                    callback.onDownloadProgress(100);
                notifyDownloaded(repo, callback);
            }

            @Override
            public void onFailed(int code, Throwable error, String textResponse) {
                Log.w(TAG, "store repo download failed, token = " + token + ", code = " + code + ", textResponse = " + textResponse, error);
                notifyDownloadFailed(token, error, textResponse, callback);
            }
        });
    }

    protected void notifyDownloaded(StoreRepo repo, StoreDownloadCallback callback) {
        if (delegate != null)
            delegate.onStoreRepoDownloaded(repo);
        for (StoreListener listener : getListeners())
            listener.onStoreRepoDownloaded(repo);
        if (callback != null)
            callback.onStoreRepoDownloaded(repo);
    }

    protected void notifyDownloadFailed(StoreRepoDownloadToken token, Throwable error, String textResponse, StoreDownloadCallback callback) {
        if (delegate != null)
            delegate.onStoreRepoDownloadFailed(token, error, textResponse);
        for (StoreListener listener : getListeners())
            listener.onStoreRepoDownloadFailed(token, error, textResponse);
        if (callback != null)
            callback.onStoreRepoDownloadFailed(token, error, textResponse);
    }

    protected void saveRepos() {
        SystemUtils.saveObjectToJsonFile(repos.values().toArray(new StoreRepo[0]), REPOS_FILE, false, null);
    }

    protected void loadRepos() {
        StoreRepo[] saved = SystemUtils.loadObjectFromJsonFile(REPOS_FILE, StoreRepo[].class, false, null);
        if (saved != null)
            for (StoreRepo repo : saved)
                repos.put(repo.store.id, repo);
        LoggingUtils.logUser("loadRepos " + repos.keySet());
    }

    public List<StoreListener> getListeners() {
        return new ArrayList<StoreListener>(listeners);
    }

    public void addListener(StoreListener listener) {
        List<StoreListener> listeners = getListeners();
        listeners.add(listener);
        this.listeners = listeners;
    }

    public boolean removeListener(StoreListener listener) {
        List<StoreListener> listeners = getListeners();
        boolean res = listeners.remove(listener);
        this.listeners = listeners;
        return res;
    }
}
