package com.weldarix.android.rest;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.weldarix.android.utils.GeneralUtils;
import com.weldarix.android.utils.JacksonUtils;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * A template class provides some generic utility for the subclass.
 * <p/>
 * (1) Deliver the request parameter for the subclass
 * (2) Use library to de-serialize the result into object
 * <p/>
 * This class assumes the result returned from the server is always a string(usually, json). So it's used by clients for simple
 * "GET, POST, DELETE, PUT" Http verbs on the server resources.
 */
public class TextBasedRestRequest<E, R> extends RestRequest {
    public static final Set<Class> NO_SERIALIZATION_CLASSES;
    private static final String TAG = "TextBasedRestRequest";

    static {
        NO_SERIALIZATION_CLASSES = new HashSet<Class>();
        NO_SERIALIZATION_CLASSES.add(String.class);
        NO_SERIALIZATION_CLASSES.add(Byte.class);
        NO_SERIALIZATION_CLASSES.add(Short.class);
        NO_SERIALIZATION_CLASSES.add(Character.class);
        NO_SERIALIZATION_CLASSES.add(Integer.class);
        NO_SERIALIZATION_CLASSES.add(Long.class);
        NO_SERIALIZATION_CLASSES.add(Float.class);
        NO_SERIALIZATION_CLASSES.add(Double.class);
        NO_SERIALIZATION_CLASSES.add(Boolean.class);
    }

    /**
     * The entity attribute is used only for HttpPost and HttpPut request.
     */
    protected E entity;
    protected String encoding;
    protected String contentType;
    protected String url;
    protected Header[] headers;
    protected RequestParams params;
    // HttpGet by default
    protected HttpMethod method = HttpMethod.HttpGet;
    protected TextBasedRestRequestCallback<R> callback;
    protected Class<R> resultClass;

    public TextBasedRestRequest() {
        super();
    }

