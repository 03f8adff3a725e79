package com.weldarix.android.request;

/**
 * user-defined callback interface which will be called to respond the HTTP request (REQ) 
 *
 */
public interface RequestCallback<REQ, RES> {
	
	/** 
	 * notifies when an HTTP request is processed
	 */
	public void onResponse(final REQ req, RES response);

	
	/** 
	 * notifies when the HTTP request fails
	 */
	public void onFailed(final REQ req, final Throwable t, final String message);
	
}
