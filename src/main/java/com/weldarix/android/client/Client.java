/*
 * Keeps one client session with the backend services: it signs the device up for a token, keeps
 * the device's installation record and push endpoint uploaded, pings to measure response time, and
 * builds REST requests for settings, stores, entities and events. Every request goes through one
 * RestClient whose interceptor hooks, implemented here, add the retailer, token and gzip headers
 * and turn any 401 into a re-signup. Signup, installation upload and endpoint upload each use the
 * same pattern: an in-progress flag, a pending flag set when offline or not yet signed up, and
 * retries posted to the Handler with growing delays. The token, installation and endpoint are
 * saved to files, reloaded in initClient, and pending work resumes when connectivity returns or
 * signup succeeds. init must run once, before sharedInstance is used, on a thread that has a
 * Looper, since it creates a Handler.
 */
package com.weldarix.android.client;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.weldarix.android.app.App;
import com.weldarix.android.app.AppConfig;
import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.caching.CachingRepo;
import com.weldarix.android.connectivity.ConnectivityListener;
import com.weldarix.android.connectivity.ConnectivityManager;
import com.weldarix.android.entity.EndPoint;
import com.weldarix.android.entity.Installation;
import com.weldarix.android.entity.UserEntity;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.notification.PushNotification;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.push.GcmListener;
import com.weldarix.android.request.EngageEventRequest;
import com.weldarix.android.request.NotificationEventRequest;
import com.weldarix.android.request.RequestCallback;
import com.weldarix.android.request.SignupRequest;
import com.weldarix.android.response.EngageEventResponse;
import com.weldarix.android.response.PingResponse;
import com.weldarix.android.response.TextResponse;
import com.weldarix.android.rest.HttpMethod;
import com.weldarix.android.rest.RestClient;
import com.weldarix.android.rest.RestClientDelegate;
import com.weldarix.android.rest.RestRequest;
import com.weldarix.android.rest.TextBasedRestRequest;
import com.weldarix.android.rest.TextBasedRestRequestCallback;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreFilter;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.utils.GeneralUtils;
import com.weldarix.android.utils.JacksonUtils;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Acts as the RestClient delegate for header injection and 401 detection, and as the push and
 * connectivity listener. Its session state lives in the fields below, and a subclass passed to
 * init can replace any protected step.
 */
public class Client implements RestClientDelegate, GcmListener, ConnectivityListener, AppSingleton {
    private static final String TAG = "Client";

    /**
     * The single queue for every request built here. It is created in initClient with this object
     * as its delegate, so the header and 401 hooks apply to all requests.
     */
    protected RestClient restClient;
    /**
     * Created in initClient on the calling thread's Looper; every retry, ping tick and posted 401
     * handler runs on it.
     */
    protected Handler handler;

    /**
     * Round-trip time of the last successful ping in milliseconds, or 0 after a failed or skipped
     * ping; a ping sent at 1000 and answered at 1250 gives 250.
     */
    protected long responseTime;
    /**
     * Wall-clock time of the latest ping, which is also sent as that ping's body.
     */
    protected long lastPingTimeStamp;

    /**
     * Session token from signup, replaced when a ping reports an old token. It is null until the
     * first signup succeeds and is kept while a re-signup runs.
     */
    protected String token;

    /**
     * Current installation record. Upload callbacks compare the uploaded object against this
     * reference to decide whether another upload is needed.
     */
    protected Installation installation;
    /**
     * Current push endpoint, compared by reference in onEndPointUploaded in the same way as the
     * installation.
     */
    protected EndPoint endPoint;

    /**
     * True from signup() until onSignupOK, including across retries and while offline. While it is
     * true, signedUp() is false even with a token, and further token invalidations do not start a
     * second signup.
     */
    protected boolean signingUp;

    /**
     * Set when doSignup finds no connection; resumePendingRequestIfNeeded clears it and schedules
     * the signup again.
     */
    protected boolean pendingSigninUp;

    /**
     * Set by uploadInstallation and cleared only after the current installation object has been
     * uploaded. It stays true across retries and while pending, so setInstallation never starts a
     * parallel upload chain.
     */
    protected boolean uploadingInstallation;
    /**
     * Set when doUploadInstallation runs while not signed up or offline; the resume path turns it
     * back into a delayed upload.
     */
    protected boolean pendingUploadingInstallation;
    /**
     * Same pair of running and pending flags as for the installation, applied to the push
     * endpoint.
     */
    protected boolean uploadingEndPoint;
    protected boolean pendingUploadingEndPoint;

    /**
     * Never changed in place: addListener and removeListener swap in a fresh copy, and
     * notifications iterate a snapshot from getListeners, so a listener may add or remove
     * listeners while it is being notified.
     */
    protected List<ClientListener> listeners = new ArrayList<ClientListener>();

    /**
     * Set once by init; sharedInstance returns null before that.
     */
    private static Client instance;

    /**
     * Protected so instances come from init, which also accepts a subclass that has a no-argument
     * constructor.
     */
    protected Client() {
    }

    public static Client sharedInstance() {
        return instance;
    }

    /**
     * Creates the singleton, reflectively from the given subclass or as a plain Client when the
     * class is null, then runs initClient. A second call throws IllegalStateException. A class
     * whose no-argument constructor is missing, inaccessible or throwing gives
     * IllegalArgumentException wrapping the cause. The instance field is assigned before
     * initClient runs, so code called from initClient can already reach sharedInstance.
     */
    public static Client init(Class<? extends Client> yourClientClass) {
        if (instance != null) {
            throw new IllegalStateException("Client already inited.");
        }

        try {
            instance = yourClientClass != null ? yourClientClass.newInstance() : new Client();
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Can't init Client instance.", ex);
        }

        instance.initClient();

        return instance;
    }