    public TextBasedRestRequest(RequestParams params, HttpMethod method,
                                Class<R> resultClass, String url, Header[] headers,
                                TextBasedRestRequestCallback<R> callback) {
        this.params = params;
        this.method = method;
        this.resultClass = resultClass;
        this.url = url;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * @param encoding
     * @param contentType
     * @param resultClass
     * @param url
     * @param headers
     * @param params
     * @param callback
     */
    public TextBasedRestRequest(HttpMethod method, String encoding, String contentType, Class<R> resultClass, String url, Header[] headers,
                                RequestParams params,
                                TextBasedRestRequestCallback<R> callback) {
        this.method = method;
        this.encoding = encoding;
        this.contentType = contentType;
        this.resultClass = resultClass;
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.callback = callback;
    }

    /**
     * @param resultClass
     * @param url
     * @param headers
     * @param params
     * @param callback
     */
    public TextBasedRestRequest(Class<R> resultClass, String url, Header[] headers,
                                RequestParams params,
                                TextBasedRestRequestCallback<R> callback) {
        this.resultClass = resultClass;
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.callback = callback;
    }

    /**
     * @param entity
     * @param method
     * @param resultClass
     * @param url
     * @param headers
     * @param callback
     */
    public TextBasedRestRequest(E entity, HttpMethod method, Class<R> resultClass, String url, Header[] headers,
                                TextBasedRestRequestCallback<R> callback) {
        this.entity = entity;
        this.method = method;
        this.resultClass = resultClass;
        this.url = url;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * @param entity
     * @param method
     * @param encoding
     * @param contentType
     * @param resultClass
     * @param url
     * @param headers
     * @param callback
     */
    public TextBasedRestRequest(E entity, HttpMethod method, String encoding, String contentType, Class<R> resultClass, String url,
                                Header[] headers,
                                TextBasedRestRequestCallback<R> callback) {
        this.entity = entity;
        this.method = method;
        this.encoding = encoding;
        this.contentType = contentType;
        this.resultClass = resultClass;
        this.url = url;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * the subclass may override this method to provide its own http headers.
     *
     * @return
     */
    protected Header[] getHeaders() {
        return this.headers;
    }

    /**
     * the subclass may override this method to provide its own request parameters.
     *
     * @return
     */
    protected RequestParams getRequestParams() {
        return this.params;
    }

    /**
     * the subclass may override this method to provide its entity.
     *
     * @return
     */
    protected HttpEntity getHttpEntity() throws Exception {
        HttpEntity entity = null;

        // plain types are sent as their string form, anything else is serialized with Jackson
        if (this.entity != null) {
            String resultString;
            if (TextBasedRestRequest.NO_SERIALIZATION_CLASSES.contains(this.entity.getClass())) {
                resultString = this.entity.toString();
            } else {
                resultString = JacksonUtils.serialize(this.entity);
            }
            entity = new StringEntity(resultString, this.encoding);
        }

        return entity;
    }

    /**
     * The Http response code is set to -1, if the error is not because of server, but because of client error,
     * i.e. some exception caught before the request is actually executed.
     */
    @Override
    public void run(AsyncHttpClient httpClient, RequestCallback httpClientCallback) {
        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(this.encoding) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (!TextBasedRestRequest.this.done()) {
                    Log.d(TAG, "onSuccess code = " + statusCode + ", responseString = " + responseString + ", TextBasedRestRequest = " +
                            TextBasedRestRequest.this);
                    if (TextBasedRestRequest.this.onRequestDone(statusCode, headers, responseString)) {
                        httpClientCallback.done(TextBasedRestRequest.this);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable exception) {
                if (!TextBasedRestRequest.this.done()) {
                    Log.e(TAG, "onFailure code = " + statusCode + ", responseString = " + responseString + ", TextBasedRestRequest = " +
                            TextBasedRestRequest.this, exception);
                    if (TextBasedRestRequest.this.onRequestFailed(statusCode, headers, responseString, exception)) {
                        httpClientCallback.done(TextBasedRestRequest.this);
                    }
                }
            }
        };
        try {
            Context application = SystemUtils.getApplication();
            HttpEntity entity = getHttpEntity();
            Header[] headers = getHeaders();
            RequestParams params = getRequestParams();
            String contentType = this.contentType;

            Log.d(TAG, "execute request, entity = " + entity + ", headers = " + GeneralUtils.toString(headers) + ", params = " +
                    params);
            switch (this.method) {
                case HttpGet:
                    // parameters in the RequestParams are appended to the URL
                    httpClient.get(application, url, headers, params, responseHandler);
                    break;
                case HttpPost:
                    if (entity != null) {
                        httpClient.post(application, url, headers, entity, contentType, responseHandler);
                    } else {
                        httpClient.post(application, url, headers, params, contentType, responseHandler);
                    }
                    break;
                case HttpPut:
                    // without an entity the parameters make the body, as for a POST
                    if (entity == null && params != null) {
                        entity = params.getEntity(responseHandler);
                    }
                    httpClient.put(application, url, headers, entity, contentType, responseHandler);
                    break;
                default:
                    httpClient.delete(application, url, headers, params, responseHandler);
                    break;
            }
        } catch (Exception e) {
            this.onRequestFailedBeforeRun(e);
            httpClientCallback.done(this);
        }
    }

    protected boolean onRequestDone(int code, Header[] headers, String responseString) {
        {
            Log.d(TAG, "onRequestDone, code = " + code + ", responseString = " + responseString);
            try {
                this.succeeded = true;
                R res;
                if (this.resultClass != String.class) {
                    res = JacksonUtils.deserialize(responseString, this.resultClass);
                    if (this.callback != null) {
                        this.callback.onResult(code, headers, res);
                    }
                } else {
                    if (this.callback != null) {
                        this.callback.onResult(code, headers, (R) responseString);
                    }
                }
            } catch (Exception e) {
                // something very wrong with on result, typically parse-related error
                LoggingUtils.logSystem("onRequestDone throws out exception " + e);
                this.succeeded = false;
                this.failed = true;
                if (this.callback != null) {
                    // treat de-serialization errors as error
                    this.callback.onError(code, headers, responseString, e);
                }
            }
            return true;
        }
    }

    protected boolean onRequestFailed(int statusCode, Header[] headers, String responseString, Throwable exception) {
        {
            LoggingUtils.logSystem("onRequestFailed, code = " + statusCode + ", responseString = " + responseString + ", " +
                    "TextBasedRestRequest = " + this + ", error = " + exception);
            this.failed = true;
            if (this.callback != null) {
                this.callback.onError(statusCode, headers, responseString, exception);
            }
            return true;
        }
    }

    protected void onRequestFailedBeforeRun(Exception e) {
        LoggingUtils.logSystem("onRequestFailedBeforeRun " + this + ", e = " + e);
        this.failed = true;
        if (this.callback != null) {
            this.callback.onError(-1, null, "Request failed before run.", e);
        }
    }

    /**
     * The request cancel is executed by the owning client or a user of the client.
     * The callback is called, even if this method is called manually by the user of the client.
     *
     * @param reason
     */
    @Override
    public void cancel(CancelReason reason) {
        if (!done()) {
            LoggingUtils.logSystem("canceled, reason = " + reason + ", TextBasedRestRequest = " + this);
            this.canceled = true;
            if (this.callback != null) {
                this.callback.onCanceled(reason);
            }
        }
    }

}
