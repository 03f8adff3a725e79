package com.weldarix.android.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import com.weldarix.android.app.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers over the Application that App was started with. Files named by a plain name live in
 * the context directory (the app's files directory). Encrypted files hold AES/CBC data under a key
 * made from the given text, with the random IV in their first 16 bytes.
 */
public class SystemUtils {

	private static final String TAG = "SystemUtils";

	private static final String CHARSET = "UTF-8";

	/**
	 * Throws IllegalStateException until App.init has run.
	 */
	public static Application getApplication() {
		App app = App.sharedInstance();
		if (app == null) {
			throw new IllegalStateException("App has not been inited.");
		}
		return app.getApplication();
	}

	public static int getAppVersionCode() {
		Application application = getApplication();
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static File getContextDirectory() {
		return getApplication().getFilesDir();
	}

	/**
	 * A random id made the first time the SDK starts in this installation, and kept after.
	 */
	public static String getInstallationInstanceId() {
		return App.sharedInstance().getInstallationInstanceId();
	}

	/**
	 * True during the whole process run in which the installation started the SDK for the first
	 * time.
	 */
	public static boolean isFirstTimeRun() {
		return App.sharedInstance().isFirstTimeRun();
	}

	public static boolean isConnectedToInternet() {
		return getActiveNetworkType() >= 0;
	}

	/**
	 * The type (android.net.ConnectivityManager.TYPE_*) of the connected active network, or -1.
	 */
	public static int getActiveNetworkType() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * The name qualified by the application package, e.g. "engage.service" becomes
	 * "com.example.app.engage.service".
	 */
	public static String getIntentActionName(String name) {
		return getApplication().getPackageName() + "." + name;
	}

	public static String getIntentExtraName(String name) {
		return getApplication().getPackageName() + "." + name;
	}

	/**
	 * A null context reads through the application.
	 */
	public static String getStringResource(Context context, int resId) {
		return (context != null ? context : getApplication()).getString(resId);
	}

	/**
	 * dp in pixels.
	 */
	public static float getDimension(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getApplication().getResources().getDisplayMetrics());
	}

	/**
	 * sp in pixels.
	 */
	public static float getSP(int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getApplication().getResources().getDisplayMetrics());
	}

	/**
	 * The first locale of the configuration (Android N and later); never null.
	 */
	public static Locale getSystemLocale(Configuration config) {
		Locale locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0);
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * The locale of the configuration before Android N; never null.
	 */
	@SuppressWarnings("deprecation")
	public static Locale getSystemLocaleLegacy(Configuration config) {
		return config.locale != null ? config.locale : Locale.getDefault();
	}

	public static void removeNotificationFromSystemTray(int id) {
		android.app.NotificationManager nm = (android.app.NotificationManager) getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(id);
		}
	}

	// ====== Files ======

	public static void saveObjectToJsonFile(Object object, String name, boolean encrypted, String key) {
		saveObjectToJsonFile(object, new File(getContextDirectory(), name), encrypted, key);
	}

	public static void saveObjectToJsonFile(Object object, File file, boolean encrypted, String key) {
		try {
			writeFile(file, JacksonUtils.serialize(object), encrypted, key);
		} catch (Exception e) {
			Log.e(TAG, "failed to save " + object + " to " + file, e);
		}
	}

	/**
	 * Null when the file is absent or can't be read as the class.
	 */
	public static <T> T loadObjectFromJsonFile(String name, Class<T> cls, boolean encrypted, String key) {
		return loadObjectFromJsonFile(new File(getContextDirectory(), name), cls, encrypted, key);
	}

	public static <T> T loadObjectFromJsonFile(File file, Class<T> cls, boolean encrypted, String key) {
		String json = readFile(file, encrypted, key);
		if (json != null) {
			try {
				return JacksonUtils.deserialize(json, cls);
			} catch (Exception e) {
				Log.e(TAG, "failed to read " + cls.getSimpleName() + " from " + file, e);
			}
		}
		return null;
	}

	public static void saveStringToFile(String content, String name, boolean encrypted, String key) {
		File file = new File(getContextDirectory(), name);
		try {
			writeFile(file, content, encrypted, key);
		} catch (Exception e) {
			Log.e(TAG, "failed to save " + file, e);
		}
	}

	/**
	 * Null when the file is absent or can't be read.
	 */
	public static String loadStringFromFile(String name, boolean encrypted, String key) {
		return readFile(new File(getContextDirectory(), name), encrypted, key);
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * dir is relative to the context directory; null means the context directory itself.
	 */
	public static boolean deleteFile(String dir, String name) {
		File parent = dir == null ? getContextDirectory() : new File(getContextDirectory(), dir);
		return deleteFile(new File(parent, name));
	}

	public static boolean removeFile(String name) {
		return deleteFile(null, name);
	}

	public static boolean makeDirectory(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean fileExistsWithAbsolutePath(String path) {
		return new File(path).exists();
	}

	private static void writeFile(File file, String content, boolean encrypted, String key) throws Exception {
		byte[] data = content.getBytes(CHARSET);
		if (encrypted) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
			data = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(sealed, 0, data, iv.length, sealed.length);
		}
		File parent = file.getParentFile();
		if (parent != null) {
			makeDirectory(parent);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static String readFile(File file, boolean encrypted, String key) {
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					bytes.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			if (encrypted) {
				data = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
			}
			return new String(data, CHARSET);
		} catch (Exception e) {
			Log.e(TAG, "failed to read " + file, e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(CHARSET));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private SystemUtils() {
	}
}