    /**
     * Restores the session from files and starts background work. The Handler must exist before
     * setupPing and signup, which post to it. The token is loaded before setInstallation, so a
     * stored token lets a changed installation upload right away; without a token, setInstallation
     * only records it and the forced update in onSignupOK uploads it later. The installation must
     * also be set before signup, which reads its deviceId.
     */
    protected void initClient() {
        Log.i(TAG, "initClient.");

        restClient = new RestClient(this);
        handler = new Handler();

        setupPing();

        token = loadToken();
        installation = loadInstallation();
        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        // Rebuilds the installation from the stored one and the current collection settings. If
        // the rebuilt record equals the stored one, setInstallation keeps the stored object and
        // uploads nothing.
        Installation newInstallation = new Installation(installation, SystemUtils.getApplication(), clientSettings.collectAccounts,
                clientSettings.collectMacAddress, clientSettings.collectDeviceInfo, clientSettings.collectPhoneInfo, clientSettings.useInstanceIdAsDeviceId);
        setInstallation(newInstallation, false);

        endPoint = loadEndPoint();

        // With no saved endpoint, a default one is created so that later copies in setPushToken
        // and onSignupOK never start from null.
        if(endPoint == null) {
            endPoint = new EndPoint(null, true, 1);
        }


        // Only a missing token triggers signup here; a stored token is reused until a ping or a
        // 401 invalidates it.
        if(token == null) {
            signup();
        }
    }

    @Override
    public void postAppInit() {
        GcmClient.sharedInstance().addListener(this);
        setPushToken(GcmClient.sharedInstance().getRegistrationId());

        ConnectivityManager.sharedInstance().addListener(this);
    }

    /**
     * Replaces the installation only when it differs by equals or forceUpdate is set, and starts
     * an upload only when signed up with no upload chain running. If a chain is running, the new
     * object is picked up when that chain's upload finishes and onInstallationUploaded sees a
     * different reference.
     */
    protected void setInstallation(Installation newInstallation, boolean forceUpdate) {
        Log.i(TAG, "setInstallation " + newInstallation);
        if (forceUpdate || !newInstallation.equals(installation)) {
            installation = newInstallation;

            if(signedUp()) {
                if(!uploadingInstallation) {
                    uploadInstallation();
                }
            }
        }
    }

    /**
     * Starts an upload chain at retry count 0 and marks it as running; only a successful upload of
     * the current object clears the flag.
     */
    protected void uploadInstallation() {
        Log.i(TAG, "updateInstallation, installation = " + installation);
        uploadingInstallation = true;
        doUploadInstallation(0);
    }

