package com.weldarix.android.entity;

/**
 * The status of one store in a StoreUpdate, as the server words it.
 */
public class StoreStatus {
}
