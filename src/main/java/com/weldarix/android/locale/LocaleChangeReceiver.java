/*
 * Handles a broadcast by reading the current locale from the receiving context's configuration,
 * storing it on the shared App, then calling updateLocale on every store repository. The locale
 * comes from SystemUtils.getSystemLocale on Android N and later and from getSystemLocaleLegacy
 * below that, and the App is updated before the repositories.
 */
package com.weldarix.android.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.weldarix.android.app.App;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.utils.SystemUtils;

import java.util.List;
import java.util.Locale;

public class LocaleChangeReceiver extends BroadcastReceiver {
	public static final String TAG = LocaleChangeReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		App app = App.sharedInstance();
		Configuration config = context.getResources().getConfiguration();
		
		Locale sysLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sysLocale = SystemUtils.getSystemLocale(config);
		} else {
			sysLocale = SystemUtils.getSystemLocaleLegacy(config);
		}
		// sysLocale is dereferenced here, so a null from either SystemUtils call throws before the
		// App or any repository is updated.
		Log.i(TAG, "updating locale to " + sysLocale.getLanguage());
		app.setSysLocale(sysLocale);
		
		List<StoreRepo> list = StoreManager.sharedInstance().getAllStoreRepositories(); 
		for (StoreRepo repo : list) {
			repo.updateLocale();
		}
	}

}