    /**
     * Schedules doUploadInstallation on the Handler after 1000 + retryTime * 5000 ms, capped at
     * 30000. Retry 0 waits 1 s, retry 1 waits 6 s, retry 5 waits 26 s, and retry 6 or more waits
     * 30 s. Retries go on without limit while uploads keep failing.
     */
    protected void delayedUploadingInstallation(final int retryTime) {
        long delay = 1000 + retryTime * 5000;
        if (delay > 30000L) {
            delay = 30000L;
        }
        Log.i(TAG, "delayedUploadingInstallation, retryTime = " + retryTime + ", next delay = " + delay);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doUploadInstallation(retryTime);
            }
        }, delay);
    }

    /**
     * Saves whatever was uploaded, then compares by reference, not equals. The callback returns
     * the exact object that was sent, so a different reference means setInstallation replaced it
     * mid-flight. In that case the chain stays running and uploads the newer object 1 s later.
     */
    protected void onInstallationUploaded(Installation uploadedInstallation) {
        saveInstallation(uploadedInstallation);

        if(uploadedInstallation == installation) {
            Log.i(TAG, "onInstallationUploaded and it's the current installation.");
            uploadingInstallation = false;
            pendingUploadingInstallation = false;
        }
        else {
            Log.i(TAG, "onInstallationUploaded but it's not the current installation, we need to upload again, uploadedInstallation = " + uploadedInstallation + ", current installation = " + installation);
            delayedUploadingInstallation(0);
        }
    }

    /**
     * Each failure raises the retry count by one, so the delays grow 6 s, 11 s, 16 s and so on, up
     * to 30 s.
     */
    protected void onInstallationUploadFailed(int retryTime) {
        Log.i(TAG, "onInstallationUploadFailed, retryTime = " + retryTime);
        delayedUploadingInstallation(retryTime + 1);
    }

    /**
     * Sends the current installation, read when this runs rather than when it was scheduled, under
     * the identifier "Installation". When not signed up or offline it sets the pending flag
     * instead and leaves uploadingInstallation true, so the chain resumes only through
     * resumePendingRequestIfNeeded.
     */
    protected void doUploadInstallation(final int retryTime) {
        if(signedUp() && ConnectivityManager.sharedInstance().isConnected()) {
            Log.i(TAG, "doUploadInstallation, retryTime = " + retryTime);
            LoggingUtils.logSystem("doUploadInstallation, retryTime = " + retryTime);

            upload(
                installation,
                "Installation",
                false,
                new ClientUploadCallback<Installation>() {
                    @Override
                    public void onSucceeded(Installation entity) {
                        onInstallationUploaded(entity);
                    }

                    @Override
                    public void onFailed(Installation entity, Throwable error, String textResponse) {
                        // The retry count captured for this attempt is passed on, so failures keep
                        // counting up across attempts.
                        onInstallationUploadFailed(retryTime);
                    }
                });
        }
        else {
            Log.i(TAG, "not signedup yet or not connected, pend uploading installation.");
            pendingUploadingInstallation = true;
        }
    }

    /**
     * Follows the same rule as setInstallation, with one more condition: the endpoint must carry a
     * push token before it is uploaded, so an endpoint without a registration id is only kept in
     * memory.
     */
    protected void setEndPoint(EndPoint newEndPoint, boolean forceUpdate) {
        Log.i(TAG, "setEndPoint " + newEndPoint);
        if (forceUpdate || !newEndPoint.equals(endPoint)) {
            endPoint = newEndPoint;

            if(signedUp() && endPoint.token != null && !uploadingEndPoint) {
                try{
                    JacksonUtils.serialize(endPoint);
                }catch(Exception e){
                    e.printStackTrace();
                }
                System.out.println("haha");

                uploadEndPoint();
            }
        }
    }

    /**
     * Starts the endpoint upload chain at retry 0 and marks it as running.
     */
    protected void uploadEndPoint() {
        Log.i(TAG, "updateEndPoint, endPoint = " + endPoint);
        uploadingEndPoint = true;
        doUploadEndPoint(0);
    }

    /**
     * Uses the same delay curve as the installation retries: 1000 + retryTime * 5000 ms, capped at
     * 30000, so retry 2 waits 11 s.
     */
    protected void delayedUploadingEndPoint(final int retryTime) {
        long delay = 1000 + retryTime * 5000;
        if (delay > 30000L) {
            delay = 30000L;
        }
        Log.i(TAG, "delayedUploadingEndPoint, retryTime = " + retryTime + ", next delay = " + delay);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doUploadEndPoint(retryTime);
            }
        }, delay);
    }

    /**
     * Saves the uploaded endpoint and ends the chain only if it is still the current object by
     * reference. setPushToken and onSignupOK always install a new copy, so either one during an
     * upload causes one more upload 1 s later.
     */
    protected void onEndPointUploaded(EndPoint uploadedEndPoint) {
        saveEndPoint(uploadedEndPoint);

        if(uploadedEndPoint == endPoint) {
            Log.i(TAG, "onEndPointUploaded and it's the current endPoint.");
            uploadingEndPoint = false;
            pendingUploadingEndPoint = false;
        }
        else {
            Log.i(TAG, "onEndPointUploaded but it's not the current endPoint, we need to upload again, uploadedEndPoint = " + uploadedEndPoint + ", current endPoint = " + endPoint);
            delayedUploadingEndPoint(0);
        }
    }

    /**
     * Schedules the next attempt with the retry count raised by one.
     */
    protected void onEndPointUploadFailed(int retryTime) {
        Log.i(TAG, "onEndPointUploadFailed, retryTime = " + retryTime);
        delayedUploadingEndPoint(retryTime + 1);
    }

    /**
     * Uploads the endpoint under the identifier "EndPoint", or marks it pending when not signed up
     * or offline. As with the installation, the running flag stays set while pending.
     */
    protected void doUploadEndPoint(final int retryTime) {
        if(signedUp() && ConnectivityManager.sharedInstance().isConnected()) {
            Log.i(TAG, "doUploadEndPoint, retryTime = " + retryTime);
            LoggingUtils.logSystem("doUploadEndPoint, retryTime = " + retryTime);

            upload(
                    endPoint,
                    "EndPoint",
                    false,
                    new ClientUploadCallback<EndPoint>() {
                        @Override
                        public void onSucceeded(EndPoint entity) {
                            onEndPointUploaded(entity);
                        }

                        @Override
                        public void onFailed(EndPoint entity, Throwable error, String textResponse) {
                            onEndPointUploadFailed(retryTime);
                        }
                    });
        }
        else {
            Log.i(TAG, "not signed up yet or not connected, pend uploading endpoint.");
            pendingUploadingEndPoint = true;
        }
    }

    /**
     * Copies the current endpoint with the new push token, so the old object stays unchanged for
     * any upload in flight. setEndPoint then drops the change if the copy equals the current
     * endpoint. Called from postAppInit and on every registration id change.
     */
    public void setPushToken(String newPushToken) {
        Log.i(TAG, "setPushToken " + newPushToken);
        LoggingUtils.logSystem("setPushToken " + newPushToken);

        EndPoint newEndPoint = new EndPoint(endPoint);
        newEndPoint.token = newPushToken;
        setEndPoint(newEndPoint, false);
    }

    /**
     * Marks signup as in progress, which makes signedUp() false even while an old token is still
     * present, and sends the first attempt.
     */
    protected void signup() {
        Log.i(TAG, "signup.");
        signingUp = true;

        doSignup(0);
    }

    /**
     * Stores the new token and clears both signup flags first, because the uploads below check
     * signedUp(). The installation is rebuilt and both records are forced to upload under the new
     * token even when unchanged. The endpoint is copied so any upload still in flight sees a
     * different reference and repeats. Listeners then get the new token, a ping refreshes the
     * response time, and pending uploads are resumed.
     */
    protected void onSignupOK(String token) {
        Log.i(TAG, "signup ok.");
        LoggingUtils.logSystem("signup ok.");

        this.token = token;
        saveToken(token);
        signingUp = false;
        pendingSigninUp = false;

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;

        Installation newInstallation = new Installation(installation, SystemUtils.getApplication(), clientSettings.collectAccounts,
                clientSettings.collectMacAddress, clientSettings.collectDeviceInfo, clientSettings.collectPhoneInfo, clientSettings.useInstanceIdAsDeviceId);
        setInstallation(newInstallation, true);

        EndPoint newEndPoint = new EndPoint(endPoint);
        setEndPoint(newEndPoint, true);

        List<ClientListener> listeners = getListeners();
        for(ClientListener listener : listeners) {
            listener.onSignedUp(token);
        }

        ping();

        resumePendingRequestIfNeeded();
    }

    /**
     * Signup errors and cancellations both end here and retry with one more step of delay.
     */
    protected void onSignupFailed(int retryTimes) {
        Log.e(TAG, "signup failed.");
        LoggingUtils.logSystem("signup failed.");
        delayedSignup(retryTimes + 1);
    }

    /**
     * Waits 1000 + retryTimes * 5000 ms, capped at 60000, which is twice the upload cap. Retry 0
     * waits 1 s, retry 3 waits 16 s, retry 11 waits 56 s, and retry 12 or more waits 60 s.
     * signingUp stays true throughout.
     */
    protected void delayedSignup(final int retryTimes) {
        Log.i(TAG, "delayedSignup, retryTimes = " + retryTimes);
        long delay = 1000 + retryTimes * 5000;
        if (delay > 60000L) {
            delay = 60000L;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSignup(retryTimes);
            }
        }, delay);
    }

    /**
     * When offline it only sets pendingSigninUp. signingUp stays true, so a token invalidation
     * meanwhile starts no second signup, and the attempt restarts after reconnect. When online it
     * posts the retailer key, the installation's deviceId and the OS type to the user service's
     * signUp path.
     */
    protected void doSignup(final int retryTimes) {
        Log.i(TAG, "doSignup.");
        LoggingUtils.logSystem("doSignup.");

        if (!ConnectivityManager.sharedInstance().isConnected()) {
            Log.w(TAG, "not connected, pending signing up.");
            pendingSigninUp = true;
        }
        else {
            ClientSettings clientSettings = Settings.sharedInstance().clientSettings;

            String url = clientSettings.getUserServiceUrl() + "signUp";

            SignupRequest signupRequest = new SignupRequest(System.currentTimeMillis());
            signupRequest.retailerKey = App.sharedConfig().retailerKey;
            signupRequest.deviceId = installation.deviceId;
            signupRequest.osType = 1;

            TextBasedRestRequest<SignupRequest, TextResponse> request = new TextBasedRestRequest<SignupRequest, TextResponse>(signupRequest, HttpMethod.HttpPost, TextResponse.class, url, null,
                    new TextBasedRestRequestCallback<TextResponse>() {

                        @Override
                        public void onResult(int code, Header[] headers, TextResponse result) {
                            // The content of the text response is taken as the new token.
                            onSignupOK(result.content);
                        }

                        @Override
                        public void onError(int code, Header[] headers, String rawTextResponse, Throwable error) {
                            Log.e(TAG, "signup failed, code = " + code + ", headers = " + GeneralUtils.toString(headers, ",") + ", rawTextResponse = " + rawTextResponse + ", error = " + error);
                            onSignupFailed(retryTimes);
                        }

                        @Override
                        public void onCanceled(RestRequest.CancelReason reason) {
                            Log.e(TAG, "sign up canceled, reason = " + reason);
                            onSignupFailed(retryTimes);
                        }
                    });

            request.identifier = "signup";
            request.overridable = false;
            request.priority = RestRequest.RequestPriority.Top;

            restClient.submitRequest(request);
        }
    }

    /**
     * Starts a self-rescheduling tick whose first run is 15 s after init. Offline ticks skip the
     * request and report a failed ping, which sets the response time to 0.
     */
    protected void setupPing() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!ConnectivityManager.sharedInstance().isConnected()) {
                    onPingFailed();
                }
                else {
                    ping();
                }

                long frequency = Settings.sharedInstance().clientSettings.pingFrequency;
                // Re-posts this same Runnable with pingFrequency read at each tick, so a settings
                // change takes effect from the next interval and the loop runs for the life of the
                // Handler's thread.
                handler.postDelayed(this, frequency);
            }
        }, 15000);
    }

    /**
     * Measures response time from the send time captured in ping(), so overlapping pings each
     * measure their own round trip. An OldToken status with a replacement token swaps and saves it
     * without signing up again; OldToken without a replacement changes nothing; InvalidToken
     * starts a re-signup. Listeners are notified in every case.
     */
    protected void onPingOK(long timeStamp, PingResponse res) {
        responseTime = System.currentTimeMillis() - timeStamp;

        Log.i(TAG, "onPingOK, responseTime = " + responseTime + ", res = " + res);
        LoggingUtils.logSystem("onPingOK, responseTime = " + responseTime + ", res = " + res);

        if(res.tokenStatus == PingResponse.TokenStatus.OldToken && res.newToken != null) {
            token = res.newToken;
            saveToken(token);
        }
        else if(res.tokenStatus == PingResponse.TokenStatus.InvalidToken) {
            Log.w(TAG, "Server response InvalidToken, we have to re-signup.");
            onTokenInvalidated();
        }

        List<ClientListener> listeners = getListeners();
        for(ClientListener listener : listeners) {
            listener.onResponseTimeChanged(responseTime);
        }
    }

    /**
     * Starts signup unless one is already running, so repeated 401s or InvalidToken pings during a
     * signup collapse into one. The old token is kept until the new one arrives.
     */
    protected void onTokenInvalidated() {
        Log.w(TAG, "onTokenInvalidated.");
        LoggingUtils.logSystem("onTokenInvalidated.");
        if(!signingUp) {
            signup();
        }
    }

    /**
     * Public entry for callers that see an authentication failure outside this class; the 401
     * interceptor also lands here.
     */
    public void reportAuthenticationError() {
        Log.w(TAG, "reportAuthenticationError.");
        onTokenInvalidated();
    }

    /**
     * Reports a response time of 0 to listeners and leaves the token and signup state untouched.
     */
    protected void onPingFailed() {
        Log.w(TAG, "onPingFailed.");
        LoggingUtils.logSystem("onPingFailed.");

        responseTime = 0;

        List<ClientListener> listeners = getListeners();
        for(ClientListener listener : listeners) {
            listener.onResponseTimeChanged(0);
        }
    }

    /**
     * Sends the current time as a text body to the user service's ping path, at low priority with
     * an overridable "ping" identifier. Unlike the entity calls it does not check signedUp(), so
     * it also runs before signup, carrying whatever headers buildHeaders adds at that moment.
     */
    public void ping() {
        Log.i(TAG, "ping.");
        LoggingUtils.logSystem("ping.");

        lastPingTimeStamp = System.currentTimeMillis();

        // Copied into a final local so the callback uses this ping's time even if a later ping
        // updates lastPingTimeStamp first.
        final long timeStamp = lastPingTimeStamp;
        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;

        String url = clientSettings.getUserServiceUrl() + "ping";
        String request = "" + lastPingTimeStamp;

        TextBasedRestRequest<String, PingResponse> req = new TextBasedRestRequest<String, PingResponse>(request, HttpMethod.HttpPost, PingResponse.class, url, null,
                createTextBasedRequestCallback(request, new RequestCallback<String, PingResponse>() {
                    @Override
                    public void onResponse(String request, PingResponse response) {
                        onPingOK(timeStamp, response);
                    }

                    @Override
                    public void onFailed(String request, Throwable error, String textResponse) {
                        Log.e(TAG, "ping failed, error = " + error + ", textResponse = " + textResponse, error);
                        Client.this.onPingFailed();
                    }
                }));

        req.priority = RestRequest.RequestPriority.Low;
        req.identifier = "ping";
        req.overridable = true;

        restClient.submitRequest(req);
    }


    /**
     * File names for the saved session. Each load passes the same flag and installation instance
     * id as the matching save, and the two must stay in step for a saved file to be read back.
     */
    private static final String INSTALLATION_FILE = "engageinstallation";

    private static final String TOKEN_FILE = "engagetoken";
    private static final String ENDPOINT_FILE = "engageendpoint";

    /**
     * Whatever SystemUtils reads back is returned as is; initClient treats a null endpoint as
     * absent and a null token as not signed up.
     */
    protected static Installation loadInstallation() {
        return SystemUtils.loadObjectFromJsonFile(INSTALLATION_FILE, Installation.class, true, SystemUtils.getInstallationInstanceId());
    }

    protected static String loadToken() {
        return SystemUtils.loadStringFromFile(TOKEN_FILE, true, SystemUtils.getInstallationInstanceId());
    }

    protected static EndPoint loadEndPoint() {
        return SystemUtils.loadObjectFromJsonFile(ENDPOINT_FILE, EndPoint.class, true, SystemUtils.getInstallationInstanceId());
    }

    /**
     * A null value deletes the file rather than writing it, so the next start finds nothing;
     * saveEndPoint and saveInstallation below follow the same rule.
     */
    protected static void saveToken(String token) {
        if(token != null) {
            SystemUtils.saveStringToFile(token, TOKEN_FILE, true, SystemUtils.getInstallationInstanceId());
        }
        else {
            SystemUtils.deleteFile(null, TOKEN_FILE);
        }
    }

    protected static void saveEndPoint(EndPoint endPoint) {
        if(endPoint != null) {
            SystemUtils.saveObjectToJsonFile(endPoint, ENDPOINT_FILE, true, SystemUtils.getInstallationInstanceId());
        }
        else {
            SystemUtils.deleteFile(null, ENDPOINT_FILE);
        }
    }

    protected static void saveInstallation(Installation installation) {
        if(installation != null) {
            SystemUtils.saveObjectToJsonFile(installation, INSTALLATION_FILE, true, SystemUtils.getInstallationInstanceId());
        }
        else {
            SystemUtils.deleteFile(null, INSTALLATION_FILE);
        }
    }


    /**
     * Public names of the custom request headers; buildHeaders adds the retailer and token ones.
     */
    public static final String OPLUSO_HEADER_TOKEN = "X-OPLUSO-TOKEN";
    public static final String OPLUSO_HEADER_SHARDING = "X-OPLUSO-SHARDING";
    public static final String OPLUSO_HEADER_RETAILER = "X-OPLUSO-RETAILER";


    /**
     * Builds the headers added to every outgoing request: gzip acceptance when enabled in
     * settings, the retailer id always, and the token only when one exists. Requests made before
     * the first signup, such as signup itself, ping and settings, therefore go without a token. A
     * fresh list is built per request, so a token change applies to the very next request.
     */
    protected List<Header> buildHeaders() {
        List<Header> headers = new ArrayList<Header>();
        if(Settings.sharedInstance().clientSettings.useGzip) {
            headers.add(new BasicHeader("Accept-Encoding", "gzip"));
        }

        headers.add(new BasicHeader(OPLUSO_HEADER_RETAILER, "" + App.sharedConfig().retailerId));

        if (token != null) {
            headers.add(new BasicHeader(OPLUSO_HEADER_TOKEN, token));
        }

        return headers;
    }

    @Override
    public void onHttpResponseIntercepted(HttpResponse response, HttpContext context) {
        // Any 401, from any request, triggers re-signup. A 401 on the signup request itself is
        // ignored because signingUp is already true. This runs on an HTTP thread: the re-signup
        // and the request queue it touches belong to the handler's thread.
        if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportAuthenticationError();
                }
            });
        }
    }

    @Override
    public void onHttpRequestIntercepted(HttpRequest request, HttpContext context) {
        // Reads the token and settings at send time, not when the request was queued.
        List<Header> headers = buildHeaders();
        for (Header header : headers) {
            request.addHeader(header);
        }
    }

    /**
     * Check if Client is signing up.
     */
    public boolean isSigningUp() {
        return signingUp;
    }

    /**
     * Check if Client signed up.
     */
    public boolean signedUp() {
        // A stored token alone is not enough. During a re-signup the old token is still set but
        // this returns false, which holds back uploads and the signed-in calls until the new token
        // arrives.
        return token != null && !signingUp;
    }

    /**
     * Get token. The token will be not null if Client has signed up.
     */
    public String getToken() {
        // Still returns the old token while a re-signup runs.
        return token;
    }

    public Installation getInstallation() {
        return installation;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }

    public long getResponseTime() {
        return responseTime;
    }

    /**
     * Adapts a RestClient callback for a single-entity upload. The server's text reply is only
     * logged, and success or failure hands back the same entity object that was sent, which the
     * reference checks in the upload handlers rely on. A cancellation becomes a failure with
     * RestRequestCancelledException and empty text; a null callback is allowed.
     */
    protected<E extends UserEntity> TextBasedRestRequestCallback<String> createTextBasedRequestCallback(final E entity, final ClientUploadCallback<E> callback) {
        return new TextBasedRestRequestCallback<String>() {

            @Override
            public void onResult(int code, Header[] headers, String result) {
                Log.i(TAG, "entity upload ok, code = " + code + ", result = " + result + ", entity = " + entity);
                if (callback != null) {
                    callback.onSucceeded(entity);
                }
            }

            @Override
            public void onError(int code, Header[] headers, String rawTextResponse, Throwable error) {
                Log.e(TAG, "entity upload failed, code = " + code + ", rawTextResponse = " + rawTextResponse + ", entity = " + entity, error);
                if(callback != null) {
                    callback.onFailed(entity, error, rawTextResponse);
                }
            }

            @Override
            public void onCanceled(RestRequest.CancelReason reason) {
                Log.e(TAG, "entity upload canceled, reason = " + reason + ", entity = " + entity);
                if(callback != null) {
                    callback.onFailed(entity, new RestRequest.RestRequestCancelledException(reason), "");
                }
            }
        };
    }

    /**
     * List version of the upload adapter. The original list is passed back, and only its size is
     * logged.
     */
    protected<E extends UserEntity> TextBasedRestRequestCallback<String> createTextBasedRequestCallback(final List<E> entities, final ClientMultiUploadCallback<E> callback) {
        return new TextBasedRestRequestCallback<String>() {

            @Override
            public void onResult(int code, Header[] headers, String result) {
                Log.i(TAG, "entities upload ok, code = " + code + ", result = " + result + ", entities = " + entities.size());
                if (callback != null) {
                    callback.onSucceeded(entities);
                }
            }

            @Override
            public void onError(int code, Header[] headers, String rawTextResponse, Throwable error) {
                Log.e(TAG, "entity upload failed, code = " + code + ", rawTextResponse = " + rawTextResponse + ", entities = " + entities.size(), error);
                if(callback != null) {
                    callback.onFailed(entities, error, rawTextResponse);
                }
            }

            @Override
            public void onCanceled(RestRequest.CancelReason reason) {
                Log.e(TAG, "entity upload canceled, reason = " + reason + ", entities = " + entities.size());
                if(callback != null) {
                    callback.onFailed(entities, new RestRequest.RestRequestCancelledException(reason), "");
                }
            }
        };
    }

    /**
     * Posts one entity to the entity service at a path equal to its runtime class's simple name,
     * so an Installation goes to the entity URL plus "Installation". When not signed up it fails
     * at once, synchronously, with an Unauthorized cancellation, so the callback must be non-null
     * on that path. Priority is left at the request's default.
     */
    public<E extends UserEntity> void upload(E entity, String identifier, boolean overridable, ClientUploadCallback<E> callback) {
        Log.i(TAG, "upload " + entity + " with identifier " + identifier + ", overridable = " + overridable);

        if(!signedUp()) {
           callback.onFailed(entity, new RestRequest.RestRequestCancelledException(RestRequest.CancelReason.Unauthorized), "");
        }
        else {
            ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
            String url = clientSettings.getEntityServiceUrl() + entity.getClass().getSimpleName();
            TextBasedRestRequest<E, String> request = new TextBasedRestRequest<E, String>(entity, HttpMethod.HttpPost, String.class, url, null,
                createTextBasedRequestCallback(entity, callback));
            request.identifier = identifier;
            request.overridable = overridable;

            restClient.submitRequest(request);
        }
    }

    /**
     * Posts a list to the entities/ path named after cls, at low priority. Like the single upload,
     * it fails at once when not signed up.
     */
    public<E extends UserEntity> void upload(Class<E> cls, List<E> entities, String identifier, boolean overridable, ClientMultiUploadCallback<E> callback) {
        Log.i(TAG, "upload " + entities.size() + " " + cls + "(s)  with identifier " + identifier + ", overridable = " + overridable);

        if(!signedUp()) {
            callback.onFailed(entities, new RestRequest.RestRequestCancelledException(RestRequest.CancelReason.Unauthorized), "");
        }
        else {
            ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
            String url = clientSettings.getEntityServiceUrl() + "entities/" + cls.getSimpleName();
            TextBasedRestRequest<List<E>, String> request = new TextBasedRestRequest<List<E>, String>(entities, HttpMethod.HttpPost, String.class, url, null,
                    createTextBasedRequestCallback(entities, callback));
            request.priority = RestRequest.RequestPriority.Low;
            request.identifier = identifier;
            request.overridable = overridable;

            restClient.submitRequest(request);
        }
    }

    /**
     * Adapts a callback for endpoints that return a JSON array as plain text, parsing it into a
     * list of cls. An empty or null body, or JSON that fails to parse, is reported as a failure
     * with the HTTP code and the raw text. A cancellation of any reason is reported with code 408,
     * HTTP_CLIENT_TIMEOUT.
     */
    protected<E> TextBasedRestRequestCallback<String> createTextBasedRequestCallback(final ClientMultiDownloadCallback<E> callback, final Class<E> cls) {
        return new TextBasedRestRequestCallback<String>() {

            @Override
            public void onResult(int code, Header[] headers, String json) {
                Log.i(TAG, "entities download ok, code = " + code + ", json = " + json);
                if(json != null && !json.isEmpty()) {
                    try {
                        List<E> entities = JacksonUtils.deserializeList(json, cls);
                        if (callback != null) {
                            callback.onSucceeded(code, entities);
                        }
                    }
                    catch(Exception ex) {
                        Log.e(TAG, "failed to parse json " + json, ex);
                        if(callback != null) {
                            callback.onFailed(code, ex, json);
                        }
                    }
                }
                else {
                    if(callback != null) {
                        callback.onFailed(code, new IllegalStateException("Server returns " + code + " without text response"), json);
                    }
                }
            }

            @Override
            public void onError(int code, Header[] headers, String rawTextResponse, Throwable error) {
                Log.e(TAG, "entity download failed, code = " + code + ", rawTextResponse = " + rawTextResponse, error);
                if(callback != null) {
                    callback.onFailed(code, error, rawTextResponse);
                }
            }

            @Override
            public void onCanceled(RestRequest.CancelReason reason) {
                Log.e(TAG, "entity download canceled, reason = " + reason);
                if(callback != null) {
                    callback.onFailed(HttpURLConnection.HTTP_CLIENT_TIMEOUT, new RestRequest.RestRequestCancelledException(reason), "");
                }
            }
        };
    }

    /**
     * Adapts a callback for endpoints whose reply RestClient already turns into E. Success passes
     * the code and object through, and a cancellation of any reason is reported as code 408.
     */
    protected<E> TextBasedRestRequestCallback<E> createTextBasedRequestCallback(final ClientDownloadCallback<E> callback) {
        return new TextBasedRestRequestCallback<E>() {

            @Override
            public void onResult(int code, Header[] headers, E entity) {
                Log.i(TAG, "entity download ok, code = " + code + ", entity = " + entity);

                if(callback != null) {
                    callback.onSucceeded(code, entity);
                }
            }

            @Override
            public void onError(int code, Header[] headers, String rawTextResponse, Throwable error) {
                Log.e(TAG, "entity download failed, code = " + code + ", rawTextResponse = " + rawTextResponse, error);
                if(callback != null) {
                    callback.onFailed(code, error, rawTextResponse);
                }
            }

            @Override
            public void onCanceled(RestRequest.CancelReason reason) {
                Log.e(TAG, "entity download canceled, reason = " + reason);
                if(callback != null) {
                    callback.onFailed(HttpURLConnection.HTTP_CLIENT_TIMEOUT, new RestRequest.RestRequestCancelledException(reason), "");
                }
            }
        };
    }

    /**
     * Fetches one entity of type cls from its simple-name path with the "/0/0" suffix. When not
     * signed up it fails at once with code 401 and an Unauthorized cancellation.
     */
    public<E extends UserEntity> void download(Class<E> cls, String identifier, ClientDownloadCallback<E> callback) {
        Log.i(TAG, "download " + cls + " with identifier " + identifier);

        if(!signedUp()) {
            callback.onFailed(HttpURLConnection.HTTP_UNAUTHORIZED, new RestRequest.RestRequestCancelledException(RestRequest.CancelReason.Unauthorized), "");
        }
        else {
            ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
            String url = clientSettings.getEntityServiceUrl() + cls.getSimpleName() + "/0/0";
            TextBasedRestRequest<String, E> request = new TextBasedRestRequest<String, E>(cls, url, null, null,
                    createTextBasedRequestCallback(callback));
            request.identifier = identifier;
            request.overridable = false;

            restClient.submitRequest(request);
        }
    }

    /**
     * Requests settings newer than oldSettingVersion, with the device model, app id and version
     * code in the query. It has no signedUp() check, so it works before signup. The model is
     * URL-encoded, so "Model X 1" becomes "Model+X+1"; if encoding throws, the raw model is used,
     * and a null model is appended as the text "null".
     */
    public void downloadSettings(int oldSettingVersion, ClientDownloadCallback<Settings> callback) {
        Log.i(TAG, "download settings with old version " + oldSettingVersion);

        String model = android.os.Build.MODEL;
        if(model != null && !model.isEmpty()) {
            try {
                model = URLEncoder.encode(model, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getUserServiceUrl() + "settings2/" + App.sharedConfig().retailerId + "?version=" + oldSettingVersion +
                "&model=" + model +
                "&osType=1" +
                "&useCache=" + Settings.sharedInstance().clientSettings.useCache +
                "&appId=" + SystemUtils.getApplication().getPackageName() +
                "&appVersionCode=" + SystemUtils.getAppVersionCode();


        TextBasedRestRequest<String, Settings> request = new TextBasedRestRequest<String, Settings>(Settings.class, url, null, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "settings";
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Posts a beacon position to the store check path. The identifier embeds the position's
     * formatted form, so checks for different positions carry different identifiers.
     */
    public void checkWhereIAmWithBeaconPosition(BeaconPosition position, final ClientDownloadCallback<Store> callback) {
        Log.i(TAG, "check where I am with beacon position " + position);

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getStoreServiceUrl() + "check/beacon/" + App.sharedConfig().retailerId + "?useCache=" + Settings.sharedInstance().clientSettings.useCache;
        TextBasedRestRequest<BeaconPosition, Store> request = new TextBasedRestRequest<BeaconPosition, Store>(position, HttpMethod.HttpPost, Store.class, url, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "store-check-" + position.format();
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Wi-Fi counterpart of the beacon check, posting to check/wifi with the same identifier
     * scheme.
     */
    public void checkWhereIAmWithWifiPosition(WifiPosition position, final ClientDownloadCallback<Store> callback) {
        Log.i(TAG, "check where I am with wifi position " + position);

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getStoreServiceUrl() + "check/wifi/" + App.sharedConfig().retailerId + "?useCache=" + Settings.sharedInstance().clientSettings.useCache;
        TextBasedRestRequest<WifiPosition, Store> request = new TextBasedRestRequest<WifiPosition, Store>(position, HttpMethod.HttpPost, Store.class, url, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "store-check-" + position.format();
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Fetches the app config by numeric retailer id. It has no signedUp() check, and both
     * overloads share the "appconfig" identifier.
     */
    public void downloadAppConfig(long retailerId, final ClientDownloadCallback<AppConfig> callback) {
        Log.i(TAG, "download app config.");

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getUserServiceUrl() + "appconfig2/" + retailerId;

        TextBasedRestRequest<String, AppConfig> request = new TextBasedRestRequest<String, AppConfig>(AppConfig.class, url, null, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "appconfig";
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Fetches the app config by retailer key instead of id, using the appconfigWithKey2 path.
     */
    public void downloadAppConfig(String engageDemoAppRetailerKey, final ClientDownloadCallback<AppConfig> callback) {
        Log.i(TAG, "download app config using engageAppKey.");

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getUserServiceUrl() + "appconfigWithKey2/" + engageDemoAppRetailerKey;

        TextBasedRestRequest<String, AppConfig> request = new TextBasedRestRequest<String, AppConfig>(AppConfig.class, url, null, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "appconfig";
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Fetches a store repository for one beacon, with its uuid, major and minor as path segments.
     */
    @Deprecated
    public void downloadStoreRepository(BeaconProximityId proximityId, final ClientDownloadCallback<StoreRepo> callback) {
        Log.i(TAG, "download store repo.");

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getStoreServiceUrl() + "repo/beacon/" + App.sharedConfig().retailerId + "/" + proximityId.uuid + "/" + proximityId.major + "/" + proximityId.minor + "?useCache=" + Settings.sharedInstance().clientSettings.useCache;
        TextBasedRestRequest<String, StoreRepo> request = new TextBasedRestRequest<String, StoreRepo>(StoreRepo.class, url, null, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "store-repo-beacon-" + proximityId.format();
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Fetches a store repository by the first usable key, in this order: storeId when above 0,
     * else a non-empty ref, else a non-empty name; with none of them, no selector is added. For
     * example, storeId 0 and ref "A B" append "&ref=A+B". If encoding throws, the selector is left
     * out. The identifier includes all three values, with nulls written as "null".
     */
    public void downloadStoreRepository(long storeId, String ref, String name,boolean alwaysDownloadSettings, final ClientDownloadCallback<StoreRepo> callback) {
        Log.i(TAG, "download store repo.");

        String model = android.os.Build.MODEL;
        if(model != null && !model.isEmpty()) {
            try {
                model = URLEncoder.encode(model, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getStoreServiceUrl() + "repo3/" + App.sharedConfig().retailerId +
                "?useCache=" + Settings.sharedInstance().clientSettings.useCache +
                "&model=" + model +
                "&osType=1" +
                "&needAppSettings=" + alwaysDownloadSettings +
                "&appId=" + SystemUtils.getApplication().getPackageName() +
                "&appVersionCode=" + SystemUtils.getAppVersionCode();

        String param = "";

        try {
            if (storeId > 0) {
                param = "&storeId=" + storeId;
            } else if (ref != null && !ref.isEmpty()) {
                param = "&ref=" + URLEncoder.encode(ref, "UTF-8");
            } else if (name != null && !name.isEmpty()) {
                param = "&name=" + URLEncoder.encode(name, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        url = url + param;
        TextBasedRestRequest<String, StoreRepo> request = new TextBasedRestRequest<String, StoreRepo>(StoreRepo.class, url, null, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "store-repo-" + storeId + "-" + ref + "-" + name;
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * Posts a store filter and reads the reply as text, which the list adapter parses into Store
     * objects. The identifier uses the filter's toString, and the request is not overridable.
     */
    public void locateStores(StoreFilter filter, final ClientMultiDownloadCallback<Store> callback) {
        Log.i(TAG, "locate stores.");

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getStoreServiceUrl() + "locator/" + App.sharedConfig().retailerId +"/?useCache=" + Settings.sharedInstance().clientSettings.useCache;
        TextBasedRestRequest<StoreFilter, String> request = new TextBasedRestRequest<StoreFilter, String>(filter, HttpMethod.HttpPost, String.class, url, null,
                createTextBasedRequestCallback(callback, Store.class));
        request.identifier = "store-locator-" + filter;
        request.overridable = false;

        restClient.submitRequest(request);
    }


    /**
     * Fetches the caching repo for a store. A null or empty store name, or one whose encoding
     * throws, gives an empty storeName parameter.
     */
    public void downloadCachingRepo(long storeId, String storeName, final ClientDownloadCallback<CachingRepo> callback) {
        Log.i(TAG, "download caching repo.");

        String storeNameUrl = null;
        if(storeName != null && !storeName.isEmpty()) {
            try {
                storeNameUrl = URLEncoder.encode(storeName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
        String url = clientSettings.getCachingServiceUrl() + "store/" + App.sharedConfig().retailerId + "/" + storeId + "?storeName=" + (storeNameUrl != null && !storeNameUrl.isEmpty() ? storeNameUrl : "") + "&useCache=" + Settings.sharedInstance().clientSettings.useCache;
        TextBasedRestRequest<String, CachingRepo> request = new TextBasedRestRequest<String, CachingRepo>(CachingRepo.class, url, null, null,
                createTextBasedRequestCallback(callback));
        request.identifier = "caching";
        request.overridable = true;

        restClient.submitRequest(request);
    }

    /**
     * A new push registration id becomes the endpoint's push token, which is uploaded if it
     * changed and the client is signed up.
     */
    @Override
    public void onRegistrationIdChanged(String newRegistrationId) {
        Log.i(TAG, "onRegistrationIdChanged " + newRegistrationId);
        setPushToken(newRegistrationId);
    }

    @Override
    public void onGcmMessageReceived(String message) {
    }

    /**
     * Returns a copy, so callers and notification loops iterate a snapshot that later add or
     * remove calls do not change.
     */
    public List<ClientListener> getListeners() {
        return new ArrayList<ClientListener>(listeners);
    }

    /**
     * Copies the list, changes the copy and swaps it in. The same listener can be added twice and
     * is then notified twice.
     */
    public void addListener(ClientListener listener) {
        List<ClientListener> listeners = getListeners();
        listeners.add(listener);
        this.listeners = listeners;
    }

    /**
     * Removes only the first matching entry and reports whether one was found, using the same
     * copy-and-swap as addListener.
     */
    public boolean removeListener(ClientListener listener) {
        List<ClientListener> listeners = getListeners();
        boolean res = listeners.remove(listener);
        this.listeners = listeners;
        return res;
    }

    @Override
    public void onPushNotificationReceived(PushNotification push) {
    }

    /**
     * Generic adapter that hands back the original request object with the result or the failure.
     * Unlike the upload and download adapters it does not check the callback for null.
     * Cancellations become RestRequestCancelledException with empty text.
     */
    protected<REQ, RES> TextBasedRestRequestCallback<RES> createTextBasedRequestCallback(final REQ request, final RequestCallback<REQ, RES> callback) {
        return new TextBasedRestRequestCallback<RES>() {

            @Override
            public void onResult(int code, Header[] headers, RES result) {
                callback.onResponse(request, result);
            }

            @Override
            public void onError(int code, Header[] headers, String rawTextResponse, Throwable error) {
                callback.onFailed(request, error, rawTextResponse);
            }

            @Override
            public void onCanceled(RestRequest.CancelReason reason) {
                callback.onFailed(request, new RestRequest.RestRequestCancelledException(reason), "");
            }
        };
    }

    /**
     * Posts an engage event at top priority. When not signed up it fails at once with an
     * Unauthorized cancellation and sends nothing.
     */
    public void sendEngageEventRequest(EngageEventRequest request, RequestCallback<EngageEventRequest, EngageEventResponse> callback) {
        Log.i(TAG, "sendEngageEventRequest " + request);

        if(!signedUp()) {
            callback.onFailed(request, new RestRequest.RestRequestCancelledException(RestRequest.CancelReason.Unauthorized), "");
        }
        else {
            ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
            String url = clientSettings.getEngageServiceUrl() + "event";
            TextBasedRestRequest<EngageEventRequest, EngageEventResponse> req = new TextBasedRestRequest<EngageEventRequest, EngageEventResponse>(request, HttpMethod.HttpPost, EngageEventResponse.class, url, null,
                    createTextBasedRequestCallback(request, callback));

            req.priority = RestRequest.RequestPriority.Top;
            req.identifier = "EngageEventRequest";
            req.overridable = false;

            restClient.submitRequest(req);
        }
    }

    /**
     * Posts a notification event at medium priority, with the same signed-up check as the engage
     * event.
     */
    public void sendNotificationEventRequest(NotificationEventRequest request, RequestCallback<NotificationEventRequest, TextResponse> callback) {
        Log.i(TAG, "sendNotificationEventRequest " + request);

        if(!signedUp()) {
            callback.onFailed(request, new RestRequest.RestRequestCancelledException(RestRequest.CancelReason.Unauthorized), "");
        }
        else {
            ClientSettings clientSettings = Settings.sharedInstance().clientSettings;
            String url = clientSettings.getNotificationServiceUrl() + "event";
            TextBasedRestRequest<NotificationEventRequest, TextResponse> req = new TextBasedRestRequest<NotificationEventRequest, TextResponse>(request, HttpMethod.HttpPost, TextResponse.class, url, null,
                    createTextBasedRequestCallback(request, callback));

            req.priority = RestRequest.RequestPriority.Medium;
            req.identifier = "NotificationEventRequest";
            req.overridable = false;

            restClient.submitRequest(req);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean connectedByWifi) {
        if(connected) {
            Log.i(TAG, "connected, resumePendingRequestIfNeeded.");
            resumePendingRequestIfNeeded();
        }
    }

    /**
     * Turns each pending flag into a delayed attempt at retry 0, about 1 s later. Each flag is
     * cleared before scheduling, so repeated calls, such as a reconnect right after signup,
     * schedule the work only once; if the attempt finds the device offline again, it sets the flag
     * back. Called on reconnect and after a successful signup.
     */
    protected void resumePendingRequestIfNeeded() {
        if(pendingSigninUp) {
            pendingSigninUp = false;
            delayedSignup(0);
        }

        if(pendingUploadingInstallation) {
            pendingUploadingInstallation = false;
            delayedUploadingInstallation(0);
        }

        if(pendingUploadingEndPoint) {
            pendingUploadingEndPoint = false;
            delayedUploadingEndPoint(0);
        }
    }
}
