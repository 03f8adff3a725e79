package com.weldarix.android.account;

import android.os.Handler;
import android.util.Log;

import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.client.Client;
import com.weldarix.android.client.ClientDownloadCallback;
import com.weldarix.android.client.ClientListener;
import com.weldarix.android.entity.Account;
import com.weldarix.android.notification.PushNotification;
import com.weldarix.android.notification.PushNotificationType;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.push.GcmListener;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages account related information and syncing.
 * You should derive this class to add extra solution specific logic.
 */
public class AccountManager implements ClientListener, GcmListener, AppSingleton {
    /**
     * Tag for LogCat.
     */
    private static final String TAG = "AccountManager";
    /**
     * The file name for account.
     */
    private static final String ACCOUNT_FILE = "engageaccount";
    /**
     * Key used to save account.
     */
    private static final String ACCOUNT_FILE_KEY = "account";
    /**
     * Singleton instance.
     */
    private static AccountManager instance;

    /**
     * Get the singleton instance of AccountManager.
     */
    public static AccountManager sharedInstance() {
        // This is null until init has run.
        return instance;
    }

    /**
     * Same as <code>AccountManager.sharedInstance().getAccount()</code>.
     */
    public static Account sharedAccount() {
        // The returned account is a clone, so editing it does not change the manager's state.
        if (instance == null)
            throw new IllegalStateException("AccountManager has not been inited.");

        return instance.getAccount();
    }

    /**
     * Create an instance of your AccountManager class.
     *
     * @param yourManagerClass Class reference to YOUR derived AccountManager class.
     * @param delegate         <code>AccountDelegate</code> instance to handle custom logic,
     *                         if it is null, DefaultAccountDelegate will be used.
     * @return The singleton instance.
     * @throws IllegalStateException If singleton instance already exists.
     */
    public static AccountManager init(Class<? extends AccountManager> yourManagerClass, AccountDelegate delegate) {
        // Only one init is allowed; a second call throws.
        if (instance != null)
            throw new IllegalStateException("AccountManager already inited.");

        try {
            // newInstance needs an accessible no-arg constructor. If it fails, instance stays
            // null, so init can be called again.
            instance = yourManagerClass != null ? yourManagerClass.newInstance() : new AccountManager();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't init AccountManager instance.", e);
        }

        // instance is assigned before this call, so sharedInstance() already returns it during
        // initAccountManager.
        instance.initAccountManager(delegate);
        return instance;
    }

    /**
     * The handler.
     */
    protected Handler handler = new Handler();
    /**
     * Local account.
     */
    protected Account account;
    /**
     * The <code>AccountDelegate</code> instance.
     */
    protected AccountDelegate delegate;
    /**
     * Listeners
     */
    protected List<AccountListener> listeners = new ArrayList<AccountListener>();

    /**
     * Initialize <code>AccountManager</code>.
     *
     * @param delegate The <code>AccountDelegate</code> instance.
     */
    protected void initAccountManager(AccountDelegate delegate) {
        LoggingUtils.logUser("initAccountManager " + delegate);
        this.delegate = (delegate != null ? delegate : new DefaultAccountDelegate());
        loadAccount();
        // With no saved account, an empty Account is used, so account is never null after init.
        if (account == null) {
            account = new Account();
        }

        // The first refresh runs 3000 ms after init, on this Handler's thread. Handler() binds to
        // the calling thread's Looper, so init must run on a thread that has one.
        handler.postDelayed(createPeriodicRefreshRunnable(), 3000l);
    }

    @Override
    public void postAppInit() {
        // Until postAppInit runs, sign-up and push events do not reach this manager.
        Client.sharedInstance().addListener(this);
        GcmClient.sharedInstance().addListener(this);
    }

    /**
     * Get local account.
     *
     * @return The cloned Account instance.
     */
    public Account getAccount() {
        return account.clone();
    }

    /**
     * Download information related to the account.
     * Will do nothing if not signed up or not connected to internet.
     */
    public void refresh() {
        if (!Client.sharedInstance().signedUp() || !SystemUtils.isConnectedToInternet()) {
            return;
        }

        doRefresh();
    }
    /**
     * Handle downloaded Account instance from server.
     *
     * @param downloadedAccount The downloaded account.
     */
    protected void onAccountDownloaded(Account downloadedAccount) {
        LoggingUtils.logUser("onAccountDownloaded, downloadedAccount = " + downloadedAccount);
        // The old activated value is captured before replacement, so the false-to-true change can
        // be detected.
        boolean oldActivated = account.activated;

        // Order: the account is replaced, saved, and listeners are told, then the delegate gets
        // points, then activation is sent. Every callback gets clones, not the stored account.
        Account oldAccount = account.clone();
        account = downloadedAccount;
        Account newAccount = account.clone();
        saveAccount();
        notifyAccountUpdated(oldAccount, newAccount);

        // pointUpdated is called only when points changed, with the new value first.
        if (oldAccount.points != newAccount.points) {
            delegate.pointUpdated(newAccount.points, oldAccount.points);
        }

        // Activation is sent only on a false-to-true change; going from true to false notifies
        // nothing.
        if (!oldActivated && newAccount.activated) {
            notifyAccountActivated(newAccount);
        }
    }

