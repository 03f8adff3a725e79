/*
 * Receives connectivity changes as two flags, overall network and Wi-Fi.
 */
package com.weldarix.android.connectivity;

public interface ConnectivityListener {

    public void onConnectivityChanged(boolean isNetworkConnected, boolean isWifiConnected);
}
