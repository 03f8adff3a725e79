package com.weldarix.android.entity;

/**
 * The status of one store in a StoreUpdate, as the server words it.
 */
public class StoreStatus {
	public long storeId;
	public String status;

	public StoreStatus() {
	}

	@Override
	public String toString() {
		return "StoreStatus [storeId=" + storeId + ", status=" + status + "]";
	}
}
