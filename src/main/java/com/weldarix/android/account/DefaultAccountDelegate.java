package com.weldarix.android.account;

/**
 * The delegate AccountManager uses when the host gives none: a change of points needs no action.
 */
public class DefaultAccountDelegate implements AccountDelegate {

	@Override
	public void pointUpdated(long newPoints, long oldPoints) {
	}
}
