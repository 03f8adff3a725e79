package com.weldarix.android.client;

public interface ClientListener {

	/**
	 * Called each time a sign-up gives a new token.
	 */
	void onSignedUp(String token);

	/**
	 * The last ping's round trip in ms; 0 when offline or failed.
	 */
	void onResponseTimeChanged(long responseTime);
}
