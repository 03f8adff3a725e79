package com.weldarix.android.rest;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Base request class that represents a rest request.
 * <p/>
 * Each request has
 * <br/>(1) priority, which is defined by the client of the request within the predefined range.
 * <br/>(2) identifier, which is internal to the request.
 * <br/>(3) run, this method should override by the subclass to describe how the request is run.
 * <br/>(4) cancel, this method should override by the subclass to describe how the request is canceled.
 *
 */
public abstract class RestRequest {
    public static class RestRequestCancelledException extends Exception {
        private static final long serialVersionUID = 7308155363563797707L;
        public CancelReason reason = CancelReason.Timeout;

        /**
         * default constructor
         */
        public RestRequestCancelledException() {
            super();
        }

        public RestRequestCancelledException(CancelReason reason) {
            super();
            this.reason = reason;
        }

        /**
         * @param detailMessage
         */
        public RestRequestCancelledException(String detailMessage, CancelReason reason) {
            super(detailMessage);
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "RestRequestCancelledException [reason=" + this.reason
                    + ", super=" + super.toString() + "]";
        }
    }

    public enum RequestPriority {
        Top, //
        Medium, //
        Low;

        public boolean isImportantThan(RequestPriority an) {
            return this.ordinal() < an.ordinal();
        }
    }

    public enum CancelReason {
        Ignored, //
        Overrode, //
        Timeout,
        Unauthorized
    }

    public RequestPriority priority;
    public String identifier;
    public long createTimeStamp;
    public long startTimeStamp;
    public boolean overridable;
    // just for fine-grained logging for the request
    public long ref;

    // is valid?
    public final boolean isValid() {
        return this.priority != null && this.identifier != null &&
                this.createTimeStamp > 0;
    }

    /**
     * default constructor, with no harm inside
     */
    public RestRequest() {
        this(RequestPriority.Medium, "Unknown", 0, System.currentTimeMillis(), false);
    }

    /**
     * @param priority
     * @param identifier
     * @param ref
     * @param createTimeStamp
     * @param overridable
     */
    public RestRequest(RequestPriority priority, String identifier, long ref, long createTimeStamp, boolean overridable) {
        this.priority = priority;
        this.identifier = identifier;
        this.ref = ref;
        this.createTimeStamp = createTimeStamp;
        this.overridable = overridable;
    }

    public boolean succeeded;
    public boolean canceled;
    public boolean failed;

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [priority=" + priority + ", identifier=" + identifier + ", ref=" + ref + ", " +
                "createTimeStamp=" + createTimeStamp + ", startTimeStamp=" + startTimeStamp + ", overridable=" + overridable + "]";
    }


    /**
     * @return {@code true} is this request is achieved(succeeded, canceled, or failed) by the RestClient
     */
    public boolean done() {
        return this.succeeded || this.canceled || this.failed;
    }

    public interface RequestCallback {
        // called once the request has finished running
        void done(RestRequest httpRequest);
    }

    /**
     * the run method is defined by the subclass. The implementation calls
     * {@code httpClientCallback.done} once the request has finished.
     *
     * @param httpClient
     * @param httpClientCallback
     */
    public abstract void run(AsyncHttpClient httpClient, RequestCallback httpClientCallback);

    /**
     * Request can be cancelled by the framework every time.
     * The request is expected to be canceled synchronously within this call.
     *
     * @param reason the reason for the cancellation
     */
    public abstract void cancel(CancelReason reason);
}
