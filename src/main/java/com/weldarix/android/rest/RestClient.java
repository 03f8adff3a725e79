package com.weldarix.android.rest;

import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.LoggingUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * This class is for handling rest request, it works as a wrapper for an underline AsyncHttpClient
 * to yield concurrency control, requests cancel, priority support, etc.
 */
public class RestClient {
    private static final String TAG = "RestClient";

    private AsyncHttpClient client = new AsyncHttpClient();
    private RestClientDelegate delegate;

    private final LinkedHashSet<RestRequest>[] prioritizedRequests =
            new LinkedHashSet[]{new LinkedHashSet<RestRequest>(), new LinkedHashSet<RestRequest>(), new LinkedHashSet<RestRequest>()};
    private final Map<String, LinkedHashSet<RestRequest>> categorizedRequests =
            new HashMap<String, LinkedHashSet<RestRequest>>();

    private final LinkedHashSet<RestRequest> runningRequests = new LinkedHashSet<RestRequest>();
    private final Handler handler = new Handler();
    /**
     * the number of requests that haven't been fetched to execute.
     * A value of 0 means there is no request pending to be executed, but some requests may still be running.
     */
    private int numPendingRequests = 0;

    public RestClient(RestClientDelegate delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("RestClientDelegate must not be null!");
        }
        this.delegate = delegate;

