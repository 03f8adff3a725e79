/*
 * Opens ExampleMapActivity on store 501 and gives its subclasses helpers to drive and read the
 * map. Before each test store 501 becomes the default store and Bluetooth is on; after it, the
 * open activity is torn down and the default store goes back to 0. open() always closes the
 * previous activity before building a new one, then waits until the map is laid out. locate()
 * feeds beacon advertisements until the fragment has a user position. drawable() and pathView()
 * reach into the fragment and its view tree for the other helpers and the tests' assertions.
 */
package com.weldarix.android.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldarix.android.activity.navigate.MapFragment;
import com.weldarix.android.activity.navigate.MapFragment.Mode;
import com.weldarix.android.client.SdkServerCase;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.ui.nav.NavigationDrawableController;
import com.weldarix.android.ui.nav.view.PathView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * ExampleMapActivity on the stand-in server's store (the default store, 501), for MapExampleTest
 * and the MapStart command.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MapCase extends SdkServerCase {

	/**
	 * Null while no activity is open; close() and open() rely on that to know whether there is
	 * anything to tear down.
	 */
	ActivityController<ExampleMapActivity> controller;
	ExampleMapActivity activity;

	@Before
	public void defaultStore() {
		Settings.sharedInstance().storeSettings.defaultStoreId = 501;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void resetDefaultStore() {
		close();
		Settings.sharedInstance().storeSettings.defaultStoreId = 0;
	}

	/**
	 * Runs pause, stop and destroy in that order so the fragment goes through its whole lifecycle
	 * before the next activity opens; with nothing open it does nothing.
	 */
	void close() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	/** From a space (or, with -1, the user) to the upper floor's department, in the mode. */
	static Bundle route(long origin, Mode mode) {
		// Store 501 and destination 306 are fixed; only the origin and the mode vary between
		// callers.
		return mode(MapFragment.buildBundleRoute(501, null, null, origin, null, 306, null, false), mode);
	}

	static Bundle mode(Bundle bundle, Mode mode) {
		// setMode writes into the bundle it is given, which is returned so the call can wrap a
		// builder's result.
		Mode.setMode(mode, bundle);
		return bundle;
	}

	/** Opens the map with the arguments and app link; a mode without a position waits for none. */
	void open(Bundle arguments, String link) throws InterruptedException {
		close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleMapActivity.class)
				.putExtra(ExampleMapActivity.EXTRA_MAP, arguments);
		if (link != null)
			intent.setData(Uri.parse(link));
		controller = Robolectric.buildActivity(ExampleMapActivity.class, intent).setup();
		activity = controller.get();
		// The follow modes only draw once a position is known, so their callers wait through
		// locate() instead; the width check makes sure layout has run, so draw() and tap() have
		// real coordinates.
		if (Mode.getMode(arguments) != Mode.NAVIGATE_FOLLOW && Mode.getMode(arguments) != Mode.FOLLOW)
			await(() -> drawable() != null && pathView() != null && pathView().getWidth() > 0);
	}

	/** Beacons 1 and 2 of the ground floor, heard until the map has the user's position. */
	void locate() throws InterruptedException {
		// Up to 300 rounds of 50 ms of looper time, about 15 s, with beacon 1 heard much stronger
		// than beacon 2; drawable() is checked first because the marker is only read once the
		// controller exists.
		for (int i = 0; i < 300 && (drawable() == null || activity.getMap().getCurrentUserLocationAsMarker() == null); i++) {
			advertise(1, -60);
			advertise(2, -90);
			idle(50);
		}
		assertNotNull(activity.getMap().getCurrentUserLocationAsMarker());
	}

	NavigationDrawableController drawable() {
		try {
			// The private field name must match MapFragment's; if it is renamed, every call fails
			// with an AssertionError.
			Field field = MapFragment.class.getDeclaredField("drawableController");
			field.setAccessible(true);
			return (NavigationDrawableController) field.get(activity.getMap());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	PathView pathView() {
		return find(activity.getWindow().getDecorView(), PathView.class);
	}

	/**
	 * Depth-first, parent before children, returning the first match or null when the tree has
	 * none.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	String text(int id) {
		// The id must name a TextView in the activity, or the cast or the null view throws.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
