package com.weldarix.android.account;

/**
 * Custom account logic of the host app.
 */
public interface AccountDelegate {

	/**
	 * Called when a downloaded account has other points than the one before.
	 */
	void pointUpdated(long newPoints, long oldPoints);
}