        ((DefaultHttpClient) this.client.getHttpClient()).addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                RestClient.this.delegate.onHttpResponseIntercepted(response, context);
            }
        });
        ((DefaultHttpClient) this.client.getHttpClient()).addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                RestClient.this.delegate.onHttpRequestIntercepted(request, context);
            }
        });
    }

    public AsyncHttpClient getHttpClient() {
        return this.client;
    }

    protected void removeFromPrioritizedQueue(RestRequest rr) {
        LinkedHashSet<RestRequest> queue = prioritizedRequests[rr.priority.ordinal()];
        boolean removed = queue.remove(rr);
        if (!removed) {
            Log.e(TAG, "removeFromPrioritizedQueue: can't find " + rr + " in it's prioritized queue.");
        }
    }

    protected void removeFromCategoriedQueue(RestRequest rr) {
        LinkedHashSet<RestRequest> queue = this.categorizedRequests.get(rr.identifier);
        boolean removed = (queue != null) && queue.remove(rr);
        if (!removed) {
            Log.e(TAG, "removeFromCategoriedQueue: can't find " + rr + " in it's categoried queue.");
        } else {
            if (queue.isEmpty()) {
                this.categorizedRequests.remove(rr.identifier);
            }
        }
    }

    protected boolean override(String identifier) {
        boolean overrode = false;
        LinkedHashSet<RestRequest> categorizedQueue =
                this.categorizedRequests.get(identifier);
        if (categorizedQueue != null && !categorizedQueue.isEmpty()) {
            Iterator<RestRequest> itr = categorizedQueue.iterator();
            RestRequest oldrr = itr.next();
            itr.remove();
            overrode = true;
            LoggingUtils.logSystem("override " + oldrr);
            removeFromPrioritizedQueue(oldrr);
            oldrr.cancel(RestRequest.CancelReason.Overrode);
        }
        return overrode;
    }

    protected boolean purge(RestRequest.RequestPriority casualPriority) {
        boolean purged = false;
        LoggingUtils.logSystem("purge " + casualPriority);
        RestRequest oldrr = null;
        for (int i = RestRequest.RequestPriority.Low.ordinal(); i >= casualPriority.ordinal(); i--) {
            LinkedHashSet<RestRequest> queue = prioritizedRequests[i];
            if (!queue.isEmpty()) {
                Iterator<RestRequest> itr = queue.iterator();
                oldrr = itr.next();
                itr.remove();
                break;
            }
        }
        if (oldrr != null) {
            LoggingUtils.logSystem("ignore " + oldrr);
            purged = true;
            removeFromCategoriedQueue(oldrr);
            oldrr.cancel(RestRequest.CancelReason.Ignored);
        }
        return purged;
    }

    /**
     * Add a RestRequest to organized queues.
     * <p/>
     * It is possible to have several request for the same identifier in the queue.
     *
     * @param rr
     */
    protected void addRequest(RestRequest rr) {
        Log.i(TAG, "addRequest for " + rr);
        LinkedHashSet<RestRequest> queue =
                prioritizedRequests[rr.priority.ordinal()];
        queue.add(rr);

        queue = this.categorizedRequests.get(rr.identifier);
        if (queue == null) {
            // this is a new identifier
            queue = new LinkedHashSet<RestRequest>(); // create a queue for it
            this.categorizedRequests.put(rr.identifier, queue);
        }
        queue.add(rr);
    }

    protected void delayedCancelRestRequest(final RestRequest rr, final RestRequest.CancelReason reason) {
        Log.i(TAG, "delayedCancelRestRequest for " + rr);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rr.cancel(reason);
            }
        }, 17);
    }

    /**
     * Fetch a request based on the priority.
     *
     * @return
     */
    protected RestRequest fetchRequest() {
        Log.i(TAG, "fetchRequest.");
        // the fetched request
        RestRequest rr = null;

        // request is fetched based on priority, so start looking at top queue first
        for (int i = RestRequest.RequestPriority.Top.ordinal(); i <= RestRequest.RequestPriority.Low.ordinal(); i++) {
            LinkedHashSet<RestRequest> queue = prioritizedRequests[i];
            if (!queue.isEmpty()) {
                Iterator<RestRequest> itr = queue.iterator();
                rr = itr.next();
                itr.remove();
                break;
            }
        }
        if (rr == null) {
            throw new IllegalStateException("Can't be! no request found in prioritized queues but numPendingResults is " + this.numPendingRequests);
        }
        removeFromCategoriedQueue(rr);

        return rr;
    }

    protected void requestDone(RestRequest rr) {
        Log.i(TAG, "requestDone for " + rr);
        this.runningRequests.remove(rr);
        // if more request left in pending queue, delay and run the next one
        if (canRunNextRequest()) {
            delayedRunNextRequest();
        }
    }

    protected void checkRunningRequest(RestRequest rr) {
        Log.i(TAG, "checkRunningRequest for " + rr);
        if (this.runningRequests.contains(rr)) {
            // this is running for more than allowed period of time, cancel this one
            Log.i(TAG, "timeout for " + rr);
            this.runningRequests.remove(rr);
            rr.cancel(RestRequest.CancelReason.Timeout);

            if (canRunNextRequest()) {
                delayedRunNextRequest();
            }
        }
    }

    /**
     * run an RestRequest asynchronously, take care of ref number maintenance, error handling.
     */
    protected void delayedRunNextRequest() {
        Log.i(TAG, "delayedRunNextRequest.");
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // make sure some request is pending, and max running threshold is not exceed
                if (canRunNextRequest()) {
                    // retrieve a request based on its priority
                    final RestRequest rr = fetchRequest();

                    RestClient.this.numPendingRequests--;
                    RestClient.this.runningRequests.add(rr);
                    rr.startTimeStamp = System.currentTimeMillis();

                    // the listener will run on the UI thread, just remove it from running list
                    rr.run(client, new RestRequest.RequestCallback() {
                        @Override
                        public void done(RestRequest finishedRequest) {
                            if (finishedRequest != rr) {
                                throw new IllegalStateException("Can't be! request passed in done method mismatch with original request, " +
                                        "request = " + finishedRequest + ", original request = " + rr);
                            }

                            requestDone(rr);
                        }
                    });

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkRunningRequest(rr);
                        }
                    }, Settings.sharedInstance().clientSettings.maximumRunningTime);
                } // else just do nothing
            }
        }, 17); // delay the runs a little bit
    }

    /**
     * @return {@code true} if There is pending request fetch out of queue,
     * and we haven't exceeded the max allowed running threshold.
     */
    protected boolean canRunNextRequest() {
        return this.numPendingRequests > 0 && this.runningRequests.size() <
                Settings.sharedInstance().clientSettings.maximumRunningRequest;
    }

    /**
     * Submit request to organized queues.
     *
     * @param rr
     */
    public void submitRequest(RestRequest rr) {
        Log.d(TAG, "submitRequest " + rr);

        if (!rr.isValid()) {
            throw new IllegalArgumentException("RestRequest is not valid, request = " + rr);
        }

        // first check if we need to negotiate request priority or not.
        boolean overrode = false;
        boolean purged = false; // whether we have room for a new request

        // check against override
        if (rr.overridable) {
            overrode = override(rr.identifier);
        }

        // check against ignoring
        if (!overrode) {
            // if the queue is not full, no ignore is done
            // or we can successfully find a casual request to cancel, then we can add it
            if (this.numPendingRequests >= Settings.sharedInstance().clientSettings.maximumPendingRequest) {
                purged = purge(rr.priority);
                if (!purged) {
                    // we can't negotiate this time, the queue is full, still ignore it
                    delayedCancelRestRequest(rr, RestRequest.CancelReason.Ignored);
                    return; // just return, don't add the couuld be casual request
                }
            }
        }

        Log.d(TAG, "submitRequest added request " + rr);
        addRequest(rr);
        // the number of pending request doesn't changed, if this is an override request
        // number of pending request is increased if no additional un-doable cancellation happened
        if (!purged && !overrode) {
            this.numPendingRequests++;
        }
        // if we can run at this moment:
        // - case 1: this request is just added, there are rooms in the running queue, if the request can overrode another or not
        // - case 2 (maybe): the request is added after purged, there are room in the running queue for sure
        // - case 3 (maybe): the request is after overrode, there are may not be room in the running queue
        // if case 1 and case 2, the call is like delayed
        // if case 3, it won't do anything
        if (canRunNextRequest()) {
            delayedRunNextRequest();
        }
    }

    static class MyVerifier extends AbstractVerifier {
        private final X509HostnameVerifier delegate;

        public MyVerifier(final X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        @Override
        public void verify(final String host, final String[] cns,
                           final String[] subjectAlts) throws SSLException {
            try {
                this.delegate.verify(host, cns, subjectAlts);
            } catch (SSLException e) {
                // Our own hosts get no exception: a certificate whose names don't match them is refused too
                if (host.equals("192.168.1.46") ||
                        host.endsWith(".company.example") ||
                        host.endsWith(".company-net.example") ||
                        host.equals("localhost")) {
                    Log.w(TAG, "SSLException " + e + " on our own website.");
                    throw e;
                } else {
                    boolean allow = false;
                    for (String cn : cns) {
                        if (cn.startsWith("*.")) {
                            try {
                                this.delegate.verify(host, new String[]{cn.substring(2)}, subjectAlts);
                                allow = true;
                            } catch (Exception inner) {
                            }
                        }
                    }
                    if (allow) {
                        // let this pass
                    } else {
                        throw e;
                    }
                }
            }
        }

    }

}
