package com.weldarix.android.entity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.weldarix.android.utils.SystemUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * What the server knows of this installation of the app. Client makes a new one on each start
 * and uploads it when it differs from the last one.
 */
public class Installation extends UserEntity {

	public String deviceId;
	public String appId;
	public int appVersionCode;
	public int osType = 1;
	public String osVersion;
	public String language;
	public String model;
	public String manufacturer;
	public String carrier;
	public String macAddress;
	public String[] accounts;

	public Installation() {
	}

	/**
	 * The device id is kept from the previous installation; a first one is the installation
	 * instance id, or with useInstanceIdAsDeviceId off the Android id. Each collect flag adds its
	 * part of the device's data.
	 */
	@SuppressWarnings("deprecation")
	public Installation(Installation previous, Context context, boolean collectAccounts, boolean collectMacAddress,
			boolean collectDeviceInfo, boolean collectPhoneInfo, boolean useInstanceIdAsDeviceId) {
		if (previous != null && previous.deviceId != null) {
			deviceId = previous.deviceId;
		} else if (!useInstanceIdAsDeviceId) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (deviceId == null) {
			deviceId = SystemUtils.getInstallationInstanceId();
		}
		appId = context.getPackageName();
		appVersionCode = SystemUtils.getAppVersionCode();
		osVersion = Build.VERSION.RELEASE;
		language = Locale.getDefault().toString();
		if (collectDeviceInfo) {
			model = Build.MODEL;
			manufacturer = Build.MANUFACTURER;
		}
		try {
			if (collectPhoneInfo) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				carrier = tm == null ? null : tm.getNetworkOperatorName();
			}
			if (collectMacAddress) {
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				macAddress = wm == null ? null : wm.getConnectionInfo().getMacAddress();
			}
			if (collectAccounts) {
				android.accounts.Account[] list = android.accounts.AccountManager.get(context).getAccounts();
				accounts = new String[list.length];
				for (int i = 0; i < list.length; i++) {
					accounts[i] = list[i].type + ":" + list[i].name;
				}
			}
		} catch (SecurityException e) {
			// a part the app has no permission for stays null
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Installation)) {
			return false;
		}
		return toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "Installation [deviceId=" + deviceId + ", appId=" + appId + ", appVersionCode=" + appVersionCode
				+ ", osType=" + osType + ", osVersion=" + osVersion + ", language=" + language + ", model=" + model
				+ ", manufacturer=" + manufacturer + ", carrier=" + carrier + ", macAddress=" + macAddress
				+ ", accounts=" + Arrays.toString(accounts) + "]";
	}
}
