/*
 * A BaseRequest carrying the retailer key, device id and OS type for signup.
 */
package com.weldarix.android.request;

public class SignupRequest extends BaseRequest {

	public String retailerKey;
	public String deviceId;
	/**
	 * 1 for Android.
	 */
	public int osType;

	public SignupRequest() {
	}

	public SignupRequest(long ref) {
		super(ref);
	}
}