    /**
     * There is no sign-up or connectivity check here; callers do it. A failed download is only
     * logged, and the local account stays as it was.
     */
    protected void doRefresh() {
        // download account
        Client.sharedInstance().download(Account.class, "Account",
                new ClientDownloadCallback<Account>() {

                    @Override
                    public void onSucceeded(int code, final Account entity) {
                        onAccountDownloaded(entity);
                    }

                    @Override
                    public void onFailed(int code, Throwable error, String textResponse) {
                        Log.e(TAG, "account download failed, code = " + code + ", error = " + error + ", textResponse = " + textResponse, error);
                        LoggingUtils.logUser("account download failed, error = " + error + ", textResponse = " + textResponse + ", error = " + error);
                    }

                });
    }
    /**
     * Create a runnable to refresh periodically.
     *
     * @return The runnable instance.
     */
    protected Runnable createPeriodicRefreshRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                if (Client.sharedInstance().signedUp() && SystemUtils.isConnectedToInternet()) {
                    doRefresh();
                }

                // The runnable reposts itself even when the refresh was skipped. The delay is read
                // on every run, so a changed accountDownloadFrequency applies from the next cycle.
                handler.postDelayed(this, Settings.sharedInstance().generalSettings.accountDownloadFrequency);
            }

        };
    }

    /**
     * Called after get fresh data from server(account).
     *
     * @param oldAccount The old account.
     * @param newAccount The new account.
     */
    protected void notifyAccountUpdated(Account oldAccount, Account newAccount) {
        // Iterating a snapshot lets listeners add or remove listeners inside callbacks without
        // ConcurrentModificationException.
        List<AccountListener> listeners = getListeners();
        for (AccountListener listener : listeners) {
            listener.onAccountUpdated(oldAccount, newAccount);
        }
    }

    /**
     * Notifies that account has been activated.
     * @param activatedAccount The activated account.
     */
    protected void notifyAccountActivated(Account activatedAccount) {
        List<AccountListener> listeners = getListeners();
        for (AccountListener listener : listeners) {
            listener.onAccountActivated(activatedAccount);
        }
    }

    /**
     * Save local account to storage.
     */
    protected void saveAccount() {
        LoggingUtils.logUser("save account " + account);
        SystemUtils.saveObjectToJsonFile(account, ACCOUNT_FILE, true, ACCOUNT_FILE_KEY);
    }

    /**
     * Load local account from storage.
     */
    protected void loadAccount() {
        // A null result is replaced with an empty Account by initAccountManager.
        account = SystemUtils.loadObjectFromJsonFile(ACCOUNT_FILE, Account.class, true, ACCOUNT_FILE_KEY);
        LoggingUtils.logUser("loadAccount " + account);
    }

    /**
     * Get a snapshot of account listeners.
     *
     * @return The list of <code>AccountListener</code> instances(cloned).
     */
    public List<AccountListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Add an account listener.
     *
     * @param listener The <code>AccountListener</code> to add.
     */
    public void addListener(AccountListener listener) {
        // Copy-on-write: a new list is swapped in, so snapshots being iterated stay unchanged.
        // Adding the same listener twice makes it called twice.
        List<AccountListener> listeners = getListeners();
        listeners.add(listener);
        this.listeners = listeners;
    }

    /**
     * Remove an account listener.
     *
     * @param listener The <code>AccountListener</code> to remove.
     * @return <code>true</code> if removed.
     */
    public boolean removeListener(AccountListener listener) {
        List<AccountListener> listeners = getListeners();
        // List.remove removes only the first occurrence of a listener added more than once.
        boolean res = listeners.remove(listener);
        this.listeners = listeners;
        return res;
    }

    /*
     * Implementation of ClientListener.
     */

    @Override
    public void onSignedUp(String token) {
        LoggingUtils.logUser("onSignedUp, upload if needed.");
        // refresh does nothing before sign-up, so it is retried here once sign-up completes.
        refresh();
    }

    @Override
    public void onResponseTimeChanged(long responseTime) {
        // do nothing
    }

    /*
     * implementation of GcmListener
     */

    @Override
    public void onRegistrationIdChanged(String newRegistrationId) {
        // do nothing
    }

    @Override
    public void onGcmMessageReceived(String message) {
        // do nothing
    }

    @Override
    public void onPushNotificationReceived(PushNotification push) {
        if (push.type == PushNotificationType.Account) {
            LoggingUtils.logUser("onPushNotificationReceived and action is account update, push = " + push);
            // A push without an account payload triggers a download, still subject to the sign-up
            // and connectivity checks. A payload is applied directly.
            if (push.account == null) {
                refresh();
            } else {
                onAccountDownloaded(push.account);
            }
        }
    }

}
